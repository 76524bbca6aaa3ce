/*
 * Downloads the Drive file whose id the job holds and writes its bytes over the given local file.
 * The whole download is held in memory before anything is written, so memory use grows with the
 * file size.
 */
package com.velsavan.app.texasjasmine;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class DownloadTask extends DriveTransfer.DriveTask {
    final java.io.File localFile;
    final DriveTransfer outer;

    DownloadTask(DriveTransfer driveTransfer, java.io.File localFile) {
        driveTransfer.super();
        this.outer = driveTransfer;
        this.localFile = localFile;
    }

    @Override
    public void doWork() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The job's storage file id must already be set, either by a lookup or by an earlier
        // upload.
        this.outer.driveService.files()
                .get(this.outer.job.getStorageFileId())
                .executeMediaAndDownloadTo(byteStream);

        byte[] streamBytes = byteStream.toByteArray();

        FileOutputStream fileOut = new FileOutputStream(this.localFile);
        fileOut.write(streamBytes);
        fileOut.close();
    }
}
