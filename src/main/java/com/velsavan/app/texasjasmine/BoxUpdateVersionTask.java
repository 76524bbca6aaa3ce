/*
 * Uploads a local file as a new version of an existing Box file, with optional progress reporting.
 * The version is accepted only if the SHA-1 Box returns equals the job's cached checksum. In that
 * case the job takes the returned file ID.
 */
package com.velsavan.app.texasjasmine;

import com.box.sdk.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class BoxUpdateVersionTask extends BoxFileSync.BoxTaskBase {
    final BoxFileSync sync;
    final String fileId;
    final File file;
    final ImageTransferListener listener;

    BoxUpdateVersionTask(BoxFileSync sync, String fileId, File file, ImageTransferListener listener) {
        sync.super();
        this.sync = sync;
        this.fileId = fileId;
        this.file = file;
        this.listener = listener;
    }

    private void reportProgress(ImageTransferListener listener, long numBytes, long totalBytes) {
        listener.onProgress(numBytes, totalBytes, sync.job);
    }

    @Override
    void doWork() throws IOException {
        com.box.sdk.BoxFile boxFile = new com.box.sdk.BoxFile(sync.apiConnection, fileId);
        FileInputStream stream = new FileInputStream(file);
        // A null listener passes no progress callback to the SDK, so reportProgress is never
        // reached without one.
        ProgressListener progress = listener == null ? null :
                (numBytes, totalBytes) -> reportProgress(listener, numBytes, totalBytes);
        com.box.sdk.BoxFile.Info info = boxFile.uploadNewVersion(
                stream, null, file.length(), progress);

        // compare SHA1 checksums
        if (info == null || !sync.job.getSha1().equals(info.getSha1())) {
            // A null info counts as a mismatch, so the job's storage ID is only replaced after a
            // verified upload.
            throw new RuntimeException("Rejecting file (" + sync.job.getFileName() +
                    ") update because SHA1 does not match");
        }

        sync.job.setStorageFileId(info.getID());

        stream.close();
    }
}
