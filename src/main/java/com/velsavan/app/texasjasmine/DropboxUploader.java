package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class DropboxUploader extends BaseTransfer<DropboxSettings> {

    com.dropbox.core.v2.files.UploadUploader uploader;
    com.dropbox.core.v2.DbxClientV2 client=null;

    DropboxUploader(Context context, JSONObject serviceDetails, CollectFileInfo job) throws JSONException {
        super(context, serviceDetails, job);
    }

    /**
     * Computes a DBX content hash of the local file which can be used to verify uploads.
     * @return The locally computed DBX content hash of the file.
     */
    private String localContentHash(){
        File local=OfflineDbQuery.getCrcFileByName(context,job.getCrcFileId());
        if(local!=null && local.exists()){
            return FileHasher.hashFile(local);
        }else{
            return null;
        }
    }

    /**
     * Gets the DBX content hash of a file in the remote service location.
     * @return The hash from the cloud service or null if it's not found or experiences an error.
     */
    private String remoteContentHash(){
        ContentHashTask task=new ContentHashTask(this);
        task.run();
        if(task.error!=null){
            Log.e("readr","Dropbox get content hash error.", task.error);
        }
        return (String) task.result;
    }

    /**
     * Creates a shared link on Dropbox which allows public access to the contents of the shared
     * file.
     */
    private String createShareLink(){
        ShareLinkTask task=new ShareLinkTask(this);
        task.run();
        if(task.error!=null){
            Log.e("readr","Dropbox create share link error.", task.error);
        }
        return (String) task.result;
    }

    @Override
    void onTransferFailed(boolean wasCancelled) {
        client=null;
        uploader=null;
    }

    /**
     * Initializes the Dropbox API client.
     */
    final boolean initClient(){
        try {
            if (client == null) {
                com.dropbox.core.DbxRequestConfig.Builder requestConfig= com.dropbox.core.DbxRequestConfig.newBuilder("dropbox/android-cr-"+TorvoVia.getAppVersion(context));
                if (config.getApiBaseUrl() != null) requestConfig.withHttpRequestor(requestorFor(config.getApiBaseUrl()));
                client =new com.dropbox.core.v2.DbxClientV2(requestConfig.build(),config.getCurrentToken());
            }
        }catch(Exception ex){
            Log.e("readr","Dropbox create client error.",ex);
        }
        return client != null;
    }

    /**
     * The SDK's own requestor, sending this client's requests to another server (e.g. a stand-in on
     * this machine) instead of Dropbox's hosts, whose https and pinned certificates the SDK fixes.
     * Other clients keep the SDK's default requestor.
     */
    static com.dropbox.core.http.HttpRequestor requestorFor(final String baseUrl) {
        return new com.dropbox.core.http.HttpRequestor() {
            final com.dropbox.core.http.StandardHttpRequestor http = new com.dropbox.core.http.StandardHttpRequestor(com.dropbox.core.http.StandardHttpRequestor.Config.DEFAULT_INSTANCE);

            String at(String url) {
                return baseUrl + url.substring(url.indexOf('/', url.indexOf("//") + 2));
            }

            @Override
            public Response doGet(String url, Iterable<Header> headers) throws java.io.IOException {
                return http.doGet(at(url), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws java.io.IOException {
                return http.startPost(at(url), headers);
            }

            @Override
            public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws java.io.IOException {
                return http.startPostInStreamingMode(at(url), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws java.io.IOException {
                return http.startPut(at(url), headers);
            }
        };
    }

    @Override
    public boolean isFileReady(File targetFile) {
        if(job!=null) {
            String expectedHash=job.getDbxHash();
            if(expectedHash!=null && targetFile!=null && targetFile.exists()) {
                String dbxHash = FileHasher.hashFile(targetFile);
                return expectedHash.equals(dbxHash); // file was prepared correctly
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        super.cancel();
        if(uploader!=null){
            try {
                uploader.abort();
            }catch(Exception ex){
                Log.e("readr","Trouble aborting upload.",ex);
            }
        }
    }

    @Override
    void prepare() {
        job.setUploadPath(config.getUploadPath());
        job.setFileName(config.buildFileName(job.getCrcFileId(), job.getMimeType()));
        job.setDbxHash(localContentHash());
        job.setTransferType("dropbox");
    }

    @Override
    boolean transferData(ImageTransferListener listener) {
        File local=OfflineDbQuery.getCrcFileByName(context,job.getCrcFileId());
        File remote=getTargetFile();
        FileUploadTask task=new FileUploadTask(this,local,remote, listener);
        task.run();
        if(task.error!=null){
            Log.e("readr","Dropbox upload error",task.error);
        }
        return task.result!=null && (Boolean) task.result;
    }

    @Override
    DropboxSettings parseConfig(JSONObject serviceDetails) throws JSONException {
        return new DropboxSettings(serviceDetails);
    }

    @Override
    boolean verifyTransfer(boolean uploaded) {
        // generate a share link url when there is none yet, and store it on the job
        if(uploaded && config.getSharedLinkAccess()!=null){
            String link=job.getLink();
            if(link==null || link.trim().length()==0){
                uploaded=false;
                link=createShareLink();
                if(link!=null && link.trim().length()>0){
                    job.setLink(link);
                    uploaded=true;
                }
            }
        }
        return uploaded;
    }

    @Override
    boolean tryResume() {
        boolean completed=false;
        String expectedHash=job.getDbxHash();
        if(expectedHash!=null){
            String dbxHash = remoteContentHash();
            if (dbxHash != null && expectedHash.equals(dbxHash)) {
                // Already uploaded correctly
                completed=true;
            }
        }
        return completed;
    }

}
