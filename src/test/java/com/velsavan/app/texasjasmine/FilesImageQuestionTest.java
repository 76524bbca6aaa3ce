/*
 * Tests the image question end to end against a local AppServer, with graphics in native mode so
 * bitmaps are really encoded and decoded and their sizes can be checked. Two tests define a record
 * service whose reply carries one imagecollect question built by question(), scan a value, then
 * answer the question through a camera capture or a gallery pick that the tests resolve
 * themselves. The middle test calls FileAttachment.loadFromUri directly to check EXIF rotation,
 * resizing and byte-for-byte keeping. Each test gets a fresh process state and server in
 * startServer, and the server is stopped in stopServer.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.velsavan.appserver.AppServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the image question (CollectFileView) with the camera, the gallery, the adapter's resize and compression, the default copy into Pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesImageQuestionTest {
    /**
     * The Robolectric application, used to find the stored files under their ids and to read
     * string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    /**
     * Runs before each test: AppFlow.newProcess, then a new AppServer that each test configures
     * with define through FilesFlow.
     */
    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    /**
     * JUnit runs this after each test, also after a failed one, so the server from startServer is
     * always stopped.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds question 91 with condition valid_scan and a JSON config: the capture mode, the
     * image_resize limit, quality 80 and adapter example with file_name_prefix parcel_. For
     * example question("camera", "64") asks for camera only with a 64-pixel limit, and the prefix
     * is why the copy in Pictures is named parcel_ plus the file id plus .jpg.
     */
    private static String question(String capture, String resize) {
        return "<question id=\"91\" type=\"imagecollect\" condition=\"valid_scan\"><text>Parcel photo</text><config>{\"capture\":\""
                + capture + "\",\"image_resize\":\"" + resize + "\",\"image_compress_quality\":\"80\",\"adapter_type\":\"example\","
                + "\"adapter_details\":{\"file_name_prefix\":\"parcel_\"}}</config></question>";
    }

    /**
     * A 400x300 photo through the camera, resized, copied into Pictures, shown with its status,
     * and sent with the scan as the copy's link plus the local file's md5.
     */
    @Test
    public void aCameraPhotoIsResizedCopiedIntoPicturesShownAndSentWithTheScan() throws Exception {
        Dialog result = FilesFlow.scanWithQuestions(server, question("camera", "64"), "P-1");
        CollectFileView view = CloudFlow.question(result);
        // With capture set to camera alone, the Gallery button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.crcFileViewGalleryButton).getVisibility());
        // The camera app and permissions are installed only after the question is shown, just
        // before the Camera tap that needs them.
        FilesFlow.installCamera();
        view.findViewById(R.id.crcFileViewCameraButton).performClick();
        // Landscape 400x300, so the 64 limit falls on the width: 300 * 64 / 400 = 48, the height
        // checked below.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        FilesFlow.takePhoto(photo);
        // The answer gains a "link" only once the photo is stored, so this wait orders the file
        // checks after the background work.
        AppFlow.waitFor(() -> view.getAnswer().contains("\"link\""));

        JSONObject answer = new JSONObject(view.getAnswer());
        // The answer's crc_file_id names the local file, which getCrcFileByName turns into its
        // path.
        File local = OfflineDbQuery.getCrcFileByName(context, answer.getString("crc_file_id"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds only the width and height are read into bounds; no pixels are
        // decoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(local.getPath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(48, bounds.outHeight);
        // The prefix from the config plus the file id plus .jpg; the public Pictures copy must
        // hold exactly the local file's bytes.
        String name = "parcel_" + answer.getString("crc_file_id") + ".jpg";
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));

        // The thumbnail and the status line (size - state - name) show; a tap shows the whole image, still with its status.
        AppFlow.waitFor(() -> view.findViewById(R.id.crcFileViewFileThumb).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) view.findViewById(R.id.crcFileViewFileThumb)).getDrawable());
        TextView status = view.findViewById(R.id.crcFileViewStatusText);
        // The status text is also the failure message, so a mismatch shows the whole line.
        assertTrue(status.getText().toString(), status.getText().toString().endsWith(" - " + name));
        view.findViewById(R.id.crcFileViewFileThumb).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.crcFileViewFileImage).getVisibility());
        assertEquals(View.VISIBLE, status.getVisibility());

        // Submitting sends the scan; the wait ends once the server holds a scan with an answer for
        // question 91.
        result.findViewById(R.id.submitQues).performClick();
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("91"));
        JSONObject sent = new JSONObject(server.scans().get(0).answers.get("91"));
        // The link points at the Pictures copy, while the md5 is taken from the local file; both
        // agree because their bytes were found equal above.
        assertEquals(Uri.fromFile(copy).toString(), sent.getString("link"));
        assertEquals(CryptoUtils.md5File(local), sent.getString("md5"));
    }

    /** A JPEG from the gallery whose EXIF says it was taken turned by 90 degrees. */
    private File turnedJpeg(int width, int height) throws Exception {
        // A black image of the given size, written by ImageIO as JPEG into the cache dir as
        // turned.jpg, replacing any earlier file.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        File file = new File(context.getCacheDir(), "turned.jpg");
        ImageIO.write(image, "jpg", file);
        // Only the EXIF tag is changed to ROTATE_90; the stored pixels stay unturned, so any
        // upright result comes from reading the tag.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        return file;
    }

    @Test
    public void aTurnedPhotoIsSetUprightAndAPlainOneKeptByteForByte() throws Exception {
        // Cuts the config JSON out of the question XML by deleting everything up to <config> and
        // from </config> on; this uses gallery and a limit of 100.
        JSONObject resize = new JSONObject(question("gallery", "100").replaceAll(".*<config>|</config>.*", ""));
        // 800x600 turned by 90 degrees is 600x800 upright, and the 100 limit falls on the height:
        // 600 * 100 / 800 = 75, so 75x100.
        new FileAttachment(context, null, resize).loadFromUri(Uri.fromFile(turnedJpeg(800, 600)), "r1", false, "V");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(OfflineDbQuery.getCrcFileByName(context, "r1").getPath(), bounds);
        assertEquals(75, bounds.outWidth);
        assertEquals(100, bounds.outHeight);

        // No image_resize in this config, and the PNG is expected to be stored unchanged, byte for
        // byte.
        JSONObject plain = new JSONObject().put("adapter_type", "example").put("adapter_details", new JSONObject());
        File png = CloudFlow.photo("plain.png", 0x2E7D32);
        new FileAttachment(context, null, plain).loadFromUri(Uri.fromFile(png), "r2", false, "V");
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(OfflineDbQuery.getCrcFileByName(context, "r2").toPath()));

        // The limit holds also for a photo whose shorter side is less than twice the limit.
        JSONObject limit = new JSONObject(plain.toString()).put("image_resize", "100");
        new FileAttachment(context, null, limit).loadFromUri(Uri.fromFile(png), "r3", false, "V");
        // bounds still has inJustDecodeBounds set from above, so this again reads only the size.
        BitmapFactory.decodeFile(OfflineDbQuery.getCrcFileByName(context, "r3").getPath(), bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(75, bounds.outHeight);
    }

    /**
     * Cancelling a gallery pick, and tapping Camera with no camera app, both leave the answer
     * empty.
     */
    @Test
    public void aCancelledPickOrAMissingCameraLeavesTheQuestionUnanswered() throws Exception {
        // camera_and_gallery shows both buttons; the limit is 0.
        Dialog result = FilesFlow.scanWithQuestions(server, question("camera_and_gallery", "0"), "P-2");
        CollectFileView view = CloudFlow.question(result);
        view.findViewById(R.id.crcFileViewGalleryButton).performClick();
        Activity chooser = AppFlow.open(AppFlow.nextStarted(MainActivities.currentInstance));
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        // The pick is answered with RESULT_CANCELED and no data intent.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        AppFlow.waitFor(() -> context.getString(R.string.crcfile_collect_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", view.getAnswer());

        // With the permissions but no camera app on the device, the chooser says so, tells the question and closes.
        FilesFlow.installCamera();
        // The component is the one installCamera added, so the permissions stay granted but no
        // activity handles the capture intent.
        shadowOf(context.getPackageManager()).removeActivity(new android.content.ComponentName("com.example.camera", "com.example.camera.Capture"));
        view.findViewById(R.id.crcFileViewCameraButton).performClick();
        Activity noCamera = AppFlow.open(AppFlow.nextStarted(MainActivities.currentInstance));
        // showedToast looks at every toast shown, and the latest one is the cancel message, so the
        // no-camera toast came first.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.filechooser_no_camera)));
        assertEquals(context.getString(R.string.crcfile_collect_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(noCamera.isFinishing());
        assertEquals("", view.getAnswer());
        assertEquals(View.VISIBLE, view.findViewById(R.id.crcFileViewCaptureButtons).getVisibility());
    }
}
