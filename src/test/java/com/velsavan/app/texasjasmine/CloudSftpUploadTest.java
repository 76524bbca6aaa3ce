/*
 * Tests the SFTP adapter of the file question end to end against an SSH server on loopback, whose
 * root folder holds the photos directory that uploads land in. Each test starts a fresh app
 * process and app server before the SFTP server, so the port that config writes into the adapter
 * details is known. Uploads go through BaseTransfer.create with that config, and the checks read
 * the stored files straight from the server's folder.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.velsavan.appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3, SFTP (Apache MINA SSHD on loopback): upload, the remote copy by its md5sum and its thumbnail, cancel. */
@RunWith(RobolectricTestRunner.class)
public class CloudSftpUploadTest {
    /**
     * Holds the SFTP root for each test, and JUnit deletes it afterwards, so every test starts
     * with an empty photos folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;
    private SshServer sftp;
    /**
     * Server-side folder that matches upload_path "photos": the SFTP root is its parent, so a
     * relative remote path lands here.
     */
    private File photos;

    @Before
    public void startServers() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        File root = folder.newFolder("sftp");
        photos = new File(root, "photos");
        assertTrue(photos.mkdir());
        // Passing true lets any public key of USER sign in, which the private-key test relies on;
        // a password must still equal PASSWORD.
        sftp = CloudServers.sftp(root, true);
    }

    @After
    public void stopServers() throws Exception {
        // Stops the SSH server at once rather than waiting for its sessions to end.
        sftp.stop(true);
        server.stop();
    }

    /**
     * Reads the port the SSH server bound in startServers, so it must only be called after setup;
     * the password is a parameter so that a test can send a wrong one.
     */
    private JSONObject config(String password) throws Exception {
        JSONObject details = new JSONObject().put("sftp_server", "127.0.0.1").put("sftp_port", "" + sftp.getPort())
                .put("sftp_username", CloudServers.USER).put("sftp_password", password).put("upload_path", "photos")
                .put("shared_link_access", "public").put("share_protocol", "sftp");
        return new JSONObject().put("capture", "gallery").put("adapter_type", "sftp").put("adapter_details", details);
    }

    @Test
    public void aPickedPhotoIsUploadedBySftpAndSentWithTheScan() throws Exception {
        CloudFlow.definePhotoService(server, config(CloudServers.PASSWORD));
        File photo = CloudFlow.photo("sftp.png", 0x6A1B9A);

        Dialog result = CloudFlow.scanAndPickPhoto("S-1", photo);
        CollectFileView question = CloudFlow.question(result);
        // The answer gains a link only after the upload has finished, so the photos folder is
        // complete once this wait returns.
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));

        File[] stored = photos.listFiles();
        // One upload makes exactly one remote file, and the link check below reuses its name.
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored[0].toPath()));
        result.findViewById(R.id.submitQues).performClick();
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject answer = new JSONObject(server.scans().get(0).answers.get("91"));
        assertEquals("sftp://127.0.0.1:" + sftp.getPort() + "/photos/" + stored[0].getName(), answer.getString("link"));
        assertEquals("sftp", answer.getString("__crc_file_transfer_type__"));
    }

    @Test
    public void theRemoteCopyIsFoundByItsMd5SumAndDownloadedForTheThumbnail() throws Exception {
        byte[] data = CloudFlow.bytes(100_000, 1);
        List<long[]> progress = new ArrayList<>();
        CloudFlow.Listener listener = new CloudFlow.Listener() {
            @Override
            public void onProgress(long transferred, long total, CollectFileInfo info) {
                progress.add(new long[] {transferred, total});
            }
        };
        CollectFileInfo job = CloudFlow.job("s1", data, "image/jpeg");
        // The job named s1 with mime type image/jpeg is stored remotely as s1.jpg.
        assertTrue(BaseTransfer.create(context, config(CloudServers.PASSWORD), job).transfer(listener));
        File remote = new File(photos, "s1.jpg");
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));
        // The progress runs up to the file's length, never below zero.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(data.length, last[0]);
        assertEquals(data.length, last[1]);

        // The same content is not sent again; changed content is.
        assertTrue(remote.setLastModified(1_000_000_000L));
        // A null listener must be accepted. With identical bytes, the remote copy is found by its
        // md5sum and is not written again, so the backdated modification time stays unchanged.
        assertTrue(BaseTransfer.create(context, config(CloudServers.PASSWORD), CloudFlow.job("s1", data, "image/jpeg")).transfer(null));
        assertEquals(1_000_000_000L, remote.lastModified());
        byte[] changed = CloudFlow.bytes(100_000, 2);
        // Changed content under the same name s1 is written over the remote file.
        assertTrue(BaseTransfer.create(context, config(CloudServers.PASSWORD), CloudFlow.job("s1", changed, "image/jpeg")).transfer(null));
        assertArrayEquals(changed, Files.readAllBytes(remote.toPath()));

        // Deleting the local copy makes shown fetch the file from the server, so the thumbnail's
        // source must equal the changed bytes last uploaded, not the job's original data.
        assertTrue(OfflineDbQuery.getCrcFileByName(context, "s1").delete());
        CloudFlow.shown(context, config(CloudServers.PASSWORD), job);
        assertArrayEquals(changed, Files.readAllBytes(OfflineDbQuery.getCrcFile(context, job).toPath()));
    }

    @Test
    public void aPrivateKeySignsInWhereThePasswordIsRefused() throws Exception {
        // The key is written as a PEM protected by the passphrase, so the adapter must use
        // sftp_key_phrase to read it.
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        key.writePrivateKey(pem, "phrase".getBytes());
        JSONObject config = config("wrong");
        config.getJSONObject("adapter_details").remove("sftp_password");
        // The wrong password is removed, so only the key can sign in.
        config.getJSONObject("adapter_details").put("sftp_key", pem.toString()).put("sftp_key_phrase", "phrase");

        assertTrue(BaseTransfer.create(context, config, CloudFlow.job("s2", new byte[] {1, 2, 3}, "image/jpeg")).transfer(null));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(photos, "s2.jpg").toPath()));
        CloudFlow.Listener refused = new CloudFlow.Listener();
        // Same wrong password with no key: the server refuses, the transfer returns false, the
        // last status is PENDING and no file is written.
        assertFalse(BaseTransfer.create(context, config("wrong"), CloudFlow.job("s3", new byte[] {4}, "image/jpeg")).transfer(refused));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, refused.lastStatus());
        assertFalse(new File(photos, "s3.jpg").exists());
    }

    @Test
    public void cancellingAnUploadLeavesTheAnswerPending() throws Exception {
        CloudFlow.Listener cancelling = new CloudFlow.Listener();
        CollectFileInfo job = CloudFlow.job("s4", CloudFlow.bytes(3_000_000, 4), "image/jpeg");
        // The listener holds the transfer's own task in cancels; the transfer must return false,
        // leave PENDING as the last status and give the job no link.
        cancelling.cancels = BaseTransfer.create(context, config(CloudServers.PASSWORD), job);
        assertFalse(cancelling.cancels.transfer(cancelling));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelling.lastStatus());
        assertNull(job.getLink());
    }
}
