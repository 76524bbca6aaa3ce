/*
 * Exercises the Dropbox widget on the x-callback screen, which is started with a service id and a
 * user name. Linking makes the widget visible. Picking a 1600 by 1200 image through the chooser's
 * result then saves it, fills in the answer and finishes the screen with the link as its result.
 * The checks read the saved file from the local Dropbox folder and compare its name, size, type,
 * link and result extras.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 5, the Dropbox widget where it collects (the x-callback Dropbox screen): once the account is linked, a
 * picked photo is written into the Dropbox folder as a JPEG scaled to a 720-pixel shorter side, its share link and
 * account are filled in, its thumbnail shows, and the screen hands the link back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxWidgetTest {

    @Test
    public void aPickedPhotoIsSavedToDropboxLinkedShownAndHandedBack() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), XCallbackDropboxActivity.class)
                .putExtra("cr_service_id", "2").putExtra("cr_username", "demo");
        // setup() takes the activity through create, start and resume, so the widget is laid out
        // and still hidden before linking.
        XCallbackDropboxActivity screen = Robolectric.buildActivity(XCallbackDropboxActivity.class, start).setup().get();
        DropboxFileWidget widget = CloudFlow.find(screen.getWindow().getDecorView(), DropboxFileWidget.class);
        assertEquals(View.GONE, widget.getVisibility());

        screen.findViewById(R.id.dropboxLinkButton).performClick();
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals("Connected as Local Dropbox folder", ((TextView) screen.findViewById(R.id.dropboxAccountLabel)).getText().toString());

        // The shorter side is 1200; scaled down to 720 it keeps 4:3, giving 960 by 720.
        BufferedImage photo = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        ImageIO.write(photo, "jpg", picked);
        widget.findViewById(R.id.dropboxGalleryButton).performClick();
        Activity chooser = AppFlow.open(shadowOf(screen).getNextStartedActivity());
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        // The gallery button starts a chooser, which in turn asks for a result; delivering the
        // picked file's URI as that result is what the widget processes.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The screen finishes once the photo is saved and the link handed back, so the file and
        // the result exist after this wait.
        AppFlow.waitFor(screen::isFinishing);

        File[] saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox/files").listFiles();
        assertEquals(1, saved.length);
        // The name carries the user name demo from the start intent, followed by an underscore and
        // digits.
        assertTrue(saved[0].getName(), saved[0].getName().matches("s2q0udemo_\\d+\\.jpg"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        // Only the header is read: outMimeType and the size are filled in without decoding pixels.
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertEquals(720, Math.min(jpeg.outWidth, jpeg.outHeight));

        String link = saved[0].toURI().toURL().toExternalForm();
        // The user attribute is local, the account that the local Dropbox folder links as.
        assertEquals("<dropbox link=\"" + link + "\" type=\"image\" file=\"/" + saved[0].getName() + "\" user=\"local\" />", widget.getAnswer());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.dropboxFileThumb)).getDrawable()).getBitmap();
        assertNotNull(thumb);
        // The broken-link marker stays hidden because the saved file exists.
        assertEquals(View.GONE, widget.findViewById(R.id.dropboxBrokenLink).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent handedBack = shadowOf(screen).getResultIntent();
        assertEquals(link, handedBack.getDataString());
        assertEquals("/" + saved[0].getName(), handedBack.getStringExtra("cr_dropbox_file"));
    }
}
