/*
 * Tests the Google Drive adapter against an in-process cloud server. That server keeps Drive
 * files, issues and expires tokens, and logs each request as "METHOD path status". The tests match
 * the Box tests step for step and differ in what is checked. The root folder is "root", files are
 * shared for anyone to read, and the remote copy is matched by MD5. A changed file is replaced
 * through a PATCH to the upload endpoint. The refresh case watches the files listing and the
 * upload call.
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

/** Job 3, Google Drive: upload, the remote copy and its thumbnail, cancel, and the token refresh with one retry. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveUploadTest {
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
    public void aPickedPhotoIsUploadedToDriveSharedAndSentWithTheScan() throws Exception {
        // Registers the photo service with a Drive config ("google" adapter) holding a valid token
        // for the "office" account.
        CloudFlow.definePhotoService(server, CloudFlow.config("google", cloud, cloud.grant("office")));
        File photo = CloudFlow.photo("drive.png", 0x2E7D32);

        Dialog result = CloudFlow.scanAndPickPhoto("D-1", photo);
        CollectFileView question = CloudFlow.question(result);
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));

        List<CloudServer.Item> stored = cloud.files("drive");
        assertEquals(1, stored.size());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), cloud.content(stored.get(0)));
        assertEquals("root", stored.get(0).folder);
        // The stored file must be readable by anyone, which is what the unauthenticated link check
        // further down depends on.
        assertTrue(stored.get(0).anyoneCanRead);
        result.findViewById(R.id.submitQues).performClick();
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject answer = new JSONObject(server.scans().get(0).answers.get("91"));
        // The submitted answer carries the Drive file id and the exact stored name.
        assertEquals(stored.get(0).id, answer.getString("storage_file_id"));
        assertEquals(stored.get(0).name, answer.getString("filename"));
        // Reading the link with no credentials returns the photo bytes.
        try (InputStream shared = new URL(answer.getString("link")).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), shared.readAllBytes());
        }
    }

    @Test
    public void theRemoteCopyIsFoundByItsMd5AndAChangedFileBecomesANewVersion() throws Exception {
        JSONObject config = CloudFlow.config("google", cloud, cloud.grant("office"));
        assertTrue(BaseTransfer.create(context, config, CloudFlow.job("g1", CloudFlow.bytes(300_000, 1), "image/jpeg")).transfer(null));
        // Later checks look only at requests made after this count, so the first upload's traffic
        // is ignored.
        int requests = cloud.requests().size();

        CollectFileInfo again = CloudFlow.job("g1", CloudFlow.bytes(300_000, 1), "image/jpeg");
        assertTrue(BaseTransfer.create(context, config, again).transfer(null));
        // No upload request after the first transfer means identical bytes were recognised on
        // Drive by their MD5.
        assertFalse(cloud.requests().subList(requests, cloud.requests().size()).toString().contains("upload"));
        assertEquals(cloud.files("drive").get(0).id, again.getStorageFileId());

        // Seed 2 changes the bytes but not the size, so only the MD5 tells the versions apart.
        CollectFileInfo changed = CloudFlow.job("g1", CloudFlow.bytes(300_000, 2), "image/jpeg");
        assertTrue(BaseTransfer.create(context, config, changed).transfer(null));
        assertEquals(1, cloud.files("drive").size());
        CloudServer.Item item = cloud.files("drive").get(0);
        assertEquals(2, item.version);
        assertEquals(item.id, changed.getStorageFileId());
        assertArrayEquals(CloudFlow.bytes(300_000, 2), cloud.content(item));
        // The new content goes to the existing file id by PATCH, which keeps one item and raises
        // its version to 2.
        assertTrue(cloud.requests().contains("PATCH /upload/drive/v3/files/" + item.id + " 200"));
    }

    @Test
    public void aVerifiedAnswerWithoutItsLocalFileGetsItsThumbnailFromDrive() throws Exception {
        JSONObject config = CloudFlow.config("google", cloud, cloud.grant("office"));
        byte[] photo = Files.readAllBytes(CloudFlow.photo("thumb.png", 0x1565C0).toPath());
        CollectFileInfo job = CloudFlow.job("g2", photo, "image/png");
        assertTrue(BaseTransfer.create(context, config, job).transfer(null));
        // Deleting the local copy means the thumbnail can only come from Drive.
        assertTrue(OfflineDbQuery.getCrcFileByName(context, "g2").delete());

        CloudFlow.Listener shown = CloudFlow.shown(context, config, job);

        assertNotNull(shown.thumbnail);
        // The local file is restored with exactly the uploaded bytes.
        assertArrayEquals(photo, Files.readAllBytes(OfflineDbQuery.getCrcFile(context, job).toPath()));
    }

    @Test
    public void cancellingAnUploadLeavesTheAnswerPending() throws Exception {
        JSONObject config = CloudFlow.config("google", cloud, cloud.grant("office"));
        CollectFileInfo job = CloudFlow.job("g3", CloudFlow.bytes(700_000, 3), "image/jpeg");
        CloudFlow.Listener cancelling = new CloudFlow.Listener();
        cancelling.cancels = BaseTransfer.create(context, config, job);

        assertFalse(cancelling.cancels.transfer(cancelling));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelling.lastStatus());
        // A recorded pending status, not an unset one, keeps the answer waiting for a later
        // upload.
        assertFalse(job.isStatusUnset());
        assertNull(job.getLink());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetriedOnceButNotAfterAFailedRefresh() throws Exception {
        AppFlow.signIn("demo@example.com", "Demo123!");
        // drive-office refreshes with the account's real refresh token, and drive-gone with
        // "revoked", which the cloud refuses.
        server.define("cloud.drive-office.token_url=" + cloud.baseUrl + "/oauth2/token\ncloud.drive-office.refresh_token=" + cloud.refreshToken("office")
                // The cloud refuses this account's refresh token, so its refresh fails.
                + "\ncloud.drive-gone.token_url=" + cloud.baseUrl + "/oauth2/token\ncloud.drive-gone.refresh_token=revoked");
        String expired = cloud.grant("office");
        cloud.expire(expired);

        assertTrue(BaseTransfer.create(context, expired(expired, "drive-office"), CloudFlow.job("g4", CloudFlow.bytes(1000, 4), "image/jpeg")).transfer(null));
        // The request order shows the listing failing with 401, a single token refresh, and one
        // successful retry of the listing.
        assertEquals(List.of("GET /drive/v3/files 401", "POST /oauth2/token 200", "GET /drive/v3/files 200"), cloud.requests().subList(0, 3));
        assertEquals(1, cloud.files("drive").size());

        // Both "old-1" and the refresh are refused, so the upload is tried once and not retried.
        assertFalse(BaseTransfer.create(context, expired("old-1", "drive-gone"), CloudFlow.job("g5", CloudFlow.bytes(1000, 5), "image/jpeg")).transfer(null));
        assertEquals(1, Collections.frequency(cloud.requests(), "POST /upload/drive/v3/files 401"));
        // The app server gives a token of its own to this account, which the cloud does not know either.
        assertFalse(BaseTransfer.create(context, expired("old-2", "drive-other"), CloudFlow.job("g6", CloudFlow.bytes(1000, 6), "image/jpeg")).transfer(null));
        // One rejected upload from before plus two now: the first attempt and one retry with the
        // app server's own token, which the cloud does not accept.
        assertEquals(1 + 2, Collections.frequency(cloud.requests(), "POST /upload/drive/v3/files 401"));
        // Only the file from the successfully refreshed job exists.
        assertEquals(1, cloud.files("drive").size());
    }

    /**
     * Wraps a Drive config carrying the given token through CloudFlow.refreshing for the named
     * external account on the app server.
     */
    private JSONObject expired(String token, String externalAccount) throws Exception {
        return CloudFlow.refreshing(CloudFlow.config("google", cloud, token), server, externalAccount);
    }
}
