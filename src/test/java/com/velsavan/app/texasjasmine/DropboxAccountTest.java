/*
 * Drives the Dropbox account screen against the local Dropbox folder under the app's files
 * directory. The test seeds that folder with three JPEGs whose modification times rise one minute
 * apart, then signs in and opens the screen through DropboxUtils.openDropboxActivity. It links the
 * account, checks the order, size text and thumbnail of the listed files, and then disconnects
 * through the warning dialog. openDropboxActivity returns true while no account is linked and
 * false while one is.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 5, CRDropboxActivity: opened instead of the camera or gallery while no Dropbox account is linked; it links
 * the account and lists the signed-in user's files newest first, and unlinks it after a warning.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxAccountTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theAccountIsLinkedWithTheUsersFilesListedAndUnlinkedAfterTheWarning() throws Exception {
        File dropbox = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox/files");
        assertTrue(dropbox.mkdirs());
        // Only the two files whose names start with s2q0u1_ are expected in the list;
        // s2q0u7_other.jpg is not.
        String[] names = {"s2q0u1_older.jpg", "s2q0u1_newer.jpg", "s2q0u7_other.jpg"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dropbox, names[i]);
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
            // Each file is one minute newer than the one before (i * 60_000 ms), so newer must be
            // listed before older.
            assertTrue(file.setLastModified(1_700_000_000_000L + i * 60_000L));
        }
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");

        // True means the screen was started because no account is linked, and the started intent
        // is then opened as an activity.
        assertTrue(DropboxUtils.openDropboxActivity(main));
        Activity account = AppFlow.open(AppFlow.nextStarted(main));
        View root = account.getWindow().getDecorView();
        ListView files = CloudFlow.find(root, ListView.class);
        assertTrue(CloudFlow.withText(root, "Not connected to Dropbox.") != null);
        CloudFlow.withText(root, "Connect to Dropbox").performClick();

        // Polls until the list holds the two matching files.
        AppFlow.waitFor(() -> files.getAdapter().getCount() == 2);
        assertTrue(CloudFlow.withText(root, "Connected as Local Dropbox folder") != null);
        assertFalse(DropboxUtils.openDropboxActivity(main));
        View newest = files.getAdapter().getView(0, null, files);
        assertEquals("s2q0u1_newer.jpg", ((TextView) newest.findViewById(R.id.dropboxItemFilename)).getText().toString());
        // The info text is the size in MB with two decimals followed by more text; a 400 by 300
        // black JPEG is under 1 MB, so it reads 0.xx MB.
        assertTrue(((TextView) newest.findViewById(R.id.dropboxItemFileInfo)).getText().toString().matches("0\\.\\d\\d MB, .+"));
        assertEquals("s2q0u1_older.jpg", ((TextView) files.getAdapter().getView(1, null, files).findViewById(R.id.dropboxItemFilename)).getText().toString());
        ImageView thumb = newest.findViewById(R.id.dropboxItemFileThumb);
        // The thumbnail appears asynchronously, scaled to 128 pixels wide.
        AppFlow.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 128);

        CloudFlow.withText(root, "Disconnect Dropbox").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the unlink has taken effect before the checks
        // below.
        ShadowLooper.idleMainLooper();
        assertTrue(CloudFlow.withText(root, "Not connected to Dropbox.") != null);
        assertEquals(0, files.getAdapter().getCount());
        // With the account unlinked again, the screen is once more started.
        assertTrue(DropboxUtils.openDropboxActivity(main));
    }
}
