/*
 * Downloads the Box file whose ID is stored on the sync job and writes it to a local file. It runs
 * as a retrying task that uses the sync's connection.
 */
package com.velsavan.app.texasjasmine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class BoxDownloadTask extends BoxFileSync.BoxTaskBase {
    final BoxFileSync sync;
    final File file;

    BoxDownloadTask(BoxFileSync sync, File file) {
        sync.super();
        this.sync = sync;
        this.file = file;
    }

    @Override
    public void doWork() throws IOException {
        com.box.sdk.BoxFile boxFile = new com.box.sdk.BoxFile(sync.apiConnection, sync.job.getStorageFileId());
        // The whole download is buffered in memory, so the destination file is only created after
        // the download call returns.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        boxFile.download(byteStream);
        byte[] bytes = byteStream.toByteArray();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes);
        stream.close();
    }
}
