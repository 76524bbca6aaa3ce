/*
 * Runs the FTP adapter against an Apache FtpServer on loopback whose root is a temporary folder,
 * so the tests read uploaded files straight from disk. Each test starts a new app server and an
 * FTP server on a free port with an existing "photos" folder; the config is rebuilt per call so
 * that a test can pass a wrong password. The checks cover a full scan with a picked photo,
 * skipping a remote copy of the same size, fetching the file back for the thumbnail, and a refused
 * login or a cancel leaving the answer pending.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3, FTP (Apache FtpServer on loopback): upload, the remote copy by its size and its thumbnail, cancel. */
@RunWith(RobolectricTestRunner.class)
public class CloudFtpUploadTest {
    /**
     * A new temporary folder for each test serves as the FTP root and is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;
    private FtpServer ftp;
    private File photos;
    private int port;

    @Before
    public void startServers() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        File root = folder.newFolder("ftp");
        photos = new File(root, "photos");
        // The upload folder is created here, before any test runs, and the assert fails the setup
        // if it cannot be made.
        assertTrue(photos.mkdir());
        port = CloudServers.freePort();
        ftp = CloudServers.ftp(root, port);
    }

    @After
    public void stopServers() {
        // Stops FTP and then the app server, the reverse of the start order.
        ftp.stop();
        server.stop();
    }

    /**
     * The port goes into the config as a string, the upload path is relative to the FTP root, and
     * every stored name starts with the "site_" prefix.
     */
    private JSONObject config(String password) throws Exception {
        JSONObject details = new JSONObject().put("ftp_server", "127.0.0.1").put("ftp_port", "" + port)
                .put("ftp_username", CloudServers.USER).put("ftp_password", password)
                .put("upload_path", "photos").put("file_name_prefix", "site_");
        return new JSONObject().put("capture", "gallery").put("adapter_type", "ftp").put("adapter_details", details);
    }

    @Test
    public void aPickedPhotoIsUploadedByFtpAndSentWithTheScan() throws Exception {
        CloudFlow.definePhotoService(server, config(CloudServers.PASSWORD));
        File photo = CloudFlow.photo("ftp.png", 0xC62828);

        Dialog result = CloudFlow.scanAndPickPhoto("F-1", photo);
        CollectFileView question = CloudFlow.question(result);
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));

        File[] stored = photos.listFiles();
        assertEquals(1, stored.length);
        // Made by the question flow, the remote name begins with the prefix and ends in the
        // photo's .png extension, with digits in between that vary between runs, so only the
        // pattern is checked.
        assertTrue(stored[0].getName().matches("site_s9q91u1d\\d+t\\d+\\.png"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored[0].toPath()));
        String status = ((TextView) question.findViewById(R.id.crcFileViewStatusText)).getText().toString();
        // The question's status line ends with the uploaded file's name after " - ".
        assertTrue(status, status.endsWith(" - " + stored[0].getName()));
        result.findViewById(R.id.submitQues).performClick();
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject answer = new JSONObject(server.scans().get(0).answers.get("91"));
        // The link is built from host, port, upload folder and stored name.
        assertEquals("ftp://127.0.0.1:" + port + "/photos/" + stored[0].getName(), answer.getString("link"));
        assertEquals(CryptoUtils.md5File(photo), answer.getString("md5"));
        // The sent answer carries the link and md5 but not the internal transfer-status key.
        assertFalse(answer.has("__crc_file_transfer_status__"));
    }

    @Test
    public void aRemoteCopyOfTheSameSizeIsKeptAndItIsDownloadedForTheThumbnail() throws Exception {
        byte[] data = CloudFlow.bytes(40_000, 1);
        CollectFileInfo job = CloudFlow.job("f1", data, "image/jpeg");
        assertTrue(BaseTransfer.create(context, config(CloudServers.PASSWORD), job).transfer(null));
        // A job made outside a question is stored as prefix plus job id plus the extension for
        // image/jpeg.
        File remote = new File(photos, "site_f1.jpg");
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        // A copy of the same size counts as uploaded; one of another size is replaced.
        byte[] marked = CloudFlow.bytes(40_000, 2);
        // Same length as the upload (40,000 bytes) but different content: the FTP check compares
        // sizes only, so the next transfer leaves it in place.
        Files.write(remote.toPath(), marked);
        assertTrue(BaseTransfer.create(context, config(CloudServers.PASSWORD), CloudFlow.job("f1", data, "image/jpeg")).transfer(null));
        assertArrayEquals(marked, Files.readAllBytes(remote.toPath()));
        // A 10-byte file differs in size, so the next transfer overwrites it with the job's data.
        Files.write(remote.toPath(), new byte[10]);
        assertTrue(BaseTransfer.create(context, config(CloudServers.PASSWORD), CloudFlow.job("f1", data, "image/jpeg")).transfer(null));
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        // A verified answer whose local file is gone gets it back from the server.
        assertTrue(OfflineDbQuery.getCrcFileByName(context, "f1").delete());
        // The local file was deleted after a verified upload, so loading the answer downloads it
        // from the FTP server into the local file path.
        CloudFlow.shown(context, config(CloudServers.PASSWORD), job);
        assertArrayEquals(data, Files.readAllBytes(OfflineDbQuery.getCrcFile(context, job).toPath()));
    }

    @Test
    public void aRefusedLoginOrACancelLeavesTheAnswerPending() throws Exception {
        CloudFlow.Listener refused = new CloudFlow.Listener();
        CollectFileInfo job = CloudFlow.job("f2", CloudFlow.bytes(1000, 3), "image/jpeg");
        // A wrong password makes the login fail; the transfer returns false and reports PENDING
        // rather than a failure.
        assertFalse(BaseTransfer.create(context, config("wrong"), job).transfer(refused));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, refused.lastStatus());
        assertNull(job.getLink());

        CloudFlow.Listener cancelling = new CloudFlow.Listener();
        // 3,000,000 bytes gives several progress reports, so the listener can cancel partway
        // through.
        CollectFileInfo big = CloudFlow.job("f3", CloudFlow.bytes(3_000_000, 4), "image/jpeg");
        cancelling.cancels = BaseTransfer.create(context, config(CloudServers.PASSWORD), big);
        assertFalse(cancelling.cancels.transfer(cancelling));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelling.lastStatus());
        assertNull(big.getLink());
    }
}
