package com.velsavan.app.texasjasmine;

import y2.c_2.c_3;

class UploadProgressListener implements c_3 {

    long bytesSent=0;
    final FileUploadTask task;

    UploadProgressListener(FileUploadTask task){
        this.task=task;
    }

    @Override
    public void onProgress(long amountUploaded) {
        bytesSent+=amountUploaded;
        task.listener.onProgress(bytesSent, task.localFile.length(),task.uploader.job);
    }
}
