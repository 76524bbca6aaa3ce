/*
 * Fetches the metadata for the target path and keeps its Dropbox content hash as the task result;
 * if the client cannot be built, the result is left unset.
 */
package com.velsavan.app.texasjasmine;

import java.io.File;

/**
 * Looks up the content hash for the remote file.
 */
class ContentHashTask extends UploadTask {

    ContentHashTask(DropboxUploader uploader){
        super(uploader);
    }

    @Override
    public void doWork() throws com.dropbox.core.DbxException {
        if(uploader.initClient()) {
            File remoteFile=uploader.getTargetFile();
            com.dropbox.core.v2.files.FileMetadata metaData= (com.dropbox.core.v2.files.FileMetadata) uploader.client
                    .files()
                    .getMetadata(remoteFile.getPath());
            this.result=metaData.getContentHash();
        }
    }
}
