/*
 * Exercises the Dropbox upload path of file answers against a local cloud server that records each
 * request as a "METHOD path status" string and keeps the stored files. Each test starts a fresh
 * app server and cloud server and then drives BaseTransfer directly or through a scanned photo
 * question built by CloudFlow. The checks cover the stored bytes and shared link, the content-hash
 * lookup that skips or replaces an upload, the thumbnail fetched by link, cancel, and one retry
 * after a token refresh. Request counts are read from the cloud's shared request log, so each test
 * relies on starting with an empty log.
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

/**
 * Job 3, Dropbox (API v2): upload checked by the content hash, the shared link, the remote copy and its thumbnail,
 * cancel, and the token refresh with one retry.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDropboxUploadTest {
    /**
     * Recreated for every test by startServers, so no stored files or requests carry over between
     * tests.
     */
    private AppServer server;
    private CloudServer cloud;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        // Called before the servers start, so each test begins with a new app process as well as
        // new servers.
        AppFlow.newProcess();
        server = AppServer.start();
        cloud = CloudServer.start();
    }

    @After
    public void stopServers() {
        // Stops in the reverse order of startServers.
        cloud.stop();
        server.stop();
    }

    @Test
    public void aPickedPhotoIsUploadedToDropboxWithADirectSharedLinkAndSentWithTheScan() throws Exception {
        // The grant for "office" gives a valid access token, so no refresh is involved; the config
        // points the adapter at the cloud server and sets the folder "/photos" and "Public" link
        // access.
        CloudFlow.definePhotoService(server, CloudFlow.config("dropbox", cloud, cloud.grant("office")));
        File photo = CloudFlow.photo("dropbox.png", 0xEF6C00);

        Dialog result = CloudFlow.scanAndPickPhoto("X-1", photo);
        CollectFileView question = CloudFlow.question(result);
        // The answer gains a "link" key only once the upload has finished and the shared link was
        // made, so waiting for it orders the checks below after the transfer.
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));

        List<CloudServer.Item> stored = cloud.files("dropbox");
        assertEquals(1, stored.size());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), cloud.content(stored.get(0)));
        // The folder comes from upload_path in the config, and the "Public" access setting arrives
        // as "public" on the stored item.
        assertEquals("/photos", stored.get(0).folder);
        assertEquals("public", stored.get(0).linkAccess);
        result.findViewById(R.id.submitQues).performClick();
        // Submitting is asynchronous, so wait until the scan is recorded with an answer for
        // question 91.
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject answer = new JSONObject(server.scans().get(0).answers.get("91"));
        assertEquals(stored.get(0).name, answer.getString("filename"));
        String link = answer.getString("link");
        // A Dropbox link ending in dl=0 opens a preview page rather than the file, so the sent
        // link must be a direct one.
        assertFalse(link, link.contains("dl=0"));
        // Opening the link without any credentials must return the photo's exact bytes.
        try (InputStream shared = new URL(link).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), shared.readAllBytes());
        }
    }

    @Test
    public void theContentHashOverFourMiBBlocksChecksTheUploadFindsTheRemoteCopyAndAChangedFileReplacesIt() throws Exception {
        JSONObject config = CloudFlow.config("dropbox", cloud, cloud.grant("office"));
        // One byte over 4 MiB gives two hash blocks: 4,194,304 bytes and 1 byte. The content hash
        // is the SHA-256 of the two block SHA-256 digests joined together, so the hash code must
        // handle a short final block.
        byte[] data = CloudFlow.bytes(4 * 1024 * 1024 + 1, 1);
        CollectFileInfo job = CloudFlow.job("x1", data, "image/jpeg");
        // An array because the anonymous listener cannot assign to local variables; slot 0 keeps
        // the largest transferred count and slot 1 keeps the last total.
        long[] reported = new long[2];
        CloudFlow.Listener progress = new CloudFlow.Listener() {
            @Override
            public void onProgress(long transferred, long total, CollectFileInfo info) {
                reported[0] = Math.max(reported[0], transferred);
                reported[1] = total;
            }
        };
        assertTrue(BaseTransfer.create(context, config, job).transfer(progress));
        assertEquals(CloudServer.dropboxContentHash(data), job.getDbxHash());
        // The SDK reports a running total, so the progress ends at the file's size.
        assertEquals(data.length, reported[0]);
        assertEquals(data.length, reported[1]);
        // Marks where the request log stands so that only the second transfer's requests are
        // checked.
        int requests = cloud.requests().size();

        assertTrue(BaseTransfer.create(context, config, CloudFlow.job("x1", data, "image/jpeg")).transfer(null));
        // Same id and same bytes give the same hash, so the remote copy counts as uploaded and no
        // upload request is sent.
        assertFalse(cloud.requests().subList(requests, cloud.requests().size()).contains("POST /2/files/upload 200"));

        // Exactly 4 MiB, a single hash block, with other bytes, so the hash differs and the file
        // is uploaded again.
        byte[] changed = CloudFlow.bytes(4 * 1024 * 1024, 2);
        assertTrue(BaseTransfer.create(context, config, CloudFlow.job("x1", changed, "image/jpeg")).transfer(null));
        assertEquals(1, cloud.files("dropbox").size());
        // The changed upload overwrites the same remote path instead of adding a file, so one file
        // remains and its version rises to 2.
        assertEquals(2, cloud.files("dropbox").get(0).version);
        assertArrayEquals(changed, cloud.content(cloud.files("dropbox").get(0)));
    }

    @Test
    public void aVerifiedAnswerGetsItsThumbnailThroughItsLinkUnlessTheCachedCopyHasItsHash() throws Exception {
        JSONObject config = CloudFlow.config("dropbox", cloud, cloud.grant("office"));
        byte[] photo = Files.readAllBytes(CloudFlow.photo("thumb.png", 0x00838F).toPath());
        CollectFileInfo job = CloudFlow.job("x2", photo, "image/png");
        assertTrue(BaseTransfer.create(context, config, job).transfer(null));
        // Deleting the local copy after a verified upload makes the next load fetch the file from
        // the cloud.
        assertTrue(OfflineDbQuery.getCrcFileByName(context, "x2").delete());

        CloudFlow.Listener shown = CloudFlow.shown(context, config, job);
        assertNotNull(shown.thumbnail);
        assertArrayEquals(photo, Files.readAllBytes(OfflineDbQuery.getCrcFile(context, job).toPath()));
        // Shared-link downloads show up as GET requests under /s/; exactly one means the image was
        // fetched by its link.
        assertEquals(1, cloud.requests().stream().filter(r -> r.startsWith("GET /s/")).count());

        CloudFlow.Listener again = CloudFlow.shown(context, config, job);
        assertNotNull(again.thumbnail);
        // The count stays at 1, so the second load used the cached local copy without downloading
        // it again.
        assertEquals(1, cloud.requests().stream().filter(r -> r.startsWith("GET /s/")).count());
    }

    @Test
    public void cancellingAnUploadAbortsItAndLeavesTheAnswerPending() throws Exception {
        JSONObject config = CloudFlow.config("dropbox", cloud, cloud.grant("office"));
        CollectFileInfo job = CloudFlow.job("x3", CloudFlow.bytes(3_000_000, 3), "image/jpeg");
        // This listener cancels its own transfer at the first progress report between zero and the
        // total.
        CloudFlow.Listener cancelling = new CloudFlow.Listener();
        cancelling.cancels = BaseTransfer.create(context, config, job);

        assertFalse(cancelling.cancels.transfer(cancelling));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelling.lastStatus());
        // Cancelling still sets a status on the job, PENDING as the listener saw, so the answer
        // stays to be retried.
        assertFalse(job.isStatusUnset());
        assertNull(job.getLink());
        // Shows that the upload request did reach the cloud before the cancel, so the empty file
        // list below proves the request was aborted and not simply never sent.
        AppFlow.waitFor(() -> cloud.requests().stream().anyMatch(r -> r.startsWith("POST /2/files/upload")));
        assertTrue(cloud.files("dropbox").isEmpty());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetriedOnceButNotAfterAFailedRefresh() throws Exception {
        AppFlow.signIn("demo@example.com", "Demo123!");
        // The "dbx-office" account refreshes with the cloud's valid refresh token for "office",
        // while "dbx-gone" uses a refresh token the cloud rejects.
        server.define("cloud.dbx-office.token_url=" + cloud.baseUrl + "/oauth2/token\ncloud.dbx-office.refresh_token=" + cloud.refreshToken("office")
                // The cloud refuses this account's refresh token, so its refresh fails.
                + "\ncloud.dbx-gone.token_url=" + cloud.baseUrl + "/oauth2/token\ncloud.dbx-gone.refresh_token=revoked");
        String expired = cloud.grant("office");
        cloud.expire(expired);

        assertTrue(BaseTransfer.create(context, expired(expired, "dbx-office"), CloudFlow.job("x4", CloudFlow.bytes(1000, 4), "image/jpeg")).transfer(null));
        // The first metadata call fails with 401, the token is refreshed once, and the retried
        // call returns 409, meaning no remote copy exists, so the upload follows with the new
        // token.
        assertEquals(List.of("POST /2/files/get_metadata 401", "POST /oauth2/token 200", "POST /2/files/get_metadata 409"), cloud.requests().subList(0, 3));
        assertEquals(1, cloud.files("dropbox").size());

        assertFalse(BaseTransfer.create(context, expired("old-1", "dbx-gone"), CloudFlow.job("x5", CloudFlow.bytes(1000, 5), "image/jpeg")).transfer(null));
        // After the failed refresh the upload gets its 401 only once: the request is not retried.
        assertEquals(1, Collections.frequency(cloud.requests(), "POST /2/files/upload 401"));
        // The app server gives a token of its own to this account, which the cloud does not know either.
        assertFalse(BaseTransfer.create(context, expired("old-2", "dbx-other"), CloudFlow.job("x6", CloudFlow.bytes(1000, 6), "image/jpeg")).transfer(null));
        // The "dbx-other" account gets a token from the app server that the cloud also rejects, so
        // its upload is tried twice (original plus one retry), adding 2 to the earlier single 401.
        assertEquals(1 + 2, Collections.frequency(cloud.requests(), "POST /2/files/upload 401"));
        assertEquals(1, cloud.files("dropbox").size());
    }

    /**
     * Builds a config with the given expired token and adds the app server's refresh endpoint and
     * the external account id that the refresh is requested for.
     */
    private JSONObject expired(String token, String externalAccount) throws Exception {
        return CloudFlow.refreshing(CloudFlow.config("dropbox", cloud, token), server, externalAccount);
    }
}
