/*
 * Moves a collected file's data between the device and an S3 bucket, using the bucket, keys,
 * region and access rules from the adapter settings. The constructor builds an S3 client and a
 * TransferUtility from the parsed S3Config. The BaseTransfer hooks fill the job (prepare), report
 * whether the remote object already matches the cached MD5 (tryResume), upload the local file
 * (transferData) and record a link (verifyTransfer). Every upload or download is wrapped in an
 * S3TransferMonitor and polled every 100 ms, which holds the calling thread until the transfer
 * ends; cancel stops the current one by id.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Transfers the file of a collected file entry to and from AWS S3, configured by the "s3" adapter settings.
 */
public class S3TransferTask extends BaseTransfer<S3TransferTask.S3Config> {
    private final TransferUtility transferUtility;
    private final AmazonS3Client s3Client;
    /**
     * The transfer last started, kept so cancel can reach it by id.
     */
    private S3TransferMonitor currentTask;

    /**
     * Registers itself on the observer and backs the polling checks with the observer's state;
     * progress goes to the caller's listener together with the job, while errors are only logged.
     */
    class S3TransferMonitor implements TransferListener{
        private final TransferObserver observer;
        private final ImageTransferListener listener;

        public S3TransferMonitor(TransferObserver observer, ImageTransferListener listener){
            this.observer = observer;
            this.listener = listener;
            observer.setTransferListener(this);
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
            if( listener != null ) listener.onProgress( current, total, job );
        }

        @Override
        public void onError(int id, Exception ex) {
            Log.e("readr", "S3Transfer error", ex);
        }

        public int getTransferId(){
            return observer.getId();
        }

        /**
         * Anything short of COMPLETED, FAILED or CANCELED counts as running, including waiting or
         * paused states, so the polling loops keep sleeping through them.
         */
        boolean isInProgress(){
            TransferState st = observer.getState();
            return st != TransferState.COMPLETED && st != TransferState.FAILED && st != TransferState.CANCELED;
        }

        boolean isCompleted(){
            TransferState st = observer.getState();
            return st == TransferState.COMPLETED;
        }
    }

    S3TransferTask(Context context, JSONObject adapterSettings, CollectFileInfo collectFile) throws JSONException {
        super( context, adapterSettings, collectFile );
        s3Client = createClient(context, config);
        transferUtility = s3Client == null ? null : TransferUtility.builder().s3Client(s3Client).context(context).build();
    }

    /**
     * Returns the ETag of the object at objectKey, or null when the object is missing or either
     * request throws.
     */
    private String fetchRemoteHash(){
        String hash = null;
        try {
            String path = objectKey();
            if( s3Client.doesObjectExist(config.bucketName(), path) ) {
                ObjectMetadata metaData = s3Client.getObjectMetadata(config.bucketName(), path);
                hash = metaData.getETag();
            }
        } catch (Exception e){
            Log.e("readr", "AWS S3 calc remote hash error.", e);
        }
        return hash;
    }

    static class S3Config extends AdapterSettings {
        S3Config(JSONObject config) throws JSONException {
            super(config);
        }

        String accessKeyId(){ return optString(adapterDetails, "access_key_id"); }
        String bucketName(){ return optString(adapterDetails, "bucket_name"); }
        /**
         * An explicit canned_acl must name an enum constant exactly, such as PublicRead, and an
         * unknown value is logged and falls through. After that, a shared_link_access of "public"
         * in any case gives PublicRead and anything else gives Private.
         */
        CannedAccessControlList cannedAcl(){
            try{
                String value = optString(adapterDetails, "canned_acl");
                if( value != null ) return CannedAccessControlList.valueOf(value);
            } catch (Exception e) {
                Log.e("readr", "Bad canned_acl", e);
            }

            String access = sharedLinkAccess();
            if( "public".equalsIgnoreCase(access)) return CannedAccessControlList.PublicRead;

            return CannedAccessControlList.Private;
        }

        String identityPoolId(){ return optString(adapterDetails, "identity_pool_id"); }
        /**
         * Falls back to us-east-1 when no region is set.
         */
        String region(){
            String region = optString(adapterDetails, "region");
            return region != null ? region : "us-east-1";
        }
        String secretAccessKey(){ return optString(adapterDetails, "secret_access_key"); }
        /** Optional: another S3 server (e.g. one on this machine); without it the region's host stays. */
        String apiBaseUrl(){ return optString(adapterDetails, "api_base_url"); }
        String sharedLinkAccess(){ return optString(adapterDetails, "shared_link_access"); }
    }

    /**
     * An identity pool id selects Cognito credentials; otherwise the static key pair is read from
     * config each time the SDK asks for it. An api_base_url replaces the region's endpoint.
     */
    public static AmazonS3Client createClient(Context context, S3Config config){
        Region region = Region.getRegion(config.region());
        AmazonS3Client client;
        if( config.identityPoolId() != null && !config.identityPoolId().isEmpty()) {
            CognitoCachingCredentialsProvider credProvider = new CognitoCachingCredentialsProvider(
                    context,
                    config.identityPoolId(),
                    Regions.fromName(config.region())
            );
            client = new AmazonS3Client(credProvider, region);
        } else {
            client = new AmazonS3Client(new AWSCredentials() {
                @Override
                public String getAWSAccessKeyId() {
                    return config.accessKeyId();
                }

                @Override
                public String getAWSSecretKey() {
                    return config.secretAccessKey();
                }
            }, region);
        }
        if( config.apiBaseUrl() != null ) client.setEndpoint(config.apiBaseUrl());
        return client;
    }

    /**
     * Ready only when the job carries an MD5 and the existing file's MD5 equals it; a missing file
     * or checksum gives false.
     */
    @Override
    public boolean isFileReady(File destinationFile){
        if( job != null ) {
            String checksum = job.getMd5();
            if (checksum != null && destinationFile != null && destinationFile.exists()) {
                return checksum.equals(CryptoUtils.md5File(destinationFile));
            }
        }
        return false;
    }

    @Override
    public boolean downloadThumbnail(File destination) {

        if( job != null ) {
            try {
                TransferObserver observer = transferUtility.download(config.bucketName(), objectKey(), destination);
                currentTask = new S3TransferMonitor(observer, null);

                while (currentTask.isInProgress()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return currentTask.isCompleted();
            } catch (Exception e){
                Log.e("readr", "AWS S3 downloadThumbnail trouble", e);
            }
        }
        return false;
    }

    @Override
    public void cancel(){
        super.cancel();
        if( currentTask != null && transferUtility != null ){
            transferUtility.cancel(currentTask.getTransferId());
        }
    }

    @Override
    void prepare(){
        job.setUploadPath(config.getUploadPath());
        job.setFileName(config.buildFileName(job.getCrcFileId(), job.getMimeType()));
        job.setMd5( readCachedHash() );
        job.setTransferType("s3");
    }

    @Override
    boolean verifyTransfer(boolean wasSuccessful){
        if( wasSuccessful && config.sharedLinkAccess() != null ){
            job.setLink(s3Client.getUrl(config.bucketName(), objectKey()).toString());
        }
        return wasSuccessful;
    }

    @Override
    boolean transferData(ImageTransferListener listener){
        File localFile = OfflineDbQuery.getCrcFileByName(context, job.getCrcFileId());
        String objectKey = objectKey();

        boolean wasSuccessful = false;

        try {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType(job.getMimeType());
            TransferObserver observer = transferUtility.upload(config.bucketName(), objectKey, localFile, meta, config.cannedAcl());
            currentTask = new S3TransferMonitor(observer, listener);

            while (currentTask.isInProgress()) {
                try {
                    // An interrupted sleep is only printed; the loop keeps polling.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            wasSuccessful = currentTask.isCompleted();
        } catch (Exception e){
            Log.e("readr", "AWS S3 Upload trouble", e);
        }

        return wasSuccessful;
    }

    @Override
    boolean tryResume(){
        String md5 = job.getMd5();
        if( md5 == null ) return false;

        String tgtHash = fetchRemoteHash();
        return md5.equals(tgtHash);
    }

    /**
     * S3 keys take no leading slash: "/uploads/a.jpg" becomes "uploads/a.jpg". Only one slash is
     * removed.
     */
    String objectKey(){
        String fileName = getTargetFile().getPath();
        if( fileName.startsWith("/")) fileName = fileName.substring(1);
        return fileName;
    }

    @Override
    S3Config parseConfig(JSONObject adapterSettings) throws JSONException {
        return new S3Config(adapterSettings);
    }
}
