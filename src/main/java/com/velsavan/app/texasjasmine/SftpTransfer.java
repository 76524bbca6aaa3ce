/*
 * Moves scan files over SFTP with JSch, taking server, credentials, port and paths from the
 * service's adapter details. The constructor connects at once and each remote operation calls
 * ensureConnected first; uploads and downloads call disconnectAll in finally, so the following
 * operation reconnects. prepare fills the job's path, file name and cached MD5; tryResume compares
 * that MD5 with one computed on the server by md5sum; verifyTransfer adds a public link after a
 * successful upload when sharing is public.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SftpTransfer extends BaseTransfer<SftpTransfer.SftpSettings> {
    private JSch jsch;
    /**
     * After connect2 succeeds, channel and sftpChannel refer to the same SFTP channel object.
     */
    private Channel channel = null;
    private ChannelSftp sftpChannel = null;
    /**
     * Opened only by remoteMd5 to run the md5sum command.
     */
    private ChannelExec execChannel = null;
    private Session session = null;

    /**
     * A failed connection during construction is only logged, not thrown.
     */
    SftpTransfer(Context context, JSONObject service, CollectFileInfo sourceFile) throws JSONException {
        super(context, service, sourceFile);
        session = connect2();
    }

    /**
     * Runs md5sum on the server for the uploaded file and keeps the first space-separated field,
     * the hash. Any failure is logged and yields null, which makes tryResume false.
     */
    private String remoteMd5() {
        try {
            ensureConnected();
            execChannel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            execChannel.setOutputStream(baos);
            String uploadDir = config.getUploadPath();
            // single-quote the remote path so the shell does not interpret it
            String remotePath = new File(uploadDir, job.getFileName()).getPath().replace("'", "'\\''");
            String cmd = "md5sum '" + remotePath + "'| cut -d ' ' -f 1";
            execChannel.setCommand(cmd);
            execChannel.connect();
            while (!execChannel.isClosed());
            // md5sum ends its output with a newline
            return baos.toString().trim();
        } catch (Exception e) {
            Log.e("readr", e.getMessage());
            return null;
        }
    }

    /**
     * Closes the SFTP channel (disconnect, then exit), the generic channel, the session and the
     * exec channel, each only if it was set; the fields keep their objects, so ensureConnected
     * sees them disconnected and reconnects.
     */
    private void disconnectAll() {
        if (sftpChannel != null) {
            sftpChannel.disconnect();
            sftpChannel.exit();
        }
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        if (execChannel != null) {
            execChannel.disconnect();
        }
    }

    /**
     * Null or empty text gives 22; text that is not a number throws NumberFormatException, which
     * connect2 catches and logs.
     */
    private int parsePort(String portStr) {
        int port = 22; // the SSH default
        if (portStr != null && !portStr.isEmpty()) {
            port = Integer.parseInt(portStr);
        }
        return port;
    }

    /**
     * Uses password login when the key is blank, setting the password only when it is non-empty;
     * otherwise loads the key as identity "id_rsa" with its optional passphrase. Any exception is
     * logged and the session is returned as it stands, possibly unconnected or null.
     */
    private Session connect2() {
        jsch = new JSch();
        try {
            String keyContent = this.config.getKey();
            if (keyContent == null || keyContent.trim().equals("")) {
                String password = this.config.getPassword();
                session = jsch.getSession(this.config.getUsername(), this.config.getServer(), parsePort(this.config.getPort()));
                if (password != null && !password.equals("")) {
                    session.setPassword(password);
                }
            } else {
                String pp = this.config.getKeyPassphrase();
                byte[] passphrase = pp == null ? null : pp.getBytes();
                jsch.addIdentity("id_rsa", keyContent.getBytes(), null, passphrase);
                session = jsch.getSession(this.config.getUsername(), this.config.getServer(), parsePort(this.config.getPort()));
            }
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            channel =session.openChannel("sftp");
            channel.connect();
            sftpChannel = (ChannelSftp) channel;
        } catch (Exception ex) {
            Log.e("readr", "SFTP JSCH Initialization error", ex);
        }
        return session;
    }

    /**
     * Rebuilds the connection when the session, the channel or the SFTP channel is no longer
     * connected; synchronized so concurrent callers do not reconnect at the same time.
     */
    private synchronized void ensureConnected() {
        if (!session.isConnected() || !channel.isConnected() || !sftpChannel.isConnected()) {
            this.session = connect2();
        }
    }

    /**
     * Copies the job's file from the upload path into dest; returns false when there is no job or
     * on any error, and disconnects afterwards in every case with a job.
     */
    @Override
    public boolean downloadThumbnail(File dest) {
        if (this.job != null) {
            boolean ret = true;
            try {
                ensureConnected();
                sftpChannel.cd(config.getUploadPath());
                InputStream fis = sftpChannel.get(job.getFileName());
                FileOutputStream fos = new FileOutputStream(dest);
                IOUtils.copy(fis, fos);
            } catch (Exception e) {
                ret = false;
                Log.e("readr", "Download error" + e.toString());
            } finally {
                disconnectAll();
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Besides the base cancel, disconnects the SFTP channel; a failure while doing so is only
     * logged.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (sftpChannel != null) {
            try {
                sftpChannel.disconnect();
            } catch (Exception e) {
                Log.e("readr", "Trouble in SFTP cancel", e);
            }
        }
    }

    /**
     * The file name is built from the CRC file id and MIME type, and the cached hash set here is
     * what tryResume later compares with the server's.
     */
    @Override
    void prepare() {
        job.setUploadPath(config.getUploadPath());
        job.setFileName(this.config.buildFileName(job.getCrcFileId(), job.getMimeType()));
        job.setMd5(readCachedHash());
        job.setTransferType("sftp");
    }

    @Override
    boolean verifyTransfer(boolean result) {
        if (result && config.getSharedLinkAccess() != null && "public".equalsIgnoreCase(config.getSharedLinkAccess())) {
            File f = new File(config.getUploadPath(), job.getFileName());
            String port = config.getPort();
            job.setLink(String.format(Locale.ENGLISH, config.getShareProtocol() + "://%s%s/%s", config.getServer(), port == null ? "" : (":" + port), f.getPath()));
        }
        return result;
    }

    /**
     * Uploads the job's CRC file into the upload path under the job's file name, reporting
     * progress only when a listener is given. Any exception returns false, and the connection is
     * closed either way.
     */
    @Override
    boolean transferData(final ImageTransferListener listener) {
        File src = OfflineDbQuery.getCrcFileByName(context, job.getCrcFileId());
        boolean ret = true;
        try {
            ensureConnected();
            sftpChannel.cd(config.getUploadPath());
            final long srcLength = src.length();
            SftpProgressMonitor monitor = listener == null ? null : new SftpProgressMonitor() {
                long max;
                long transferred;
                @Override
                public void init(int op, String src, String dest, long max) {
                    // a stream upload reports an unknown size (-1), so the file length is used
                    this.max = max < 0 ? srcLength : max;
                }

                @Override
                public boolean count(long count) {
                    // Sums the chunk sizes JSch reports and passes the running total and maximum
                    // to the listener; returning true lets the transfer continue.
                    transferred += count;
                    listener.onProgress(transferred, max, job);
                    return true;
                }

                @Override
                public void end() {

                }
            };
            FileInputStream fis = new FileInputStream(src);
            sftpChannel.put(fis, job.getFileName(), monitor);
        } catch (Exception e) {
            ret = false;
            Log.e("readr", "Trouble in SFTP upload", e);
        } finally {
            disconnectAll();
        }
        return ret;
    }

    /**
     * Resumes only when a cached hash exists and equals the server's; a failed remote hash is null
     * and so gives false.
     */
    @Override
    boolean tryResume() {
        String cachedHash = job.getMd5();
        return cachedHash != null && cachedHash.equals(remoteMd5());
    }

    @Override
    SftpSettings parseConfig(JSONObject service) throws JSONException {
        return new SftpSettings(service);
    }

    /**
     * Reads SFTP fields from adapterDetails by key; each getter returns whatever optString gives
     * for a missing key, except getShareProtocol, which turns null into "https".
     */
    static class SftpSettings extends AdapterSettings {
        SftpSettings(JSONObject service) throws JSONException {
            super(service);
        }

        String getKeyPassphrase() {
            return optString(adapterDetails, "sftp_key_phrase");
        }

        String getPassword() {
            return optString(adapterDetails, "sftp_password");
        }

        String getPort() {
            return optString(adapterDetails, "sftp_port");
        }

        String getKey() {
            return optString(adapterDetails, "sftp_key");
        }

        String getServer() {
            return optString(adapterDetails, "sftp_server");
        }

        String getShareProtocol() {
            String p = optString(adapterDetails, "share_protocol");
            return p == null ? "https" : p;
        }

        String getSharedLinkAccess() {
            return optString(adapterDetails, "shared_link_access");
        }

        String getUsername() {
            return optString(adapterDetails, "sftp_username");
        }
    }
}
