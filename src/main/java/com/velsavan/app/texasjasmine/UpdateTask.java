/*
 * Replaces the content and metadata of an existing Drive file, by id, in resumable 256 KiB chunks,
 * and reports progress to an optional listener as a percentage out of 100. After the request
 * finishes, the MD5 that Drive returns must equal the job's MD5, or the task throws. On a match
 * the file id is written back to the job.
 */
package com.velsavan.app.texasjasmine;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.model.File;

import java.io.IOException;

class UpdateTask extends DriveTransfer.DriveTask {
    final String fileId;
    final DriveTransfer outer;
    final ImageTransferListener listener;
    final FileContent content;
    final com.google.api.services.drive.model.File driveFile;

    UpdateTask(DriveTransfer driveTransfer, String fileId, com.google.api.services.drive.model.File driveFile, FileContent content, ImageTransferListener listener) {
        driveTransfer.super();
        this.outer = driveTransfer;
        this.fileId = fileId;
        this.driveFile = driveFile;
        this.content = content;
        this.listener = listener;
    }

    private void reportProgress(ImageTransferListener listener, MediaHttpUploader uploader) throws IOException {
        // getProgress is a fraction from 0 to 1; for example 0.5 is reported as 50 of 100.
        double uploadPercent = uploader.getProgress() * 100.0;
        listener.onProgress((long) uploadPercent, 100L, this.outer.job);
    }

    @Override
    public void doWork() throws IOException {
        Files.Update request = this.outer.driveService.files().update(this.fileId, this.driveFile, this.content).setFields(this.outer.getFileFields());
        MediaHttpUploader uploader = request.getMediaHttpUploader();
        // 0x40000 is 262144 bytes, or 256 KiB per chunk; with direct upload off, the resumable
        // protocol is used and progress fires per chunk.
        uploader.setChunkSize(0x40000);
        uploader.setDirectUploadEnabled(false);

        if (this.listener != null) {
            uploader.setProgressListener(mediaHttpUploader -> this.reportProgress(this.listener, mediaHttpUploader));
        }

        File driveFile = request.execute();
        String md5Hash = driveFile != null ? driveFile.getMd5Checksum() : null;

        // A null response or a different checksum both fail; the job's MD5 must be non-null
        // because it receives equals.
        if (driveFile == null || !this.outer.job.getMd5().equals(md5Hash)) {
            throw new RuntimeException("Upload failed for some reason");
        }
        this.outer.job.setStorageFileId(driveFile.getId());
    }
}
