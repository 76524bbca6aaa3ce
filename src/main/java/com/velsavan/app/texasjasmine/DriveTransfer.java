/*
 * Implements the BaseTransfer steps against Google Drive. prepare fills the job's path, name and
 * cached MD5. tryResume treats a remote file with a matching MD5 as already uploaded. transferData
 * looks up an existing file and runs an update or a create on a worker thread. verifyTransfer can
 * share the file publicly and record its link. Every Drive call runs as a DriveTask subclass whose
 * retry check accepts only HTTP 401 and whose reset rebuilds the client from the account's current
 * token.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveTransfer extends BaseTransfer<CloudAccount> {
    /**
     * Package-private so the task classes can call it; reset replaces it with a client built from
     * the current token.
     */
    Drive driveService;
    private com.google.api.services.drive.model.File remoteFile;
    private Future<Boolean> pendingUpload;
    /**
     * Created anew by each transferData call; shut down after the update or create finishes, or on
     * cancel.
     */
    private ExecutorService executor;

    public DriveTransfer(Context context, JSONObject adapterDetails, CollectFileInfo item) throws JSONException {
        super(context, adapterDetails, item);

        this.driveService = this.buildDrive(this.config.getCurrentToken());
    }

    private void shutdownExecutor() {
        if (this.executor != null) {
            this.executor.shutdownNow();
        }
    }

    /**
     * Uses the job's name and MIME type as the new metadata. It returns false and logs when the
     * task records an error, and it never throws. The finally block shuts down the executor that
     * transferData created for this upload.
     */
    private boolean updateFile(final ImageTransferListener listener, final FileContent mediaContent, final String targetId) {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setName(this.job.getFileName())
                .setMimeType(this.job.getMimeType());

        try {
            UpdateTask updateTask = new UpdateTask(this, targetId, metadata, mediaContent, listener);
            updateTask.run();
            if (updateTask.error != null) {
                throw updateTask.error;
            }
            return true;
        } catch (Exception e) {
            Log.e("readr", "GoogleDrive update Exception", e);
        } finally {
            shutdownExecutor();
        }

        return false;
    }

    private String getRemoteMd5() {
        // Cache remoteFile for later access
        this.remoteFile = this.findRemoteFile();
        return (this.remoteFile != null != false) ? remoteFile.getMd5Checksum() : null;
    }

    /**
     * Creates the file inside the configured folder, or inside "root" when no folder is set; same
     * error handling as updateFile.
     */
    private boolean createFile(final ImageTransferListener listener, final FileContent mediaContent) {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList(this.getParentFolderId()))
                .setMimeType(this.job.getMimeType())
                .setName(this.job.getFileName());

        try {
            CreateTask createTask = new CreateTask(this, metadata, mediaContent, listener);
            createTask.run();
            if (createTask.error != null) {
                throw createTask.error;
            }
            return true;
        } catch (Exception e) {
            Log.e("readr", "GoogleDrive Upload Exception", e);
            return false;
        } finally {
            shutdownExecutor();
        }
    }

    final String getFileFields() {
        // Sent with every Drive request. md5Checksum feeds the upload checks and tryResume, and
        // webContentLink is requested only when public links are on, giving for example
        // "id,name,mimeType,md5Checksum,webContentLink".
        return "id,name,mimeType,md5Checksum" + (this.config.isPublicLink() ? ",webContentLink" : "");
    }

    /**
     * Returns null when there is no job, no match, or an error. Errors are logged, not thrown, so
     * callers cannot tell a missing file from a failed lookup.
     */
    private com.google.api.services.drive.model.File findRemoteFile() {
        if (job != null) {
            try {
                FileLookupTask lookupTask = new FileLookupTask(this);
                lookupTask.run();
                Object result = lookupTask.result;
                // A found result is returned even if an error was also recorded.
                if (result != null) {
                    return (com.google.api.services.drive.model.File) result;
                }
                if (lookupTask.error != null) {
                    throw lookupTask.error;
                }
            } catch (Exception e) {
                Log.e("readr", "Trouble with G-Drive getFileSummary()", e);
            }
        }

        return null;
    }

    /**
     * The client is authorised by the bare access token only. A configured API base URL replaces
     * the default root, with a trailing slash added.
     */
    private Drive buildDrive(String currentToken) {
        GoogleCredential credential = new GoogleCredential().setAccessToken(currentToken);
        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = new GsonFactory();
        Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential)
                .setHttpRequestInitializer(credential);
        if (config.getApiBaseUrl() != null) builder.setRootUrl(config.getApiBaseUrl() + "/");
        return builder.build();
    }

    @Override
    public boolean downloadThumbnail(java.io.File localFile) {
        if (job != null) {
            try {
                DownloadTask downloadTask = new DownloadTask(this, localFile);
                downloadTask.run();
                if (downloadTask.error != null) {
                    throw downloadTask.error;
                }
                return true;
            } catch (Exception e) {
                Log.e("readr", "GoogleDrive Download Exception", e);
            }
        }

        return false;
    }

    @Override
    public void cancel() {
        // Interrupts the running upload through its future, then stops the executor, after the
        // base class has done its own cancellation.
        super.cancel();

        if (this.pendingUpload != null) {
            this.pendingUpload.cancel(true);
        }

        this.shutdownExecutor();
    }

    @Override
    void prepare() {
        job.setUploadPath(config.getUploadPath());
        // The name is derived from the crc file id and the MIME type, and the MD5 comes from the
        // cached hash that the upload and resume checks compare with Drive's checksum.
        job.setFileName(config.buildFileName(job.getCrcFileId(), job.getMimeType()));
        job.setMd5(this.readCachedHash());
        job.setTransferType("google");
    }

    /**
     * Shared base of the Drive tasks: callers run a task, then read its result and rethrow its
     * error. reset swaps in a fresh client so a retried call uses the latest token.
     */
    abstract class DriveTask extends RetryingTask {
        @Override
        void reset() {
            DriveTransfer.this.driveService = DriveTransfer.this.buildDrive(DriveTransfer.this.config.getCurrentToken());
        }

        @Override
        CloudAccount buildRequest() {
            return DriveTransfer.this.config;
        }

        @Override
        boolean shouldRetry(Exception e) {
            // HTTP 401: the access token is no longer valid
            // The status line, since a 401 of a streamed upload may come without its JSON details.
            return (e instanceof GoogleJsonResponseException &&
                    ((GoogleJsonResponseException) e).getStatusCode() == 401);
        }
    }

    /**
     * Runs on the executor thread and decides between update and create from the file found before
     * submission.
     */
    public class UploadCallable implements Callable<Boolean> {
        private final File file;
        private final FileContent content;
        private final ImageTransferListener listener;

        public UploadCallable(File remoteFile, FileContent mediaContent, ImageTransferListener listener) {
            this.file = remoteFile;
            this.content = mediaContent;
            this.listener = listener;
        }

        @Override
        public Boolean call() {
            // The name must match exactly because a lookup by stored id can return a file with a
            // different name. In that case a new file is created instead of overwriting it.
            return (this.file != null && this.file.getName().equals(DriveTransfer.this.job.getFileName())) ?
                    DriveTransfer.this.updateFile(this.listener, this.content, this.file.getId()) :
                    DriveTransfer.this.createFile(this.listener, this.content);
        }
    }

    @Override
    boolean verifyTransfer(boolean verificationSuccessful) {
        // Sharing is attempted only after a successful verification with public links enabled. Any
        // failure while sharing or re-reading the file turns the result false.
        if (verificationSuccessful && this.config.isPublicLink()) {
            try {
                Permission permission = new Permission();
                permission.setType("anyone");
                permission.setRole("reader");

                PermissionTask permissionTask = new PermissionTask(this, permission);
                permissionTask.run();
                if (permissionTask.error != null) {
                    throw permissionTask.error;
                }
                // Re-reads the file to get its webContentLink; by now the upload has set the
                // storage id, so the lookup goes by id.
                com.google.api.services.drive.model.File searchResult = findRemoteFile();
                job.setLink(searchResult != null ? searchResult.getWebContentLink() : null);
            } catch (Exception e) {
                verificationSuccessful = false;
            }
        }

        return verificationSuccessful;
    }

    @Override
    boolean transferData(ImageTransferListener listener) {
        // The local file comes from the offline database by crc id, and it is looked up before the
        // executor starts.
        java.io.File localFile = OfflineDbQuery.getCrcFileByName(this.context, this.job.getCrcFileId());
        FileContent mediaContent = new FileContent(this.job.getMimeType(), localFile);
        com.google.api.services.drive.model.File remoteFile = this.findRemoteFile();
        this.executor = Executors.newCachedThreadPool();
        this.pendingUpload = this.executor.submit(new UploadCallable(remoteFile, mediaContent, listener));

        try {
            // Blocks until the callable finishes. A cancel makes get throw, which is logged, and
            // the method returns false.
            return this.pendingUpload.get();
        } catch (Exception e) {
            Log.e("readr", "GoogleDrive File Upload Exception", e);
        }

        return false;
    }

    @Override
    boolean tryResume() {
        // Without a local MD5 nothing can be compared, so resuming is refused.
        String localMd5 = job.getMd5();
        if (localMd5 == null) {
            return false;
        }
        String remoteMd5 = this.getRemoteMd5();
        // Fills in a missing storage id from the found file so later steps address it by id.
        if (this.remoteFile != null && job != null && job.getStorageFileId() == null) {
            job.setStorageFileId(this.remoteFile.getId());
        }
        // A null remote MD5 never equals the local one, so a missing remote file means no resume.
        return localMd5.equals(remoteMd5);
    }

    String getParentFolderId() {
        // A null or empty folder id falls back to "root".
        return config.getFolderId() == null || config.getFolderId().isEmpty() ? "root" : config.getFolderId();
    }

    @Override
    CloudAccount parseConfig(JSONObject config) throws JSONException {
        return new CloudAccount(config);
    }
}
