/*
 * Runs the dropbox-collect x-callback action end to end under Robolectric with native graphics, so
 * real PNG bitmaps can be encoded and decoded. A request link opens XCallbackActivity, which
 * starts XCallbackDropboxActivity for a result. The helpers link the account if needed and feed a
 * generated image through the file chooser. They then wait for the Dropbox screen to finish and
 * pass its result code and intent back to the request screen, since under Robolectric that
 * hand-off does not happen on its own. The tests read the URI the request screen opens for the
 * caller and the scans the AppServer recorded.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** x-callback dropbox-collect: the user puts an image into Dropbox (the Sync stand-in) and the caller gets its link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XCallbackDropboxTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The Dropbox screen that the request opened, with the account linked. */
    private static XCallbackDropboxActivity dropboxScreen(ShadowActivity.IntentForResult started) throws Exception {
        // Fails early if the request started some other screen, before the test tries to open it.
        assertEquals(XCallbackDropboxActivity.class.getName(), started.intent.getComponent().getClassName());
        XCallbackDropboxActivity dropbox = AppFlow.open(started.intent);
        // Links only when not already linked, so a second request in the same test reuses the
        // link. idleMainLooper runs the work the click posted before the screen is returned.
        if (!DropboxUtils.isDropboxLinked(dropbox)) {
            dropbox.findViewById(R.id.dropboxLinkButton).performClick();
            ShadowLooper.idleMainLooper();
        }
        return dropbox;
    }

    /** Picks an image from the gallery on the Dropbox screen and waits until the screen closes with its link. */
    private static void pickImage(XCallbackDropboxActivity dropbox) throws Exception {
        dropbox.findViewById(R.id.dropboxGalleryButton).performClick();
        // The gallery button starts the file chooser, which in turn starts a picker for its
        // result; the test answers that picker itself.
        FileChooserActivity chooser = AppFlow.open(shadowOf(dropbox).getNextStartedActivity());
        ShadowActivity.IntentForResult pick = XCallbackFlow.startedForResult(chooser);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 40×30 solid image; the stored copy is later expected to decode at a height of 720, so
        // the app resizes what it stores rather than keeping these bytes.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The screen ends itself once it has stored the file and set its result, and handBack
        // needs that result.
        AppFlow.waitFor(dropbox::isFinishing);
    }

    /** The Dropbox screen's result goes back to the request screen, as the system hands it on. */
    private static void handBack(XCallbackActivity request, ShadowActivity.IntentForResult started, XCallbackDropboxActivity dropbox) {
        shadowOf(request).receiveResult(started.intent, shadowOf(dropbox).getResultCode(), shadowOf(dropbox).getResultIntent());
    }

    @Test
    public void aPickedImageIsStoredInDropboxAndItsLinkGoesToXSuccess() throws Exception {
        // Service 2 without cr_scan_to_server: the image is stored and linked but nothing is
        // submitted, as the empty scans list at the end confirms.
        XCallbackActivity request = XCallbackFlow.request("dropbox-collect", "cr_service_id=2" + XCallbackFlow.CALLER + XCallbackFlow.DEMO);
        ShadowActivity.IntentForResult started = XCallbackFlow.startedForResult(request);
        XCallbackDropboxActivity dropbox = dropboxScreen(started);
        pickImage(dropbox);
        handBack(request, started, dropbox);

        Uri answer = XCallbackFlow.answerUri(request);
        assertEquals("ok", answer.getHost());
        // The link is a file URI, so its path locates the stored copy on the device.
        File stored = new File(Uri.parse(answer.getQueryParameter("cr_dropbox_link")).getPath());
        assertEquals(720, BitmapFactory.decodeFile(stored.getPath()).getHeight());
        assertTrue(answer.getQueryParameter("cr_dropbox_file").startsWith("/s2q0u"));
        assertTrue(stored.getPath().endsWith(answer.getQueryParameter("cr_dropbox_file")));
        assertEquals("local", answer.getQueryParameter("cr_dropbox_user"));
        assertTrue(server.scans().isEmpty());
    }

    @Test
    public void theLinkIsSubmittedToTheServiceWhenTheCallerAsks() throws Exception {
        // cr_scan_id=record renames the key the scan id comes back under, so the answer carries
        // record and no cr_scan_id.
        XCallbackActivity request = XCallbackFlow.request("dropbox-collect",
                "cr_service_id=2&cr_scan_to_server=true&cr_scan_id=record" + XCallbackFlow.CALLER + XCallbackFlow.DEMO);
        ShadowActivity.IntentForResult started = XCallbackFlow.startedForResult(request);
        XCallbackDropboxActivity dropbox = dropboxScreen(started);
        pickImage(dropbox);
        handBack(request, started, dropbox);

        Uri answer = XCallbackFlow.answerUri(request);
        assertEquals("ok", answer.getHost());
        assertEquals(1, server.scans().size());
        AppServer.Scan scan = server.scans().get(0);
        // The submitted scan's value is the link itself, and its fields name the x-callback
        // action.
        assertEquals(answer.getQueryParameter("cr_dropbox_link"), scan.tid);
        assertEquals("dropbox-collect", scan.fields.get("xcallback"));
        assertEquals("1", answer.getQueryParameter("cr_scan_status"));
        assertEquals("Scan recorded.", answer.getQueryParameter("cr_scan_response"));
        assertEquals(scan.id, answer.getQueryParameter("record"));
        assertEquals(null, answer.getQueryParameter("cr_scan_id"));

        // A service that validates on the device takes no submit from here.
        XCallbackActivity onDevice = XCallbackFlow.request("dropbox-collect", "cr_service_id=3&cr_scan_to_server=1" + XCallbackFlow.CALLER + XCallbackFlow.DEMO);
        started = XCallbackFlow.startedForResult(onDevice);
        dropbox = dropboxScreen(started);
        pickImage(dropbox);
        handBack(onDevice, started, dropbox);
        Uri refused = XCallbackFlow.answerUri(onDevice);
        assertEquals("On-Device services are not supported at this time.", refused.getQueryParameter("cr_scan_response"));
        assertEquals(null, refused.getQueryParameter("cr_scan_status"));
        assertEquals(1, server.scans().size());
    }

    @Test
    public void leavingWithoutAFileAnswersAtXCancel() throws Exception {
        XCallbackActivity request = XCallbackFlow.request("dropbox-collect",
                "cr_service_id=2&cr_scan_to_server=1" + XCallbackFlow.CALLER + XCallbackFlow.DEMO);
        ShadowActivity.IntentForResult started = XCallbackFlow.startedForResult(request);
        XCallbackDropboxActivity dropbox = dropboxScreen(started);
        // Going back before any file is picked ends the screen without a link. The request must
        // answer at x-cancel and submit nothing even though cr_scan_to_server=1.
        dropbox.onBackPressed();
        handBack(request, started, dropbox);

        Uri answer = XCallbackFlow.answerUri(request);
        assertEquals("no", answer.getHost());
        assertEquals("The action was cancelled.", answer.getQueryParameter("cr_callback_message"));
        assertTrue(server.scans().isEmpty());
    }
}
