/*
 * Uploads a local file to a single Azure block blob and also downloads that blob to a file, reads
 * its stored MD5 and records its URL. prepare() sets the job's path and name and then builds the
 * client that every operation shares through the azureStorage field. transferData() hands the
 * upload to a background executor and blocks until it finishes, so cancel() can interrupt it. Each
 * operation is an AzureOperation that runs on the calling thread and leaves any failure in its
 * error field for the caller to rethrow. Before a retry the operation rebuilds the client from the
 * current config.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class AzureTransfer extends BaseTransfer<CloudAccount> {
    /**
     * A cached pool creates threads as needed; each transferData() call submits one upload task to
     * it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Points at one blob. It stays null until buildAzureClient() runs, and each rebuild replaces
     * it.
     */
    com.azure.storage.blob.specialized.BlockBlobClient azureStorage;
    /**
     * Holds the most recently submitted upload so that cancel() can interrupt it.
     */
    private Future<Boolean> uploadFuture;

    /**
     * The client is built here for a job that already has its remote name, again by prepare()
     * once the name is set, and by every AzureOperation's reset(), which reads the token,
     * container and remote path afresh.
     */
    public AzureTransfer(Context context, JSONObject accountOptions, CollectFileInfo info) throws JSONException {
        super(context, accountOptions, info);
        // The remote blob path includes the file name, so without a name the client cannot be
        // built yet and prepare() builds it instead.
        if (info.getFileName() != null) buildAzureClient();
    }

    /**
     * Returns the blob's stored Content-MD5 as hex, or null when the blob has none or any error
     * occurs; errors are logged here and never reach the caller.
     */
    private String computeMd5() {
        try {
            Md5Task task = new Md5Task(this);
            task.run();
            if (task.result != null) {
                return (String) task.result;
            } else if (task.error != null) {
                throw task.error;
            }
        } catch (Exception e) {
            Log.e("readr", "Md5 Exception");
        }
        return null;
    }

    private void buildAzureClient() {
		String endpoint = this.config.getApiBaseUrl() != null ? this.config.getApiBaseUrl() : String.format(Locale.ROOT, "https://%s.blob.core.windows.net", this.config.getAccountName());
        // The SAS-authorised service client is narrowed to the container and then to the blob at
        // the remote path, e.g. upload path "/scans" with file "a.xml" gives blob "scans/a.xml".
        this.azureStorage = new com.azure.storage.blob.BlobServiceClientBuilder().endpoint(endpoint).sasToken(this.config.getCurrentToken()).buildClient().getBlobContainerClient(this.config.getContainerName()).getBlobClient(getRemoteFile().getPath()).getBlockBlobClient();
    }

    /**
     * Runs the upload on the current thread, which is the executor thread when it is called from
     * UploadCallable. Returns true on success, or false after logging any exception.
     */
    private boolean uploadFile(ImageTransferListener imageTransferListener, File filenameToUpload) {
        try {
            UploadTask task = new UploadTask(this, filenameToUpload, imageTransferListener);
            task.run();
            if (task.error != null) {
                throw task.error;
            }
            return true;
        } catch (Exception e) {
            Log.e("readr", "Azure upload exception", e);
            return false;
        }
    }

    @Override
    public boolean downloadThumbnail(File filenameToSaveThumbnail) {
        try {
            DownloadTask task = new DownloadTask(this, filenameToSaveThumbnail);
            task.run();
            if (task.error != null) {
                throw task.error;
            }
            return true;
        } catch (Exception e) {
            Log.e("readr", "Azure download exception", e);
            return false;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (this.uploadFuture != null) {
            // cancel(true) interrupts the executor thread; the blocked get() in transferData()
            // then throws and the transfer reports false.
            this.uploadFuture.cancel(true);
        }
    }

    @Override
    void prepare() {
        // The path and name must be set before buildAzureClient(), because getRemoteFile() reads
        // both of them.
        this.job.setUploadPath(this.config.getUploadPath());
        this.job.setFileName(this.config.buildFileName(this.job.getCrcFileId(), this.job.getMimeType()));
        // The cached hash is kept on the job so that tryResume() can later compare it with the
        // blob's MD5.
        this.job.setMd5(readCachedHash());
        this.job.setTransferType("azure");
        buildAzureClient();
    }

    @Override
    boolean verifyTransfer(boolean success) {
        if (success && this.config.isPublicLink()) {
            try {
                RemoteNameTask task = new RemoteNameTask(this);
                task.run();
                if (task.error != null) {
                    throw task.error;
                }
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }

    @Override
    boolean transferData(ImageTransferListener listener) {
        // The file to upload is looked up by the job's CRC file id.
        File xmlFile = OfflineDbQuery.getCrcFileByName(this.context, this.job.getCrcFileId());
        this.uploadFuture = this.executor.submit(new UploadCallable(xmlFile, listener));
        try {
            // Blocks until the upload finishes; cancellation, interruption or an exception thrown
            // by the task all give false.
            return (Boolean) this.uploadFuture.get();
        } catch (Exception e) {
            Log.e("readr", "Upload error" + e.toString());
            return false;
        }
    }

    @Override
    boolean tryResume() {
        String md5 = this.job.getMd5();
        if (md5 == null) {
            return false;
        }
        return md5.equalsIgnoreCase(computeMd5());
    }

    /**
     * Strips one leading slash so the blob name is relative. A null upload path gives just the
     * file name.
     */
    File getRemoteFile() {
        String remotePath = this.job.getUploadPath();
        if (remotePath != null && remotePath.startsWith("/")) {
            remotePath = remotePath.substring(1);
        }
        return new File(remotePath, this.job.getFileName());
    }

    @Override
    CloudAccount parseConfig(JSONObject source) throws JSONException {
        return new CloudAccount(source);
    }

    /**
     * Base for the four blob operations: each one uses the shared config as its request and
     * rebuilds the client in reset().
     */
    abstract class AzureOperation extends RetryingTask {
        AzureOperation() {
        }

        @Override
        void reset() {
            AzureTransfer.this.buildAzureClient();
        }

        @Override
        CloudAccount buildRequest() {
            return AzureTransfer.this.config;
        }

        // Only HTTP 403 responses are retried
        @Override
        boolean shouldRetry(Exception ex) {
            return (ex instanceof com.azure.storage.blob.models.BlobStorageException) && ((com.azure.storage.blob.models.BlobStorageException) ex).getStatusCode() == 403;
        }
    }

    class DownloadTask extends AzureOperation {
        final AzureTransfer transfer;
        final File file;

        DownloadTask(AzureTransfer owner, File filenameToSaveThumbnail) {
            super();
            transfer = owner;
            this.file = filenameToSaveThumbnail;
        }

        @Override
        public void doWork() throws IOException {
            // The blob size, cast to int, serves only as the buffer's initial capacity; the whole
            // blob is held in memory before it is written out.
            int filesize = (int) this.transfer.azureStorage.getProperties().getBlobSize();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(filesize);
            transfer.azureStorage.downloadStream(outputStream);
            outputStream.close();
            byte[] data = outputStream.toByteArray();
            // An existing file at this location is overwritten.
            FileOutputStream filenameStream = new FileOutputStream(file);
            filenameStream.write(data);
            filenameStream.close();
        }
    }

    class Md5Task extends AzureOperation {
        final AzureTransfer transfer;

        Md5Task(AzureTransfer owner) {
            super();
            transfer = owner;
        }

        @Override
        public void doWork() {
			// Properties are fetched once to test for an MD5 and again to read it; when none
			// exists, result stays null and computeMd5() returns null.
			if(transfer.azureStorage.getProperties().getContentMd5() != null) {
				result = CryptoUtils.toHex(transfer.azureStorage.getProperties().getContentMd5());
			}
        }
    }

    class RemoteNameTask extends AzureOperation {
        final AzureTransfer transfer;

        RemoteNameTask(AzureTransfer owner) {
            super();
            transfer = owner;
        }

        @Override
        public void doWork() {
            // The blob URL is stored on the job, where it becomes the shareable link.
            String shareUrl = transfer.azureStorage.getBlobUrl();
            transfer.job.setLink(shareUrl);
        }
    }

    class UploadTask extends AzureOperation {
        final File file;
        final ImageTransferListener listener;
        final AzureTransfer transfer;

        UploadTask(AzureTransfer owner, File filenameToUpload, ImageTransferListener imageTransferListener) {
            super();
            transfer = owner;
            file = filenameToUpload;
            listener = imageTransferListener;
        }

        @Override
        public void doWork() throws IOException {
            // The file length is read once and serves both as the upload size and as the progress
            // total.
            long fileLength = file.length();
            FileInputStream fileStream = new ProgressFileInputStream(this, file, fileLength);
            // The length is passed alongside the stream that reports progress while it is read. The
            // SDK marks the stream so that it can send it again, which a FileInputStream cannot do.
            transfer.azureStorage.upload(new BufferedInputStream(fileStream), fileLength, true);
            fileStream.close();
        }

        /**
         * Counts bytes as the SDK reads the file and passes running totals to the listener.
         */
        class ProgressFileInputStream extends FileInputStream {
            private long bytesSinceReport;
            private long bytesRead;
            final long length;
            final UploadTask upload;

            ProgressFileInputStream(UploadTask task, File file, long filesize) throws FileNotFoundException {
                super(file);
                upload = task;
                length = filesize;
            }

            // Reports progress after more than 4096 bytes and at end of stream
            @Override
            public int read() throws IOException {
                int bt = super.read();
                // A single-byte read counts as 1, and end of stream is passed on as -1.
                count(bt >= 0 ? 1 : -1);
                return bt;
            }

            // The SDK reads in blocks, so block reads are counted too
            @Override
            public int read(byte[] b) throws IOException {
                return read(b, 0, b.length);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                count(n);
                return n;
            }

            /**
             * With 4096-byte reads the first read leaves 4096, which is not above the threshold,
             * so nothing is reported; the second reaches 8192 and reports 8192 of the total. A
             * read of 0 changes nothing, and without a listener nothing is tracked at all.
             */
            private void count(int n) {
                if (upload.listener != null) {
                    if (n > 0) {
                        // Only real bytes are counted. End of stream (-1) forces a final report.
                        this.bytesSinceReport += n;
                        this.bytesRead += n;
                    }
                    if (bytesSinceReport > 4096 || n == -1) {
                        // Reports the running total of bytes read so far.
                        upload.listener.onProgress(bytesRead, length, upload.transfer.job);
                        bytesSinceReport = 0;
                    }
                }
            }
        }
    }

    /**
     * Lets uploadFile() run on the executor; as an inner class it calls the enclosing transfer.
     */
    public class UploadCallable implements Callable<Boolean> {
        private final File file;
        private final ImageTransferListener listener;

        public UploadCallable(File file, ImageTransferListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public Boolean call() {
            return AzureTransfer.this.uploadFile(this.listener, this.file);
        }
    }
}
