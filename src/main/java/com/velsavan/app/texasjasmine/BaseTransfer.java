package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseTransfer<T extends AdapterSettings> implements TransferTask {

    Context context;
    CollectFileInfo job;
    T config;

    boolean running;

    volatile boolean cancelled;

    /**
     * Standard exception-throwable constructor, used by every TransferTask subclass to
     * configure the adapter settings.
     *
     * @param _ctx Necessary to perform some operations, must have and keep context
     * @param _cfg Adapter-specific configuration parameters
     * @param _job Job including source/target file locations and properties
     */
    BaseTransfer(Context _ctx, JSONObject _cfg, CollectFileInfo _job) throws JSONException {
        // parseConfig runs inside this constructor, before the subclass's field initialisers.
        // Implementations must not depend on their own instance fields.
        context = _ctx;
        job = _job;
        config = parseConfig(_cfg);
    }

    /**
     * Create a new TransferTask implementation based on the intended file transfer service type.
     *
     * @param _ctx Necessary to perform some operations, must have and keep context
     * @param _cfg Adapter-specific configuration parameters
     * @param _job Job including source/target file locations and properties
     */
    static TransferTask create(Context _ctx, JSONObject _cfg, CollectFileInfo _job) throws JSONException {
        // Types match case-insensitively. Any unknown or missing type falls back to ImageCopyTask.
        String adapter = AdapterSettings.getAdapterType(_cfg);
        if ("ftp".equalsIgnoreCase(adapter)) {
            return new FtpTransfer(_ctx, _cfg, _job);

        } else if ("dropbox".equalsIgnoreCase(adapter)) {
            return new DropboxUploader(_ctx, _cfg, _job);

        } else if ("s3".equalsIgnoreCase(adapter)) {
            return new S3TransferTask(_ctx, _cfg, _job);

        } else if ("google".equalsIgnoreCase(adapter)) {
            return new DriveTransfer(_ctx, _cfg, _job);

        } else if ("sftp".equalsIgnoreCase(adapter)) {
            return new SftpTransfer(_ctx, _cfg, _job);

        } else if ("box".equalsIgnoreCase(adapter)) {
            return new BoxFileSync(_ctx, _cfg, _job);

        } else if ("azure".equalsIgnoreCase(adapter)) {
            return new AzureTransfer(_ctx, _cfg, _job);

        } else {
            return new ImageCopyTask(_ctx, _cfg, _job);
        }
    }

    @Override
    public boolean isFileReady(File _file) {
        return false;
    }

    @Override
    public boolean downloadThumbnail(File _tf) {
        if (job != null) {
            String url = job.getLink();
            // The case-insensitive "http" prefix accepts both http and https links. Other links
            // are not fetched.
            if (url != null && url.toLowerCase().startsWith("http")) {
                try {
                    return WebLoader.downloadToFile(url, _tf);
                }
                catch (Exception e) { Log.e("readr", "Failed to download file collect thumbnail", e); }
            }
        }
        return false;
    }

    /* Implementation of TransferTask interface */

    @Override
    public boolean transfer(ImageTransferListener _callback_listener) {

        // A task that is already running rejects a second call with false instead of queueing it.
        if (isRunning()) return false;
        running = true;
        cancelled = false;

        // A job with no status counts as a success without any transfer taking place.
        if (job.isStatusUnset()) {
            running = false;
            return true;
        }

        if (_callback_listener != null) _callback_listener.onProgress(0L, 100L, job);

        boolean success = false;
        try {
            prepare();

            if (_callback_listener != null) _callback_listener.onStatusChanged(ImageTransferListener.TransferStatus.TRANSFERRING, job);

            // A successful resume skips transferData, but verifyTransfer still decides the final
            // result.
            if (tryResume()) {
                success = true;
            }
            else if (!cancelled) {
                success = transferData(_callback_listener);
            }

            success = !cancelled && verifyTransfer(success);
            // Only a verified transfer marks the job.
            if (success) job.markVerified();

        } catch (Exception _ex) {
            // Errors from any step are logged and not rethrown.
            Log.e("readr", "Transfer error", _ex);

        } finally {
            // Runs after every attempt, successful or not, and receives the final flag.
            onTransferFailed(success);
        }
        if (_callback_listener != null) {
            // Anything not verified is reported as PENDING.
            _callback_listener.onStatusChanged(success ? ImageTransferListener.TransferStatus.VERIFIED
                    : ImageTransferListener.TransferStatus.PENDING, job);
        }
        running = false;
        return success;
    }

    @Override
    public void cancel() {
        // This only sets the flag and does not interrupt a step already under way. The running
        // transfer skips its remaining steps and then lets a new transfer() call start.
        cancelled = true;
    }


    /* Internal Methods */

    abstract T parseConfig(JSONObject _cfg) throws JSONException;

    abstract void prepare();

    abstract boolean tryResume();

    abstract boolean verifyTransfer(boolean success);

    abstract boolean transferData(ImageTransferListener _callback_listener);



    /**
     * Basic standard getter for the 'running' property.
     * @return True if running, false otherwise
     */
    public boolean isRunning() { return running; }

    /**
     * Called after every transfer attempt so that child classes can detect error/retry cleanup.
     * Default implementation does nothing.
     * @param _success True if the upload was successful and verified, false if it failed at any point
     */
    void onTransferFailed(boolean _success) {}

    /**
     * Get the actual File object that specifies the target file for this upload job
     *
     * @return java.io.File object that specifies the target upload path
     */
    File getTargetFile() {
        return new File(job.getUploadPath(), job.getFileName());
    }

    /**
     * Retreives the MD5 hash of the stored file for this job from the OfflineDbQuery.
     *
     * @return String MD5 hash for the local job, or null if it cannot be found
     */
    String readCachedHash() {
        // Both readers hash the same cached file. Each returns null when the id maps to no
        // existing file.
        File fh = OfflineDbQuery.getCrcFileByName(context, job.getCrcFileId());
        if (fh != null && fh.exists()) {
            return CryptoUtils.md5File(fh);
        }
        return null;
    }

    String readCachedChecksum() {
        File fh = OfflineDbQuery.getCrcFileByName(context, job.getCrcFileId());
        if (fh != null && fh.exists()) {
            // This uses SHA-1, whereas readCachedHash uses MD5.
            return CryptoUtils.sha1File(fh);
        }
        return null;
    }
}
