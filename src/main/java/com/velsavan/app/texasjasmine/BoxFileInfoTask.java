package com.velsavan.app.texasjasmine;

import com.box.sdk.BoxFolder;

class BoxFileInfoTask extends BoxFileSync.BoxTaskBase {
    final BoxFileSync sync;

    BoxFileInfoTask(BoxFileSync sync) {
        sync.super();
        this.sync = sync;
    }

    @Override
    void doWork() {
        if (sync.job.getStorageFileId() == null) {

            // search through all of the folder contents and find a matching file
            BoxFolder folder = new BoxFolder(sync.apiConnection, sync.getAccountId());

            for (com.box.sdk.BoxItem.Info info : folder) {
                if (info instanceof com.box.sdk.BoxFile.Info) {
                    com.box.sdk.BoxFile.Info boxInfo = (com.box.sdk.BoxFile.Info) info;

                    if (boxInfo.getName().equals(sync.job.getFileName())) {
                        result = boxInfo;
                        break;
                    }
                }
            }
        } else {
            // use the storage File Id to find the file
            com.box.sdk.BoxFile file = new com.box.sdk.BoxFile(sync.apiConnection, sync.job.getStorageFileId());
            result = file.getInfo();
        }
    }
}
