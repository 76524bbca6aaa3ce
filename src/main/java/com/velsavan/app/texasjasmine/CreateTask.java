/*
 * Uploads a new file to Google Drive as one DriveTransfer task, in resumable 256 KiB chunks, and
 * reports progress to an optional listener as a percentage out of 100. After the request finishes,
 * the MD5 that Drive reports must equal the job's MD5, or the task throws. On a match the new
 * Drive file id is stored in the job, so later lookups and permission changes can fetch the file
 * by id.
 */
package com.velsavan.app.texasjasmine;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.model.File;

import java.io.IOException;

class CreateTask extends DriveTransfer.DriveTask {
    final DriveTransfer outer;
    final FileContent content;
    final ImageTransferListener listener;
    final com.google.api.services.drive.model.File driveFile;

    CreateTask(DriveTransfer driveTransfer, com.google.api.services.drive.model.File driveFile, FileContent content, ImageTransferListener listener) {
        driveTransfer.super();
        this.outer = driveTransfer;
        this.driveFile = driveFile;
        this.content = content;
        this.listener = listener;
    }

    private void reportProgress(ImageTransferListener listener, MediaHttpUploader uploader) throws IOException {
        // getProgress is a fraction from 0 to 1; for example 0.375 becomes 37 after the cast and
        // is reported against a total of 100.
        double uploadPercent = uploader.getProgress() * 100.0;
        listener.onProgress((long) uploadPercent, 100L, this.outer.job);
    }

    @Override
    public void doWork() throws IOException {
        Files.Create request = this.outer.driveService.files().create(this.driveFile, this.content).setFields(this.outer.getFileFields());
        MediaHttpUploader uploader = request.getMediaHttpUploader();
        uploader.setChunkSize(0x40000); // 256KiB
        // With direct upload off, the upload goes through the chunked resumable protocol, so the
        // progress listener fires once per chunk.
        uploader.setDirectUploadEnabled(false);

        if (this.listener != null) {
            uploader.setProgressListener(mediaHttpUploader -> this.reportProgress(this.listener, mediaHttpUploader));
        }

        File driveFile = request.execute();
        String md5Hash = driveFile != null ? driveFile.getMd5Checksum() : null;

        // A null response also fails the check; the job's MD5 must be non-null here, since it is
        // the receiver of equals.
        if (driveFile == null || !this.outer.job.getMd5().equals(md5Hash)) {
            throw new RuntimeException("Rejecting file (" + this.outer.job.getFileName() + ") upload because MD5 does not match");
        }
        this.outer.job.setStorageFileId(driveFile.getId());
    }
}
