/*
 * Streams the local file to the remote path using the account's mode, mute and autorename
 * settings. The result is set to whether the server's content hash equals the hash stored on the
 * job. The SDK uploader is kept on DropboxUploader during the upload so that its cancel can abort
 * it.
 */
package com.velsavan.app.texasjasmine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads the file to the cloud service.
 */
class FileUploadTask extends UploadTask {

    final ImageTransferListener listener;
    final File remoteFile,localFile;

    FileUploadTask(DropboxUploader uploader, File localFile, File remoteFile, ImageTransferListener listener){
        super(uploader);
        this.localFile=localFile;
        this.remoteFile=remoteFile;
        this.listener=listener;
    }

    @Override
    public void doWork() {
        try {
            // If the client cannot be built, no upload happens and the result is left unchanged.
            if(uploader.initClient()) {
                BufferedInputStream inStream=null;
                try {
                    inStream = new BufferedInputStream(new FileInputStream(localFile));
                    uploader.uploader = uploader.client.files()
                            .uploadBuilder(remoteFile.getPath()) // path as it appears in dropbox
                            .withMode(uploader.config.getMode())
                            .withMute(uploader.config.getMute())
                            .withAutorename(uploader.config.getAutoRename())
                            .start();
                    UploadProgressListener bridge=null;
                    if(listener!=null){
                        // A progress bridge is created only when a listener is given; otherwise
                        // the SDK gets null.
                        bridge=new UploadProgressListener(FileUploadTask.this);
                    }
                    com.dropbox.core.v2.files.FileMetadata result=uploader.uploader.uploadAndFinish(inStream,bridge);
                    // A job with no stored hash never matches, so such an upload counts as
                    // unverified.
                    this.result= result.getContentHash().equals(uploader.job.getDbxHash());
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // pass checked upload errors on unchanged, so the retry handling sees them
            throw sneakyThrow(ex);
        }
    }

    /**
     * Throws the given exception without wrapping it, also when it is a checked one.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions get past the
        // compiler yet are thrown unchanged.
        throw (T) thrown;
    }
}
