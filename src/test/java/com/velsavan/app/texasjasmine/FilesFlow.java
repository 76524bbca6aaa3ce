package com.velsavan.app.texasjasmine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.velsavan.appserver.AppServer;

import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Steps of the file question tests: a scan whose answer asks the questions, and a camera app on the device. */
final class FilesFlow {
    private FilesFlow() {
    }

    /** Service 9 "Photos" asks the questions (XML) after each recorded scan; signs in, scans the value and returns the result dialog. */
    static Dialog scanWithQuestions(AppServer server, String questions, String value) throws Exception {
        server.define("service.9.name=" + CloudFlow.SERVICE + "\nservice.9.type=record\nservice.9.reply_xml="
                + questions.replace("\n", " ") + "\naccount.1.services=1,2,3,9\n");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, CloudFlow.SERVICE);
        ScanFlow.typeOnManualTab(main, value);
        return ScanFlow.result(value);
    }

    /** The host: a camera app is installed and the user has granted the camera and media permissions. */
    static void installCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /** After the Camera button: the camera app writes the photo into the file it was given and returns. */
    static void takePhoto(Bitmap photo) throws Exception {
        Activity chooser = AppFlow.open(AppFlow.nextStarted(MainActivities.currentInstance));
        ShadowActivity.IntentForResult capture = shadowOf(chooser).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = chooser.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(chooser).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }
}
