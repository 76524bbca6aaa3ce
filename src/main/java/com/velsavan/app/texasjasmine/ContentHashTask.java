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
    public void doWork() throws t2.i_2 {
        if(uploader.initClient()) {
            File remoteFile=uploader.getTargetFile();
            i3.g_2 metaData= (i3.g_2) uploader.client
                    .a()
                    .b(remoteFile.getPath());
            this.result=metaData.b();
        }
    }
}
