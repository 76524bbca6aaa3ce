/*
 * Base for Dropbox tasks: only invalid-token errors are retried, and reset drops the client so
 * initClient builds a new one from the current token.
 */
package com.velsavan.app.texasjasmine;

abstract class UploadTask extends RetryingTask {

    final DropboxUploader uploader;

    UploadTask(DropboxUploader uploader){
        this.uploader=uploader;
    }


    @Override
    boolean shouldRetry(Exception ex){
        return ex instanceof com.dropbox.core.InvalidAccessTokenException;
    }

    @Override
    CloudAccount buildRequest() {
        return uploader.config;
    }

    @Override
    void reset() {
        uploader.client=null;
        uploader.initClient();
    }
}
