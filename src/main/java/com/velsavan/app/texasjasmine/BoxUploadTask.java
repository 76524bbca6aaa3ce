/*
 * Creates a new file under the job's file name in the sync's target folder, with optional progress
 * reporting. It keeps the result only if the SHA-1 Box returns equals the job's cached checksum,
 * then stores the new file ID on the job.
 */
package com.velsavan.app.texasjasmine;

import com.box.sdk.BoxFolder;
import com.box.sdk.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class BoxUploadTask extends BoxFileSync.BoxTaskBase {
    final BoxFileSync sync;
    final File file;
    final ImageTransferListener listener;

    BoxUploadTask(BoxFileSync sync, File file, ImageTransferListener listener) {
        sync.super();
        this.sync = sync;
        this.file = file;
        this.listener = listener;
    }

    private void reportProgress(ImageTransferListener listener, long numBytes, long totalBytes) {
        listener.onProgress(numBytes, totalBytes, sync.job);
    }

    @Override
    void doWork() throws IOException {
        BoxFolder folder = new BoxFolder(sync.apiConnection, sync.getAccountId());
        FileInputStream stream = new FileInputStream(file);
        // Without a listener the SDK gets a null progress callback.
        ProgressListener progress = listener == null ? null :
                (numBytes, totalBytes) -> reportProgress(listener, numBytes, totalBytes);
        com.box.sdk.BoxFile.Info info = folder.uploadFile(
                stream, sync.job.getFileName(), file.length(), progress);
        // compare SHA1 checksums
        if (info == null || !sync.job.getSha1().equals(info.getSha1())) {
            // A null info or a checksum mismatch aborts before setStorageFileId, so this task
            // never records the ID of an upload it could not verify.
            throw new RuntimeException("Rejecting file (" + sync.job.getFileName() +
                    ") create because SHA1 does not match");
        }

        sync.job.setStorageFileId(info.getID());
        stream.close();
    }
}
