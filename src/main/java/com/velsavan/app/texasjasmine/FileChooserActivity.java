/*
 * Launches a picker or capture app for an image, video or any file and hands the resulting Uri
 * back through the static callbacks. onCreate turns the type, source and front-camera extras into
 * a chooser built from a document-pick intent and explicit capture intents that write into a new
 * FileProvider temp file. onActivityResult takes either that temp Uri or the returned data Uri,
 * deliverResult passes it on and clears both callbacks, and the activity finishes. The temp Uri
 * survives recreation through saved instance state, cleanCache prunes old temp files before the
 * chooser starts, and static helpers read an image's EXIF rotation.
 */
package com.velsavan.app.texasjasmine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileChooserActivity extends BaseActivity {

    /**
     * FileSource and FileType arrive as serializable extras; a missing or unmatched value falls
     * into the same branches as ALL.
     */
    public enum FileSource		{ CAMERA, DOCUMENTS, ALL }
    public enum FileType		{ IMAGE,  VIDEO, ALL }

    /**
     * Static so a caller can set them before starting the activity; at least one must be non-null
     * or onCreate closes at once, and deliverResult resets both to null after one use.
     */
    public static ValueCallback<Uri> fileCallback;
    public static ValueCallback<FileChooserResult> resultCallback;

    /**
     * Prefers the external cache, falls back to the internal one, and adds the subfolder named by
     * the resource; returns null only when both caches are unavailable. The mkdirs result is not
     * checked, so an existing folder is fine.
     */
    static File getChooserCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (cacheDir != null) {
            cacheDir = new File(cacheDir, context.getString(R.string.filechooser_cache_path));
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * The extension becomes the temp file suffix, so "creadr.jpg" yields a name like tmp plus a
     * random number plus creadr.jpg. The FileProvider authority is the application package name
     * plus ".fileprovider" and must match a provider the app declares. Returns null on any
     * failure, showing the given string resource as a toast unless it is -1.
     */
    static Uri createTempFileUri(String extension, Context context, int showErrorMessage) {
        try {
            File tmpImage = File.createTempFile("tmp", extension, getChooserCacheDir(context));
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", tmpImage );
        } catch (Exception ex) {
            Log.e("readr", "Failed to create temp file with suffix = " + extension, ex);
            if (showErrorMessage != -1) {
                Toast.makeText(context, showErrorMessage, Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    /**
     * Deletes temp files older than one hour, at most 10 per call, and logs before and after
     * totals; every exception is caught so cleanup never stops the caller. Example: with 15
     * expired files and every delete succeeding, the first 10 in listing order go and the other 5
     * wait for a later call.
     */
    static void cleanCache(Context context) {
        try {
            File cacheDir = getChooserCacheDir(context);
            long before = 0;
            long deleted = 0;
            long dcount = 0;
            long count = 0;
            // 3,600,000 ms, which is one hour.
            long EXPIRE_TIME_MS = 3600000L;
            if (cacheDir != null) {
                final File[] listOfFiles = cacheDir.listFiles();
                count = listOfFiles == null ? 0 : listOfFiles.length;
                if (listOfFiles != null) {
                    for (final File file : listOfFiles){
                        before += file.length();

                        Date modDate = new Date(file.lastModified());
                        Date expireDate = new Date(System.currentTimeMillis() - EXPIRE_TIME_MS);
                        if (modDate.before(expireDate)) {
                            // delete a maximum of 10 files per run
                            if (dcount < 10) {
                                // The size is added before the delete is attempted, while dcount
                                // only rises when the delete succeeds.
                                deleted += file.length();
                                if (file.delete()) {
                                    dcount++;
                                }
                            }
                        }
                    }
                }
            }
            Log.d("readr",
                    "Filechooser garbage collection:" +
                            "\n -> Before:  " + Formatter.formatShortFileSize(context, before) + " (" + count + " files)" +
                            "\n -> Deleted: " + Formatter.formatShortFileSize(context, deleted) + " (" + dcount + " files)" +
                            "\n -> After:   " + Formatter.formatShortFileSize(context, (before - deleted)));
        } catch (Exception ex) {
            Log.e("readr", "Trouble cleaning file chooser cache folder", ex);
        }
    }

    private Uri fileUri;

    @Override
    @TargetApi(16)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a callback there is nowhere to deliver the result, so the activity shows an
        // error and closes.
        if (fileCallback == null && resultCallback == null) {
            Toast.makeText(this, R.string.filechooser_bad_context, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // show a loading screen to make the transition better
        setContentView(R.layout.filechooser_loading);

        Intent callingIntent = getIntent();
        Serializable fileType			= callingIntent.getSerializableExtra("cr_file_type_extra");
        // get the file source to present in the file chooser
        Serializable fileSource		= callingIntent.getSerializableExtra("cr_file_source_extra");

        // determine the capture actions and file name preffered for the file that will be recieved
        String[] actions;
        String mediaType;
        String filename;
        // A null or ALL type falls to the last branch: any MIME type and both image and video
        // capture.
        if (FileType.IMAGE.equals(fileType)) {
            mediaType = "image/*";
            actions = new String[] {MediaStore.ACTION_IMAGE_CAPTURE};
            filename = "creadr.jpg";
        }
        else if (FileType.VIDEO.equals(fileType)) {
            mediaType = "video/*";
            actions = new String[] {MediaStore.ACTION_VIDEO_CAPTURE};
            filename = "creadr.mp4";
        }
        else {
            mediaType = "*/*";
            actions = new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE};
            filename = "creadr";
        }

        // create the URI for our temporary file in cache directory
        fileUri = createTempFileUri(filename, this, R.string.filechooser_no_saving);

        List<Intent> captureActions = new ArrayList<>();
        if (fileUri != null) {
            // collect all installed camera actions
            for (String innerAction : actions) {
                Intent sourceIntent = new Intent(innerAction);
                // Each capture action is resolved to every app that handles it, so with the ALL
                // type two camera apps that each handle both actions give four explicit intents.
                for (ResolveInfo res : getPackageManager().queryIntentActivities(sourceIntent, 0)) {
                    // one explicit intent per capture app, writing into our temporary file
                    final String packageName = res.activityInfo.packageName;
                    Intent intent = new Intent(sourceIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    // The write grant lets the capture app write into the FileProvider Uri.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    captureActions.add(intent);
                }
            }
        }

        Intent chooserIntent;
        Intent documentPick = new Intent(Intent.ACTION_GET_CONTENT);
        if (fileUri != null) {
            documentPick.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }
        documentPick.addCategory(Intent.CATEGORY_OPENABLE);
        documentPick.setType(mediaType);

        String pickTitle = getString(R.string.filechooser_select_source);

        // pick the chooser based on what was requested
        if (FileSource.CAMERA.equals(fileSource)) {
            // CAMERA with no capture app delivers a null result and finishes.
            if (captureActions.size() == 0) {
                Toast.makeText(this, R.string.filechooser_no_camera, Toast.LENGTH_SHORT).show();
                deliverResult(null, null);
                finish();
                return;
            }
            else if (captureActions.size() == 1) {
                chooserIntent = captureActions.remove(0);
            }
            else {
                chooserIntent = Intent.createChooser(captureActions.remove(0), pickTitle);

                // handle including rest of possible actions if the camera
                // wants us to choose between photo/video/etc
                if (captureActions.size() > 0) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureActions.toArray(new Parcelable[] {}));
                }
            }

            // make front camera the preffered one if requestd
            if (callingIntent.getBooleanExtra("cr_file_front_camera_extra", false)) {
                // These extras go on the intent being launched, which is the chooser wrapper
                // itself when more than one capture app was found.
                chooserIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                chooserIntent.putExtra("android.intent.extras.LENS_FACING_FRONT",1);
                chooserIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA",true);
            }
        }
        else {
            // Any source other than CAMERA shows the document picker; DOCUMENTS alone leaves out
            // the capture intents, while ALL or a missing source adds them as extra chooser
            // entries.
            boolean documentsOnly           = FileSource.DOCUMENTS.equals(fileSource);
            chooserIntent                   = Intent.createChooser(documentPick, pickTitle);

            if (!documentsOnly) {
                // append the capture actions to the document pick
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureActions.toArray(new Parcelable[]{}));
            }
        }

        // The temp file made above is new, so this pruning never removes it.
        cleanCache(this);

        // 99873 is the request code that onActivityResult checks; both must stay equal.
        startActivityForResult(chooserIntent, 99873);
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees; flipped, transposed or undefined
     * orientations, unsupported Uris and read errors all give -1.
     */
    static float getImageRotation(Context context, Uri uri) {
        int orientation;
        try {
            // access the image file and get the camera info
            final ExifInterface exif = getExifInterface(context, uri);
            if (exif == null) {
                return -1;
            }
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return -1;
        }
    }

    /**
     * Only file and content scheme Uris are read, by path or through the ContentResolver stream;
     * any other scheme, or a failure while opening, gives null.
     */
    static ExifInterface getExifInterface(Context context, Uri uri) {
        try {
            final String source = uri.toString();
            if (source.startsWith("file://")) {
                return new ExifInterface(uri.getPath());
            }
            else if (source.startsWith("content://")) {
                InputStream iStream = context.getContentResolver().openInputStream(uri);
                return new ExifInterface(iStream);
            }
        }
        catch (Exception ex) {
            Log.e("readr", "FileChooserActivity.getExifInterface issue", ex);
        }
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // since our activity may be destroyed on pause after it calls
        // for the camera/other activity we restore the saved file uri
        fileUri = inState.getParcelable("file_uri");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // since our activity may be destroyed on pause after it calls
        // for the camera/other activity we will save the file uri to
        // keep tabs on it while we save the file
        outState.putParcelable("file_uri", fileUri);
    }

    /**
     * Pairs the raw result intent, which may be null, with the Uri chosen in onActivityResult, for
     * callers that need both.
     */
    static class FileChooserResult {
        Intent intent;
        Uri uri;

        FileChooserResult(Intent intent, Uri uri) {
            this.intent = intent;
            this.uri = uri;
        }
    }

    /**
     * Both callbacks are notified when set, then both are cleared so each chooser session answers
     * once; a later result with no callbacks only finishes the activity.
     */
    private void deliverResult(final Intent intent, final Uri fileUri) {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(fileUri);
        }
        if (resultCallback != null) {
            resultCallback.onReceiveValue(new FileChooserResult(intent, fileUri));
        }
        fileCallback = null;
        resultCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A stray request code, or callbacks already consumed, just closes the activity without
        // delivering anything.
        if (requestCode != 99873 || (fileCallback == null && resultCallback == null)) {
            finish();
            return;
        }

        Uri result;
        boolean requestOk = false;

        // the result is delivered on a non-UI thread
        // (then we go back on the UI to close)

        // detect if it is a camera result
        if (data == null || data.getData() == null
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())
                || MediaStore.ACTION_VIDEO_CAPTURE.equals(data.getAction())) {
            // No intent, no data Uri, or a capture action means the file was written to the temp
            // Uri, so that Uri is the result; otherwise the picked document's Uri is used.
            requestOk = true;
        }
        if (requestOk) {
            // camera results are read from our saved uri
            result = fileUri;
        }
        else if (data == null) {
            result = null;
        }
        else {
            result = data.getData();
        }

        // Any result code other than RESULT_OK, such as a cancel, delivers null, and the temp file
        // then stays until a later cleanCache finds it over an hour old. result2 is a separate
        // local that is never reassigned, so the anonymous thread can capture it.
        Uri result2 = resultCode == Activity.RESULT_OK ? result : null;
        new Thread() {
            @Override
            public void run() {
                deliverResult(data, result2);
                // Callbacks run on the background thread, and finish is posted back to the UI
                // thread afterwards.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }.start();
    }
}
