package com.velsavan.app.texasjasmine;

import com.dropbox.core.util.IOUtil;

class UploadProgressListener implements IOUtil.ProgressListener {

    long bytesSent=0;
    final FileUploadTask task;

    UploadProgressListener(FileUploadTask task){
        this.task=task;
    }

    @Override
    public void onProgress(long amountUploaded) {
        // the SDK passes the running total of bytes written so far
        bytesSent=amountUploaded;
        task.listener.onProgress(bytesSent, task.localFile.length(),task.uploader.job);
    }
}
