/*
 * Adds a permission to the Drive file whose id the job holds. DriveTransfer uses it to give anyone
 * reader access, so an upload or lookup must have set the storage id first.
 */
package com.velsavan.app.texasjasmine;

import com.google.api.services.drive.model.Permission;

import java.io.IOException;

class PermissionTask extends DriveTransfer.DriveTask {
    final Permission permission;
    final DriveTransfer outer;

    PermissionTask(DriveTransfer driveTransfer, Permission permission) {
        driveTransfer.super();
        this.outer = driveTransfer;

        this.permission = permission;
    }

    @Override
    public void doWork() throws IOException {
        this.outer.driveService.permissions().create(this.outer.job.getStorageFileId(), this.permission).execute();
    }
}
