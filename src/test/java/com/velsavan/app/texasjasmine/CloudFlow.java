package com.velsavan.app.texasjasmine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.velsavan.appserver.AppServer;
import com.velsavan.cloudserver.CloudServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Steps of the cloud upload tests: a scan's photo question whose adapter uploads to the cloud stand-in. */
final class CloudFlow {
    static final String SERVICE = "Photos";

    private CloudFlow() {
    }

    /** A question config: the adapter and its details, pointed at the stand-in by api_base_url. */
    static JSONObject config(String adapterType, CloudServer cloud, String accessToken) throws Exception {
        JSONObject details = new JSONObject().put("api_base_url", cloud.baseUrl).put("access_token", accessToken)
                .put("upload_path", "/photos").put("shared_link_access", "Public");
        return new JSONObject().put("capture", "gallery").put("adapter_type", adapterType).put("adapter_details", details);
    }

    /** Service 9 "Photos" of the demo account: every scan is recorded and asks for a photo (question 91) with the config. */
    static void definePhotoService(AppServer server, JSONObject config) {
        String xmlConfig = config.toString().replace("&", "&amp;").replace("<", "&lt;");
        server.define("service.9.name=" + SERVICE + "\nservice.9.type=record\n"
                + "service.9.reply_xml=<question id=\"91\" type=\"imagecollect\" condition=\"valid_scan\"><text>Photo</text><config>"
                + xmlConfig + "</config></question>\naccount.1.services=1,2,3,9\n");
    }

    /** Signs in, scans the value on the Photos service and picks the photo on its question's Gallery button. */
    static Dialog scanAndPickPhoto(String value, File photo) throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, SERVICE);
        ScanFlow.typeOnManualTab(main, value);
        Dialog result = ScanFlow.result(value);
        find(result.getWindow().getDecorView(), CollectFileView.class).findViewById(R.id.crcFileViewGalleryButton).performClick();
        Activity chooser = AppFlow.open(AppFlow.nextStarted(main));
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return result;
    }

    static CollectFileView question(Dialog result) {
        return find(result.getWindow().getDecorView(), CollectFileView.class);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view that shows the text (a button of a screen built in code, without ids). */
    static View withText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A real PNG photo in the app's cache, as a gallery would hand over. */
    static File photo(String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, x < 100 ? rgb : ~rgb);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A collected file of the app (files/crcfiles) with its new job, as a file question makes them. */
    static CollectFileInfo job(String id, byte[] data, String mimeType) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.write(OfflineDbQuery.getCrcFileByName(context, id).toPath(), data);
        return new CollectFileInfo(id, data.length, mimeType, "V1");
    }

    /** The config with an expired token, whose external account's token is refreshed through the app server. */
    static JSONObject refreshing(JSONObject config, AppServer server, String externalAccount) throws Exception {
        config.getJSONObject("adapter_details").put("refresh_token_api", server.baseUrl + "/token/refresh")
                .put("external_account_id", externalAccount);
        return config;
    }

    static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Records what a transfer reports. */
    /** Loads an answer's file as its question view does, and waits until its image is ready. */
    static Listener shown(Context context, JSONObject config, CollectFileInfo job) throws InterruptedException {
        Listener shown = new Listener();
        new FileAttachment(context, shown, config).load(job.toString(), true);
        AppFlow.waitFor(() -> shown.imageReady);
        return shown;
    }

    static class Listener implements ImageTransferListener {
        final List<TransferStatus> statuses = new ArrayList<>();
        volatile Bitmap thumbnail;
        volatile boolean imageReady;
        /** A transfer that this listener cancels at its first progress short of the end. */
        TransferTask cancels;

        synchronized TransferStatus lastStatus() {
            return statuses.get(statuses.size() - 1);
        }

        @Override
        public void onImageReady(Bitmap bitmap, CollectFileInfo info) {
            thumbnail = bitmap;
            imageReady = true;
        }

        @Override
        public void onProgress(long transferred, long total, CollectFileInfo info) {
            if (cancels != null && transferred > 0 && transferred < total) {
                cancels.cancel();
            }
        }

        @Override
        public synchronized void onStatusChanged(TransferStatus status, CollectFileInfo info) {
            statuses.add(status);
        }
    }
}
