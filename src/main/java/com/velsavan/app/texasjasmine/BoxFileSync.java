/*
 * Syncs one job's local file with a Box folder and can publish a shared link to it, using a base
 * transfer flow of prepare, resume, transfer and verify steps. Each Box call runs as a small
 * retrying task (info lookup, upload, new version, download, share link) that reads the shared
 * apiConnection and the job, and writes results back onto the job. transferData looks up the
 * remote file and submits a FileUploadCallable to a fresh executor. The callable either adds a
 * version to a same-named file or creates a new one. cancel interrupts that pending future.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxFileSync extends BaseTransfer<CloudAccount> {
    /**
     * Package-private so the task classes can read it; it is rebuilt by connect() in the
     * constructor and again in each task reset.
     */
    com.box.sdk.BoxAPIConnection apiConnection;
    /**
     * Set as a side effect of getFileSha1, so tryResume can read the matched file's ID afterwards.
     */
    private com.box.sdk.BoxFile.Info boxFileInfo;
    /**
     * Created anew for each transferData call and shut down by the upload helpers, by cancel, or
     * by both.
     */
    private ExecutorService uploadExecutor;
    private Future<Boolean> uploadFuture;

    BoxFileSync(Context context, JSONObject serviceConfig, CollectFileInfo job) throws JSONException {
        super(context, serviceConfig, job);
        apiConnection = connect();
    }

    /**
     * A client with the current token. An api_base_url points it at another server, which may also
     * be a plain http one on this machine (a stand-in).
     */
    com.box.sdk.BoxAPIConnection connect() {
        String base = config.getApiBaseUrl();
        if (base == null) return new com.box.sdk.BoxAPIConnection(config.getCurrentToken());
        com.box.sdk.BoxAPIConnection api = new com.box.sdk.BoxAPIConnection(config.getCurrentToken()) {
            @Override
            protected okhttp3.OkHttpClient.Builder modifyHttpClientBuilder(okhttp3.OkHttpClient.Builder builder) {
                return builder.connectionSpecs(java.util.Arrays.asList(okhttp3.ConnectionSpec.MODERN_TLS, okhttp3.ConnectionSpec.CLEARTEXT));
            }
        };
        api.setBaseURL(base);
        api.setBaseUploadURL(base + "/api");
        return api;
    }

    private String getFileSha1() {
        com.box.sdk.BoxFile.Info box;
        // The assignment caches the lookup in boxFileInfo even when the SHA-1 is then read from
        // it; a null lookup leaves the field null and returns null.
        if ((box = boxFileInfo = fetchBoxFileInfo()) != null) {
            return box.getSha1();
        }
        return null;
    }

    /**
     * Runs on the upload executor through FileUploadCallable; any failure, including a SHA-1
     * mismatch thrown by the task, is logged and reported as false.
     */
    private boolean uploadFile(File file, ImageTransferListener listener) {
        try {
            BoxUploadTask task = new BoxUploadTask(this, file, listener);
            task.run();
            if (task.error != null) throw task.error;
            return true;
        } catch (Exception e) {
            Log.e("readr", "Box File Upload Exception", e);
            return false;
        } finally {
            shutdownExecutor();
        }
    }

    /**
     * Returns null when there is no job, when the search finds no file with the job's name, or
     * when the lookup fails; a result wins over an error.
     */
    private com.box.sdk.BoxFile.Info fetchBoxFileInfo() {
        if (job != null) {
            try {
                BoxFileInfoTask task = new BoxFileInfoTask(this);
                task.run();
                if (task.result != null) return (com.box.sdk.BoxFile.Info) task.result;
                if (task.error != null) throw task.error;
            } catch (Exception e) {
                Log.e("readr", "Box File Info Summary Exception", e);
            }
        }
        return null;
    }

    private void shutdownExecutor() {
        if (uploadExecutor != null) {
            uploadExecutor.shutdownNow();
        }
    }

    /**
     * Same contract as uploadFile but adds a version to the file with the given ID.
     */
    private Boolean updateFileVersion(File file, String fileId, ImageTransferListener listener) {
        try {
            BoxUpdateVersionTask task = new BoxUpdateVersionTask(this, fileId, file, listener);
            task.run();
            if (task.error != null) throw task.error;
            return true;
        } catch (Exception e) {
            Log.e("readr", "Box File Update Version Exception", e);
        } finally {
            shutdownExecutor();
        }
        return false;
    }

    @Override
    public boolean downloadThumbnail(File destination) {
        if (job != null) {
            try {
                BoxDownloadTask task = new BoxDownloadTask(this, destination);
                task.run();
                if (task.error != null) throw task.error;
                return true;
            } catch (Exception e) {
                Log.e("readr", "Box File Download Exception", e);
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Interrupting the future unblocks transferData, whose get() then throws and returns
        // false.
        if (uploadFuture != null) uploadFuture.cancel(true);
        shutdownExecutor();
    }

    @Override
    void prepare() {
        job.setUploadPath(config.getUploadPath());
        job.setFileName(config.buildFileName(job.getCrcFileId(), job.getMimeType()));
        // The cached checksum set here is what tryResume and both upload tasks compare against
        // Box's SHA-1.
        job.setSha1(readCachedChecksum());
        job.setTransferType("box");
    }

    @Override
    boolean verifyTransfer(boolean alreadyVerified) {
        // Link creation is only tried for an already verified transfer on an account configured
        // for public links; otherwise the input passes straight through.
        if (alreadyVerified && config.isPublicLink()) {
            try {
                BoxShareLinkTask task = new BoxShareLinkTask(this);
                task.run();
                // A task without a result or error leaves alreadyVerified unchanged, so a missing
                // URL still returns true, while an exception returns false.
                if (task.result != null) return (Boolean) task.result;
                if (task.error != null) throw task.error;
            } catch (Exception e) {
                Log.e("readr", "Box File Share Link Exception", e);
                alreadyVerified = false;
            }
        }
        return alreadyVerified;
    }

    @Override
    boolean transferData(ImageTransferListener listener) {
        File file = OfflineDbQuery.getCrcFileByName(context, job.getCrcFileId());
        // Looked up before submitting so the callable can choose between a new version and a new
        // file; null means create.
        com.box.sdk.BoxFile.Info info = fetchBoxFileInfo();
        uploadExecutor = Executors.newCachedThreadPool();
        uploadFuture = uploadExecutor.submit(new FileUploadCallable(file, info, listener));
        try {
            // Blocks until the callable finishes; cancellation, interruption or a thrown exception
            // all end up as false.
            return uploadFuture.get();
        } catch (Exception e) {
            Log.e("readr", "Box File Upload Exception", e);
        }
        return false;
    }

    @Override
    boolean tryResume() {
        String sha1 = job.getSha1();
        // Without a cached checksum there is nothing to compare, so the transfer cannot resume.
        if (sha1 == null) return false;
        String fileSha1 = getFileSha1();
        // A file found by name search has its ID copied onto the job, so later tasks address it by
        // ID instead of searching again.
        if (boxFileInfo != null && job != null && job.getStorageFileId() == null) {
            job.setStorageFileId(boxFileInfo.getID());
        }
        // Resuming needs the remote SHA-1 to equal the cached one; a failed lookup gives null,
        // which never matches.
        return sha1.equals(fileSha1);
    }

    String getAccountId() {
        // Used as the Box folder ID for search and upload; a null or empty folder ID falls back to
        // "0".
        return config.getFolderId() != null && !config.getFolderId().isEmpty() ?
                config.getFolderId() : "0";
    }

    @Override
    CloudAccount parseConfig(JSONObject object) throws JSONException {
        return new CloudAccount(object);
    }

     /**
      * Inner class, so each task is created with sync.super() and shares this sync's config and
      * connection.
      */
     abstract class BoxTaskBase extends RetryingTask {

        @Override
        void reset() {
            // Rebuilding through connect() re-reads config.getCurrentToken() and reapplies any
            // base URL.
            apiConnection = connect();
        }

        @Override
        CloudAccount buildRequest() {
            return config;
        }

        @Override
        boolean shouldRetry(Exception e) {
            // Only an HTTP 401 from Box counts as retryable; every other exception is not.
            return e instanceof com.box.sdk.BoxAPIException && ((com.box.sdk.BoxAPIException) e).getResponseCode() == 401;
        }
    }

    private class FileUploadCallable implements Callable<Boolean> {
        private final File file;
        private final com.box.sdk.BoxFile.Info boxInfo;
        private final ImageTransferListener listener;

        public FileUploadCallable(File file, com.box.sdk.BoxFile.Info info, ImageTransferListener listener) {
            this.file = file;
            this.boxInfo = info;
            this.listener = listener;
        }

        @Override
        public Boolean call() {
            // A file whose name differs from the job's file name is treated as absent and a new
            // file is uploaded.
            if (boxInfo != null && boxInfo.getName().equals(job.getFileName())) {
                // file exists, update version
                return updateFileVersion(file, boxInfo.getID(), listener);
            } else {
                // file doesn't exist
                return uploadFile(file, listener);
            }
        }
    }
}
