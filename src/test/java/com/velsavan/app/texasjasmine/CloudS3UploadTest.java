/*
 * Runs the S3 adapter against S3Proxy started as a separate process on a free loopback port, with
 * its bucket "collect" as a folder under a temporary root, so stored objects are read from disk.
 * The adapter reaches it through api_base_url, and object links use the path style
 * host/bucket/key. Each test checks one of: a full scan with a public link, finding the remote
 * copy by its ETag and fetching it for the thumbnail, or a wrong secret or cancel leaving the
 * answer pending. Transfers go through CloudServers.transfer rather than calling transfer on the
 * task directly.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3, S3 (S3Proxy on loopback, reached through api_base_url): upload, the remote copy by its ETag and its thumbnail, cancel. */
@RunWith(RobolectricTestRunner.class)
public class CloudS3UploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;
    /**
     * A separate process, so stopServers must end it through CloudServers.stop.
     */
    private Process s3;
    private File bucket;
    private int port;

    @Before
    public void startServers() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        File root = folder.newFolder("s3");
        bucket = new File(root, "collect");
        // The bucket folder must exist before S3Proxy starts for uploads into "collect" to
        // succeed.
        assertTrue(bucket.mkdir());
        port = CloudServers.freePort();
        s3 = CloudServers.s3(root, port);
    }

    @After
    public void stopServers() throws Exception {
        CloudServers.stop(s3);
        server.stop();
    }

    /**
     * The secret is a parameter so that a test can pass a wrong one; "public" link access lets the
     * link open without credentials.
     */
    private JSONObject config(String secret) throws Exception {
        JSONObject details = new JSONObject().put("api_base_url", "http://127.0.0.1:" + port).put("bucket_name", "collect")
                .put("access_key_id", CloudServers.USER).put("secret_access_key", secret).put("upload_path", "photos")
                .put("shared_link_access", "public");
        return new JSONObject().put("capture", "gallery").put("adapter_type", "s3").put("adapter_details", details);
    }

    @Test
    public void aPickedPhotoIsUploadedToS3AndSentWithTheScan() throws Exception {
        CloudFlow.definePhotoService(server, config(CloudServers.PASSWORD));
        File photo = CloudFlow.photo("s3.png", 0x00838F);

        Dialog result = CloudFlow.scanAndPickPhoto("A-1", photo);
        CollectFileView question = CloudFlow.question(result);
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));

        File[] stored = new File(bucket, "photos").listFiles();
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored[0].toPath()));
        result.findViewById(R.id.submitQues).performClick();
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject answer = new JSONObject(server.scans().get(0).answers.get("91"));
        // Path-style link: host and port, then the bucket, then the key under the upload folder.
        assertEquals("http://127.0.0.1:" + port + "/collect/photos/" + stored[0].getName(), answer.getString("link"));
        // public-read: the link opens without credentials
        try (InputStream shared = new URL(answer.getString("link")).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), shared.readAllBytes());
        }
    }

    @Test
    public void theRemoteCopyIsFoundByItsETagAndDownloadedForTheThumbnail() throws Exception {
        byte[] data = CloudFlow.bytes(200_000, 1);
        CollectFileInfo job = CloudFlow.job("a1", data, "image/jpeg");
        assertTrue(CloudServers.transfer(BaseTransfer.create(context, config(CloudServers.PASSWORD), job), null));
        File remote = new File(bucket, "photos/a1.jpg");
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        // An old modification time that stays only if the next transfer leaves the object alone.
        assertTrue(remote.setLastModified(1_000_000_000L));
        assertTrue(CloudServers.transfer(BaseTransfer.create(context, config(CloudServers.PASSWORD), CloudFlow.job("a1", data, "image/jpeg")), null));
        // Same bytes give the same ETag, so the object is found as already uploaded and not
        // written again.
        assertEquals(1_000_000_000L, remote.lastModified());
        byte[] changed = CloudFlow.bytes(200_000, 2);
        // Same size (200,000 bytes) but other content: unlike the FTP size check, the ETag
        // differs, so the object is replaced.
        assertTrue(CloudServers.transfer(BaseTransfer.create(context, config(CloudServers.PASSWORD), CloudFlow.job("a1", changed, "image/jpeg")), null));
        assertArrayEquals(changed, Files.readAllBytes(remote.toPath()));

        assertTrue(OfflineDbQuery.getCrcFileByName(context, "a1").delete());
        // With the local file deleted, loading the answer downloads the current, changed object.
        CloudFlow.shown(context, config(CloudServers.PASSWORD), job);
        assertArrayEquals(changed, Files.readAllBytes(OfflineDbQuery.getCrcFile(context, job).toPath()));
    }

    @Test
    public void aWrongSecretOrACancelLeavesTheAnswerPending() throws Exception {
        CloudFlow.Listener refused = new CloudFlow.Listener();
        CollectFileInfo job = CloudFlow.job("a2", CloudFlow.bytes(1000, 3), "image/jpeg");
        // The server rejects the request signed with the wrong secret; the transfer returns false,
        // reports PENDING and stores no object.
        assertFalse(CloudServers.transfer(BaseTransfer.create(context, config("wrong"), job), refused));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, refused.lastStatus());
        assertFalse(new File(bucket, "photos/a2.jpg").exists());

        // The gate listens on its own port and is closed at the end of the block.
        try (CloudServers.Gate gate = new CloudServers.Gate(port)) {
            JSONObject config = config(CloudServers.PASSWORD);
            // Points the adapter at the gate's port instead of the S3 port, so its requests go
            // through the gate.
            config.getJSONObject("adapter_details").put("api_base_url", "http://127.0.0.1:" + gate.port);
            CloudFlow.Listener cancelled = new CloudFlow.Listener();
            // 6,000,000 bytes, so the upload is still under way when the cancel happens.
            CollectFileInfo big = CloudFlow.job("a3", CloudFlow.bytes(6_000_000, 4), "image/jpeg");
            assertFalse(gate.cancelWhileHeld(BaseTransfer.create(context, config, big), cancelled));
            assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelled.lastStatus());
            assertNull(big.getLink());
        }
    }
}
