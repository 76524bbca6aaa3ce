/*
 * Tests the Azure Blob adapter against an Azurite process started on a free loopback port for each
 * test. The test side creates the "collect" container with the account's shared key. It uses that
 * same client to hand out SAS tokens and to read uploaded blobs back for comparison. Every config
 * points api_base_url at the Azurite endpoint and uploads under /photos. Uploads run either
 * through the scan-and-pick UI flow or by calling a transfer directly. The refresh test adds a
 * small HTTP token service that the app server is told about through its definitions.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.sun.net.httpserver.HttpServer;
import com.velsavan.appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 3, Azure Blob (Azurite on loopback, reached through api_base_url): upload, the remote copy by its
 * Content-MD5 and its thumbnail, cancel, and a new SAS token through refresh_token_api with one retry.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAzureUploadTest {
    /**
     * Gives each test a fresh Azurite data folder, so blobs from one test never appear in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;
    private Process azurite;
    /**
     * Path-style endpoint (host:port/account), the form under which blob URLs are checked in the
     * upload test.
     */
    private String endpoint;
    /**
     * Authenticated with the shared key, so it can both sign SAS tokens and read blobs whatever
     * the app's token is.
     */
    private BlobContainerClient container;

    @Before
    public void startServers() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        int port = CloudServers.freePort();
        // Azurite keeps its data in a folder inside the rule's temporary folder, which is removed
        // after the test.
        azurite = CloudServers.azurite(folder.newFolder("azurite"), port);
        endpoint = "http://127.0.0.1:" + port + "/" + CloudServers.AZURE_ACCOUNT;
        container = new BlobServiceClientBuilder().endpoint(endpoint)
                .credential(new StorageSharedKeyCredential(CloudServers.AZURE_ACCOUNT, CloudServers.AZURE_KEY))
                .buildClient().createBlobContainer("collect");
    }

    @After
    public void stopServers() throws Exception {
        CloudServers.stop(azurite);
        server.stop();
    }

    /** A SAS token of the container that ends at the given time (the account's owner hands these out). */
    private String sas(OffsetDateTime expiry) {
        // The letters r, a, c, w and l grant read, add, create, write and list on the container. A
        // past expiry yields a token the service rejects, which the refresh test relies on.
        return container.generateSas(new BlobServiceSasSignatureValues(expiry, BlobContainerSasPermission.parse("racwl")));
    }

    private JSONObject config(String token) throws Exception {
        // upload_path "/photos" puts blobs under the "photos/" prefix, which is why the assertions
        // build names as "photos/" plus the file name.
        JSONObject details = new JSONObject().put("api_base_url", endpoint).put("account_name", CloudServers.AZURE_ACCOUNT)
                .put("container_name", "collect").put("access_token", token).put("upload_path", "/photos")
                .put("shared_link_access", "Public");
        return new JSONObject().put("capture", "gallery").put("adapter_type", "azure").put("adapter_details", details);
    }

    /**
     * Reads the whole blob into memory for byte comparison. Asking for a blob that does not exist
     * makes the SDK call fail rather than return empty bytes.
     */
    private byte[] blob(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        container.getBlobClient(name).downloadStream(out);
        return out.toByteArray();
    }

    @Test
    public void aPickedPhotoIsUploadedToAzureAndSentWithTheScan() throws Exception {
        // A token valid for one more hour, so this test never needs a refresh.
        CloudFlow.definePhotoService(server, config(sas(OffsetDateTime.now().plusHours(1))));
        File photo = CloudFlow.photo("azure.png", 0xEF6C00);

        Dialog result = CloudFlow.scanAndPickPhoto("Z-1", photo);
        CollectFileView question = CloudFlow.question(result);
        // The answer JSON gains a "link" key once the upload has finished, so this waits for the
        // upload itself.
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));

        result.findViewById(R.id.submitQues).performClick();
        // Waits until the app server has recorded the first scan and it holds the photo question's
        // answer, keyed "91".
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject answer = new JSONObject(server.scans().get(0).answers.get("91"));
        // The blob name is the upload path without its leading slash plus the filename the app
        // reported.
        String name = "photos/" + answer.getString("filename");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), blob(name));
        // The link is decoded before comparing, and it must equal the bare blob URL with no token
        // query attached.
        assertEquals(endpoint + "/collect/" + name, URLDecoder.decode(answer.getString("link"), "UTF-8"));
        assertEquals("azure", answer.getString("__crc_file_transfer_type__"));
    }

    @Test
    public void theRemoteCopyIsFoundByItsMd5AndDownloadedForTheThumbnail() throws Exception {
        JSONObject config = config(sas(OffsetDateTime.now().plusHours(1)));
        byte[] data = CloudFlow.bytes(200_000, 1);
        CollectFileInfo job = CloudFlow.job("z1", data, "image/jpeg");
        // A null listener runs the transfer without progress or status callbacks.
        assertTrue(CloudServers.transfer(BaseTransfer.create(context, config, job), null));
        assertArrayEquals(data, blob("photos/z1.jpg"));

        // An unchanged ETag after sending the same bytes again shows the blob was matched and not
        // rewritten.
        String etag = container.getBlobClient("photos/z1.jpg").getProperties().getETag();
        assertTrue(CloudServers.transfer(BaseTransfer.create(context, config, CloudFlow.job("z1", data, "image/jpeg")), null));
        assertEquals(etag, container.getBlobClient("photos/z1.jpg").getProperties().getETag());
        // Seed 2 gives different bytes of the same size, so the existing copy no longer matches
        // and the blob is overwritten.
        byte[] changed = CloudFlow.bytes(200_000, 2);
        assertTrue(CloudServers.transfer(BaseTransfer.create(context, config, CloudFlow.job("z1", changed, "image/jpeg")), null));
        assertArrayEquals(changed, blob("photos/z1.jpg"));

        // Deleting the local copy forces the thumbnail path to fetch the file from Azure. The test
        // expects the changed bytes, so the fetch must return the current remote content.
        assertTrue(OfflineDbQuery.getCrcFileByName(context, "z1").delete());
        CloudFlow.shown(context, config, job);
        assertArrayEquals(changed, Files.readAllBytes(OfflineDbQuery.getCrcFile(context, job).toPath()));
    }

    @Test
    public void cancellingAnUploadLeavesTheAnswerPending() throws Exception {
        CloudFlow.Listener cancelling = new CloudFlow.Listener();
        CollectFileInfo job = CloudFlow.job("z2", CloudFlow.bytes(2_000_000, 3), "image/jpeg");
        // Storing the transfer in the listener lets the listener cancel that transfer while it is
        // running.
        cancelling.cancels = BaseTransfer.create(context, config(sas(OffsetDateTime.now().plusHours(1))), job);
        assertFalse(CloudServers.transfer(cancelling.cancels, cancelling));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelling.lastStatus());
        // A cancelled upload must not leave a link on the job, so the answer stays unsent.
        assertNull(job.getLink());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        AppFlow.signIn("demo@example.com", "Demo123!");
        // The account's token service: its refresh token gives a new SAS token, anything else is refused.
        AtomicInteger refreshes = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port.
        HttpServer tokens = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokens.createContext("/token", exchange -> {
            refreshes.incrementAndGet();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = form.contains("refresh_token=R-good")
                    ? ("{\"access_token\":\"" + sas(OffsetDateTime.now().plusHours(1)) + "\"}").getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            // A length of -1 means no response body, so a refused refresh gets a bare 400. Only
            // the form carrying refresh_token=R-good receives a 200 with a fresh one-hour SAS
            // token.
            exchange.sendResponseHeaders(reply.length > 0 ? 200 : 400, reply.length > 0 ? reply.length : -1);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        tokens.start();
        String tokenUrl = "http://127.0.0.1:" + tokens.getAddress().getPort() + "/token";
        // Defines two external accounts on the app server that share this token URL: azure-ok
        // holds the accepted refresh token, and azure-gone holds one the service refuses.
        server.define("cloud.azure-ok.token_url=" + tokenUrl + "\ncloud.azure-ok.refresh_token=R-good\n"
                + "cloud.azure-gone.token_url=" + tokenUrl + "\ncloud.azure-gone.refresh_token=R-revoked");
        try {
            // Expired one hour ago, so the first request with it is rejected and the app has to
            // refresh.
            String expired = sas(OffsetDateTime.now().minusHours(1));
            JSONObject config = CloudFlow.refreshing(config(expired), server, "azure-ok");
            assertTrue(CloudServers.transfer(BaseTransfer.create(context, config, CloudFlow.job("z3", new byte[] {7}, "image/jpeg")), null));
            assertArrayEquals(new byte[] {7}, blob("photos/z3.jpg"));
            // Exactly one token request for this job means one refresh followed by a successful
            // retry.
            assertEquals(1, refreshes.get());

            String expired2 = sas(OffsetDateTime.now().minusHours(2));
            JSONObject gone = CloudFlow.refreshing(config(expired2), server, "azure-gone");
            // With the refresh refused, the transfer reports failure and no blob is created.
            assertFalse(CloudServers.transfer(BaseTransfer.create(context, gone, CloudFlow.job("z4", new byte[] {8}, "image/jpeg")), null));
            assertFalse(container.getBlobClient("photos/z4.jpg").exists());
        } finally {
            // stop(0) closes the token service without waiting for exchanges in progress.
            tokens.stop(0);
        }
    }
}
