/*
 * Implements the transfer steps over FTP with Apache Commons Net. One FTPClient is shared by all
 * operations: login reuses it only while it is logged in and connected, and it is disconnected by
 * onTransferFailed and cancel. Uploads and downloads switch to passive binary mode and go back to
 * active mode afterwards. A resume counts as done when the remote size string equals the job's
 * size, and verification only records an ftp link.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.json.JSONException;
import org.json.JSONObject;

class FtpTransfer extends BaseTransfer<FtpTransfer.FtpConfig> {
    /**
     * Null until the first login; set back to null by onTransferFailed.
     */
    private FTPClient client = null;
    private boolean loggedIn;

    FtpTransfer(Context context, JSONObject config, CollectFileInfo job) throws JSONException {
        super(context, config, job);
    }

    /**
     * Returns the size as a decimal string, such as "2048", or "-1" when the file is not found as
     * exactly one regular file. It returns null when the lookup throws, and neither "-1" nor null
     * matches a real local size.
     */
    private String getRemoteSize() {
        String name = config.buildFileName(job.getCrcFileId(), "" + job.getMimeType());
        File remoteFile = new File(config.getUploadPath(), name);
        try {
            long size = this.fetchSize(remoteFile.getPath());
            return "" + size;
        } catch (Exception e) {
            Log.e("readr", "FTP get size error.", e);
            return null;
        }
    }

    /**
     * Starts at -1 and stays -1 when login fails or the listing does not name a single regular
     * file.
     */
    private long fetchSize(String pathname) throws IOException {
        long theSize = -1;

        if (this.login()) {
            this.client.enterLocalPassiveMode();
            FTPFile[] remoteFiles = this.client.listFiles(pathname);

            // Only a single matching regular file yields a size
            if (remoteFiles.length == 1 && remoteFiles[0].isFile()) {
                theSize = remoteFiles[0].getSize();
            }
        }

        return theSize;
    }

    private boolean login() {
        // An existing session is reused only when all three hold; otherwise a fresh client is
        // made.
        if (this.loggedIn && this.client != null && this.client.isConnected()) {
            return true;
        }

        // Called with false to drop any stale client before a new one is created.
        this.onTransferFailed(false);
        boolean didLogin = false;

        try {
            this.client = new FTPClient();

            String port = config.getPort();
            // The connect timeout is 10 seconds, in milliseconds.
            this.client.setConnectTimeout(10000);
            if (port == null) {
                this.client.connect(config.getServer());
            } else {
                // A port that is not a number throws NumberFormatException here, which the catch
                // logs, and login then returns false.
                this.client.connect(config.getServer(), Integer.parseInt(port));
            }

            didLogin = this.client.login(config.getUsername(), config.getPassword());
        } catch (Exception e) {
            Log.e("readr", "FTP Login error.", e);
        }

        // loggedIn always mirrors the last login attempt, so a failed login forces a new
        // connection next time.
        this.loggedIn = didLogin;

        return didLogin;
    }

    /**
     * Returns what storeFile reports, and false when login fails or any exception occurs; the
     * exception is logged, not thrown.
     */
    private boolean uploadFile(File localFile, File remoteFile, ImageTransferListener listener) {
        boolean didUpload = false;
        BufferedInputStream bis = null;

        try {
            if (this.login()) {
                // Passive mode and the binary file type are set on every transfer because a reconnect
                // yields a new client. The finally block switches back to active mode.
                client.enterLocalPassiveMode();
                client.setFileType(FTP.BINARY_FILE_TYPE);
                bis = new BufferedInputStream(new FileInputStream(localFile));

                if (listener != null) {
                    CopyStreamAdapter progressListener = new CopyStreamAdapter() {
                        @Override
                        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                            // Progress is in bytes against the local file length, for example
                            // 65536 of 262144.
                            listener.onProgress(totalBytesTransferred, localFile.length(), job);
                        }
                    };

                    client.setCopyStreamListener(progressListener);
                }

                didUpload = this.client.storeFile(remoteFile.getPath(), bis);
            }
        } catch (Exception e) {
            Log.e("readr", "FTP Upload error.", e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch ( IOException ioe ) {}
            }
            // Removes the listener so a later transfer on the same client does not report progress
            // to this job.
            if (listener != null) {
                client.setCopyStreamListener(null);
            }
            if (client != null) {
                client.enterLocalActiveMode();
            }
        }

        return didUpload;
    }

    @Override
    public boolean isFileReady(File localFile) {
        // True only when the job has an MD5, the local file exists, and the file's MD5 equals the
        // job's.
        if (job != null) {
            String hash2 = job.getMd5();
            return hash2 != null && localFile != null && localFile.exists() && hash2.equals(CryptoUtils.md5File(localFile));
        }

        return false;
    }

    @Override
    public boolean downloadThumbnail(File targetFile) {
        if (job != null) {
            File remoteFile = getTargetFile();
            boolean didDownload = false;
            BufferedOutputStream bos = null;

            try {
                // The target file is opened before login, so it is created or emptied even when
                // the login fails.
                bos = new BufferedOutputStream(new FileOutputStream(targetFile));

                if (this.login()) {
                    client.enterLocalPassiveMode();
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    didDownload = this.client.retrieveFile(remoteFile.getPath(), bos);
                }
            } catch (Exception e) {
                Log.e("readr", "FTP downloadThumbnail error.", e);
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ioe) {
                    }
                }
                if (client != null) {
                    client.enterLocalActiveMode();
                }
            }

            return didDownload;
        }

        return false;
    }

    /**
     * Disconnects but keeps the client object; the next login finds it not connected and makes a
     * new client.
     */
    @Override
    public void cancel() {
        super.cancel();

        if (client != null) {
            try {
                client.disconnect();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    @Override
    void onTransferFailed(boolean didFail) {
        if (client != null) {
            try {
                client.disconnect();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            client = null;
            loggedIn = false;
        }
    }

    @Override
    void prepare() {
        job.setUploadPath(config.getUploadPath());
        job.setFileName(config.buildFileName(job.getCrcFileId(), job.getMimeType()));
        job.setMd5(this.readCachedHash());
        job.setTransferType("ftp");
    }

    @Override
    boolean verifyTransfer(boolean didVerify) {
        if (didVerify) {
            File remoteFile = new File(config.getUploadPath(), job.getFileName());
            String port = config.getPort();
            // The link joins the server, ":port" only when a port is set, and the remote path
            // after the ftp scheme.
            job.setLink(String.format(Locale.ENGLISH, "ftp://%s%s/%s", config.getServer(), port == null ? "" : (":" + port), remoteFile.getPath()));
        }

        return didVerify;
    }

    @Override
    boolean transferData(ImageTransferListener listener) {
        File localFile = OfflineDbQuery.getCrcFileByName(context, job.getCrcFileId());
        File remoteFile = this.getTargetFile();
        return this.uploadFile(localFile, remoteFile, listener);
    }

    @Override
    boolean tryResume() {
        // Compares the job's size string with the remote size string; without a local size,
        // resuming is refused.
        String localSize = job.getSize();

        if (localSize == null) {
            return false;
        }

        return localSize.equals(this.getRemoteSize());
    }

    @Override
    FtpConfig parseConfig(JSONObject config) throws JSONException {
        return new FtpConfig(config);
    }

    /**
     * Reads the ftp_ keys from the adapter details. A null port makes login connect on the
     * client's default port.
     */
    class FtpConfig extends AdapterSettings {
        FtpConfig(JSONObject adapterDetails) throws JSONException {
            super(adapterDetails);
        }

        String getPassword() {
            return AdapterSettings.optString(this.adapterDetails, "ftp_password");
        }

        String getPort() {
            return AdapterSettings.optString(this.adapterDetails, "ftp_port");
        }

        String getServer() {
            return AdapterSettings.optString(this.adapterDetails, "ftp_server");
        }

        String getUsername() {
            return AdapterSettings.optString(this.adapterDetails, "ftp_username");
        }
    }
}
