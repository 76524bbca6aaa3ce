/*
 * Finds the Drive file for the job and stores it in result. With a stored file id it fetches that
 * file directly. Otherwise it queries the parent folder by name and keeps the first file whose
 * name equals the job's, leaving result unset when none does.
 */
package com.velsavan.app.texasjasmine;

import com.google.api.services.drive.model.FileList;

import java.io.IOException;

class FileLookupTask extends DriveTransfer.DriveTask {
    final DriveTransfer outer;

    FileLookupTask(DriveTransfer driveTransfer) {
        driveTransfer.super();
        this.outer = driveTransfer;
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private static String escapeQuery(String value) {
        // Backslashes are doubled first, so the escapes added for quotes are not doubled again;
        // for example it's\a becomes it\'s\\a.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void doWork() throws IOException {
        FileList fileList;
        com.google.api.services.drive.model.File match;
        if (this.outer.job.getStorageFileId() == null) {
            fileList = this.outer.driveService.files().list()
                    .setQ("name = '" + escapeQuery(this.outer.job.getFileName()) + "' and '" + escapeQuery(this.outer.getParentFolderId()) + "'  in parents")
                    .setFields("files(" + this.outer.getFileFields() + ")")
                    .execute();
            // The query already narrows by name; the loop re-checks each name for exact equality
            // and stops at the first match.
            if (fileList != null) {
                int index = 0;
                while (index < fileList.getFiles().size()) {
                    if (((com.google.api.services.drive.model.File) fileList.getFiles().get(index)).getName().equals(this.outer.job.getFileName())) {
                        match = ((com.google.api.services.drive.model.File) fileList.getFiles().get(index));
                        this.result = match;
                        return;
                    }
                    index++;
                }
            }
            // Returning without setting result is how "not found" reaches findRemoteFile, which
            // then returns null.
            return;
        } else {
            match = this.outer.driveService.files().get(this.outer.job.getStorageFileId())
                    .setFields(this.outer.getFileFields())
                    .execute();
        }
        this.result = match;
    }
}
