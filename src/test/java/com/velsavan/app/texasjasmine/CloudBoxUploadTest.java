/*
 * Tests the Box adapter against an in-process cloud server. That server stores files per service,
 * issues and expires tokens, and logs each request as "METHOD path status". cloud.grant("office")
 * issues an access token that the adapter config carries. One test drives the whole scan-and-pick
 * UI and checks what the app server receives. The other tests create a transfer from a config and
 * job and call transfer directly. Each test works on fresh servers and a fresh app process.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.velsavan.appserver.AppServer;
import com.velsavan.cloudserver.CloudServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3, Box: upload with a shared link and new versions, the remote copy and its thumbnail, cancel, and the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class CloudBoxUploadTest {
    private AppServer server;
    private CloudServer cloud;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        cloud = CloudServer.start();
    }

    @After
    public void stopServers() {
        cloud.stop();
        server.stop();
    }

    @Test
    public void aPickedPhotoIsUploadedToBoxWithAnOpenSharedLinkAndSentWithTheScan() throws Exception {
        // Registers the photo service on the app server with a Box config holding a valid token
        // for the "office" account.
        CloudFlow.definePhotoService(server, CloudFlow.config("box", cloud, cloud.grant("office")));
        File photo = CloudFlow.photo("box.png", 0x2E7D32);

        Dialog result = CloudFlow.scanAndPickPhoto("B-1", photo);
        CollectFileView question = CloudFlow.question(result);
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));

        List<CloudServer.Item> stored = cloud.files("box");
        assertEquals(1, stored.size());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), cloud.content(stored.get(0)));
        // "0" is the Box root folder, and "open" link access lets the file be read without signing
        // in.
        assertEquals("0", stored.get(0).folder);
        assertEquals("open", stored.get(0).linkAccess);
        result.findViewById(R.id.submitQues).performClick();
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject answer = new JSONObject(server.scans().get(0).answers.get("91"));
        // The submitted answer carries the Box file id and the exact stored name.
        assertEquals(stored.get(0).id, answer.getString("storage_file_id"));
        assertEquals(stored.get(0).name, answer.getString("filename"));
        // Opening the link with no credentials and getting the photo back shows that the shared
        // link really is public.
        try (InputStream shared = new URL(answer.getString("link")).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), shared.readAllBytes());
        }
    }

    @Test
    public void theRemoteCopyIsFoundByItsSha1AndAChangedFileBecomesANewVersion() throws Exception {
        JSONObject config = CloudFlow.config("box", cloud, cloud.grant("office"));
        assertTrue(BaseTransfer.create(context, config, CloudFlow.job("b1", CloudFlow.bytes(300_000, 1), "image/jpeg")).transfer(null));
        // Remembers the request count so the next check looks only at requests made after the
        // first upload.
        int requests = cloud.requests().size();

        CollectFileInfo again = CloudFlow.job("b1", CloudFlow.bytes(300_000, 1), "image/jpeg");
        assertTrue(BaseTransfer.create(context, config, again).transfer(null));
        // No logged request after that point mentions "upload", so the identical bytes were
        // matched on Box and not sent again.
        assertFalse(cloud.requests().subList(requests, cloud.requests().size()).toString().contains("upload"));
        // The matched remote file's id is still written onto the new job.
        assertEquals(cloud.files("box").get(0).id, again.getStorageFileId());

        // Seed 2 gives different bytes, so the SHA-1 no longer matches and the content must be
        // replaced.
        CollectFileInfo changed = CloudFlow.job("b1", CloudFlow.bytes(300_000, 2), "image/jpeg");
        assertTrue(BaseTransfer.create(context, config, changed).transfer(null));
        assertEquals(1, cloud.files("box").size());
        CloudServer.Item item = cloud.files("box").get(0);
        // The same single item moves to version 2 through the file-version endpoint, instead of a
        // second file being created.
        assertEquals(2, item.version);
        assertEquals(item.id, changed.getStorageFileId());
        assertArrayEquals(CloudFlow.bytes(300_000, 2), cloud.content(item));
        assertTrue(cloud.requests().contains("POST /api/2.0/files/" + item.id + "/content 201"));
    }

    @Test
    public void aVerifiedAnswerWithoutItsLocalFileGetsItsThumbnailFromBox() throws Exception {
        JSONObject config = CloudFlow.config("box", cloud, cloud.grant("office"));
        byte[] photo = Files.readAllBytes(CloudFlow.photo("thumb.png", 0x1565C0).toPath());
        CollectFileInfo job = CloudFlow.job("b2", photo, "image/png");
        assertTrue(BaseTransfer.create(context, config, job).transfer(null));
        // Removing the local copy makes the thumbnail step download the file from Box.
        assertTrue(OfflineDbQuery.getCrcFileByName(context, "b2").delete());

        CloudFlow.Listener shown = CloudFlow.shown(context, config, job);

        assertNotNull(shown.thumbnail);
        // The local file is rebuilt with the exact uploaded bytes, not only a thumbnail.
        assertArrayEquals(photo, Files.readAllBytes(OfflineDbQuery.getCrcFile(context, job).toPath()));
    }

    @Test
    public void cancellingAnUploadLeavesTheAnswerPending() throws Exception {
        JSONObject config = CloudFlow.config("box", cloud, cloud.grant("office"));
        CollectFileInfo job = CloudFlow.job("b3", CloudFlow.bytes(700_000, 3), "image/jpeg");
        CloudFlow.Listener cancelling = new CloudFlow.Listener();
        cancelling.cancels = BaseTransfer.create(context, config, job);

        assertFalse(cancelling.cancels.transfer(cancelling));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelling.lastStatus());
        // The status was set to pending rather than left unset, so the answer is kept for a later
        // upload.
        assertFalse(job.isStatusUnset());
        assertNull(job.getLink());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetriedOnceButNotAfterAFailedRefresh() throws Exception {
        AppFlow.signIn("demo@example.com", "Demo123!");
        // box-office holds the account's real refresh token, and box-gone holds "revoked", which
        // the cloud refuses.
        server.define("cloud.box-office.token_url=" + cloud.baseUrl + "/oauth2/token\ncloud.box-office.refresh_token=" + cloud.refreshToken("office")
                // The cloud refuses this account's refresh token, so its refresh fails.
                + "\ncloud.box-gone.token_url=" + cloud.baseUrl + "/oauth2/token\ncloud.box-gone.refresh_token=revoked");
        String expired = cloud.grant("office");
        // After expire, the cloud answers requests made with this token with 401.
        cloud.expire(expired);

        assertTrue(BaseTransfer.create(context, expired(expired, "box-office"), CloudFlow.job("b4", CloudFlow.bytes(1000, 4), "image/jpeg")).transfer(null));
        // The first three requests show one 401 on the folder listing, one token refresh, and a
        // single retry of the listing that succeeds.
        assertEquals(List.of("GET /2.0/folders/0/items/ 401", "POST /oauth2/token 200", "GET /2.0/folders/0/items/ 200"), cloud.requests().subList(0, 3));
        assertEquals(1, cloud.files("box").size());

        // "old-1" is unknown to the cloud and the refresh is refused, so the upload fails after a
        // single 401 with no retry.
        assertFalse(BaseTransfer.create(context, expired("old-1", "box-gone"), CloudFlow.job("b5", CloudFlow.bytes(1000, 5), "image/jpeg")).transfer(null));
        assertEquals(1, Collections.frequency(cloud.requests(), "POST /api/2.0/files/content 401"));
        // The app server gives a token of its own to this account, which the cloud does not know either.
        assertFalse(BaseTransfer.create(context, expired("old-2", "box-other"), CloudFlow.job("b6", CloudFlow.bytes(1000, 6), "image/jpeg")).transfer(null));
        // One 401 from the previous job plus two here: the first attempt and one retry with the
        // token the app server handed out, which the cloud also rejects.
        assertEquals(1 + 2, Collections.frequency(cloud.requests(), "POST /api/2.0/files/content 401"));
        // Neither failed job stored a file, so only the one from the refreshed job remains.
        assertEquals(1, cloud.files("box").size());
    }

    /**
     * Builds a Box config with the given token and passes it through CloudFlow.refreshing together
     * with the app server and the external account name.
     */
    private JSONObject expired(String token, String externalAccount) throws Exception {
        return CloudFlow.refreshing(CloudFlow.config("box", cloud, token), server, externalAccount);
    }
}
