package com.velsavan.app.texasjasmine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import com.scottyab.rootbeer.RootBeer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class providing a collection of static methods for handling common string and
 * JSON-related operations, parameter validation, database configuration checks, dialog
 * management, and various miscellaneous utilities.
 *
 * All methods in this class are designed to be stateless and used statically
 * throughout the application.
 */
public class StringUtils {

    /**
     * Converts a JSONArray into a List of objects by processing each element in the array.
     * If an element is a JSONArray, it is recursively converted into a List.
     * If an element is a JSONObject, it is converted into a map of String keys to String values.
     *
     * @param array the JSONArray to be converted into a List
     * @return a List of objects, with nested JSONArrays and JSONObjects converted to Lists and Maps, respectively
     * @throws JSONException if an error occurs during parsing of the JSONArray
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        // List elements keep their JSON types, unlike toMap, which turns every value into text. An
        // object nested in a list becomes a map of strings.
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Accepts a {@link JSONObject} and converts it into a {@link LinkedHashMap} where keys and values
     * represent the mappings within the JSON object. Nested {@link JSONObject} and {@link JSONArray}
     * are recursively converted into {@link Map} and {@link List} structures and stored in their string form.
     *
     * @param object the {@link JSONObject} to be transformed into a {@link LinkedHashMap}
     * @return a {@link LinkedHashMap} containing the contents of the provided {@link JSONObject}
     * @throws JSONException if any JSON data is invalid or there is an error accessing its fields
     */
    public static LinkedHashMap<String, String> toMap(JSONObject object) throws JSONException {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // The map keeps the order in which keys() yields them.
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            // Every value is stored as text. For example, {"a":[1,2],"b":true} becomes a -> "[1,
            // 2]" and b -> "true".
            map.put(key,  value.toString());
        }
        return map;
    }

    private static void notifyPositive(DialogCallback callback, DialogInterface dialog, int which) {
        // The dialog is dismissed before the callback runs. A null callback only dismisses.
        dialog.dismiss();
        if (callback != null) {
            callback.onPositive();
        }
    }

    private static void notifyNegative(DialogCallback callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback != null) {
            callback.onNegative();
        }
    }

    /**
     * Converts a DP (density-independent pixel) value to pixels (PX) based on the current display density.
     *
     * @param dp The value in density-independent pixels (DP) to be converted.
     * @param context The context from which the current display metrics can be retrieved.
     * @return The equivalent pixel value (PX) as an integer.
     */
    public static int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The product is truncated, not rounded: 5 dp at density 1.5 gives 7 px.
        return (int) (dp * density);
    }

    /**
     * Safely registers a {@link BroadcastReceiver} with an {@link IntentFilter}.
     * If the context is not null, the receiver will be registered with the provided filter.
     * In API 33+ , the RECEIVER_EXPORTED flag is set.
     *
     * @param context The context in which the receiver is registered, or null.
     * @param receiver The {@link BroadcastReceiver} to be registered, or null.
     * @param intentFilter The {@link IntentFilter} to filter which broadcasts this receiver should handle, or null.
     */
    public static void registerReceiverCompat(Context context,
                                               BroadcastReceiver receiver,
                                               IntentFilter intentFilter) {

        if (context == null) {
            return;
        }

        // From API 33 the export flag is passed explicitly, which lets broadcasts from other apps
        // reach the receiver. Newer platforms refuse registrations without a flag for non-system
        // broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Unregisters a BroadcastReceiver safely by checking for null references.
     * If the provided context or receiver is null, the method does nothing.
     *
     * @param context  The context to unregister the receiver from. Can be null.
     * @param receiver The BroadcastReceiver to unregister. Can be null.
     */
    public static void unregisterSafely(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each call must follow a registration.
        context.unregisterReceiver(receiver);
    }
    /**
     * Concatenates a variable number of byte arrays into a single byte array.
     * Handles null input arrays by skipping them.
     *
     * @param inputs the byte arrays to concatenate. Can be null or contain null elements.
     * @return a new byte array containing all bytes from the non-null input arrays in order,
     * or an empty byte array if no valid input is provided.
     */
    public static byte[] concatBytes(byte[]... inputs) {
        // Two passes, so the result is allocated once at its exact size.
        int totalLength = 0;
        if (inputs != null) {
            for (byte[] array : inputs) {
                if (array != null) {
                    totalLength += array.length;
                }
            }
        }

        // The new merged byte array
        byte[] merged = new byte[totalLength];

        if (inputs != null) {
            int index = 0;
            for (byte[] array : inputs) {
                if (array != null) {
                    // For example, {1, 2}, null, {3} yields {1, 2, 3}.
                    System.arraycopy(array, 0, merged, index, array.length);
                    index += array.length;
                }
            }
        }

        return merged;
    }

    /**
     * Checks if a given string is neither null nor blank (empty or only whitespace).
     *
     * @param value The string to be checked.
     * @return {@code true} if the string is not null and not blank; {@code false} otherwise.
     */
    public static boolean isNotBlank(String value) {
        // trim() strips only characters up to U+0020, so other spaces such as U+00A0 count as
        // content.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Checks if the provided collection is non-empty and initialized.
     *
     * @param collection A collection of any type, which may be null or empty.
     * @return true if the collection is non-null and contains at least one element; false otherwise.
     */
    public static boolean isNonEmptyCollection(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * Checks if the provided map is non-empty and non-null.
     *
     * @param map the map to be checked
     * @return true if the map is not null and contains at least one entry, false otherwise
     */
    public static boolean isNonEmptyMap(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * Checks if the provided array is non-null and has at least one element.
     *
     * @param array the array to be checked
     * @return true if the array is not null and not empty, false otherwise
     */
    public static boolean isNonEmptyArray(Object[] array) {
        return array != null && array.length != 0;
    }

    /**
     * Trims the text of the provided EditText and checks if it is not blank.
     *
     * @param editText The EditText whose text is to be checked.
     * @return The trimmed text if it is not blank; an empty string otherwise.
     */
    public static String getTrimmedText(EditText editText) {
        String text = "";

        // editText itself must be non-null.
        if (editText.getText() != null) {
            String editable = editText.getText().toString().trim();

            if (StringUtils.isNotBlank(editable)) {
                text = editable;
            }
        }
        return text;
    }

    /**
     * Returns the device's root (compromise) flag.
     *
     * @param context Application context used for the checks.
     * @return "1" if the device looks rooted, otherwise "0".
     */
    public static String databaseFlag(Context context) {
        RootBeer db = new RootBeer(context);

        return (db.isRooted()) ? "1" : "0";
    }

    /**
     * Returns the current UTC timestamp in the format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     * The timestamp represents the current time in UTC time zone and adheres to ISO 8601 formatting with millisecond precision and a 'Z' suffix to denote UTC time.
     *
     * @return A string representation of the current UTC timestamp.
     */
    public static String currentUtcTimestamp() {

        final String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // SimpleDateFormat is not thread-safe, so each call builds its own instance instead of
        // sharing one.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // The literal 'Z' in the pattern is correct only because the zone is forced to UTC here.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Opens the main screen of the application in a new, cleared task.
     *
     * @param context the application context used to start the activity
     */
    public static void openMainScreen(Context context) {
        Intent i = new Intent(context, TorvoVia.class);
        // NEW_TASK allows starting from a non-Activity context. CLEAR_TASK, which requires
        // NEW_TASK, removes existing activities so the main screen becomes the task's only one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * Checks if the device has a front-facing camera, taking into account API related changes.
     *
     * @param context The application context used to access device features and system APIs.
     * @return true if the device contains a front-facing camera, false otherwise.
     */
    public static boolean hasFrontCamera(Context context) {

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }

        // camera2 exists only from API 21; older versions use the deprecated Camera API.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            return hasFrontCameraLegacy();
        } else {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            try {
                String[] cameraIds = cameraManager.getCameraIdList();

                for (String cameraId : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // LENS_FACING may be absent, so null is checked before unboxing.
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        return true;
                    }
                }
            } catch (CameraAccessException e) {
                // no op
            }

            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean hasFrontCameraLegacy() {
        int cameraCount = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);

            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the specified Activity is currently visible and not finishing.
     * An Activity is deemed visible if its root view is shown on the screen
     * and it is not in the process of finishing.
     *
     * @param activity The Activity to check. If null or if the Window is null, the method returns false.
     * @return True if the Activity is visible and not finishing, false otherwise.
     */
    public static boolean isActivityVisible(Activity activity) {
        if (activity == null) {
            return false;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return false;
        }

        View rootView = null;

        View decorView = window.getDecorView();
        if (decorView != null) {
            rootView = decorView.getRootView();
        }

        // isShown() is true only when the view and all its ancestors are visible and attached to a
        // window.
        return rootView != null && !activity.isFinishing() && rootView.isShown();
    }

    /**
     * Renames a file to the specified target file, with a retry mechanism
     * in case of failure. If any retry was needed, an event with the outcome is tracked.
     *
     * @param fromFile the file to be renamed; if null nothing is renamed
     * @param toFile the target file to rename to; if null nothing is renamed
     * @param maxRetries the maximum number of retries allowed if renaming fails
     * @return true if the renaming is successful within the retry limit, false otherwise
     */
    public static boolean renameWithRetries(File fromFile, File toFile, int maxRetries) {

        int retry = 0;
        boolean fileRenamed = false;

        // maxRetries counts extra attempts. A value of 2 allows up to 3 renames and 1.5 s of
        // sleeping, since a pause also follows the last failure. A negative value or a null file
        // makes no attempt.
        while (!fileRenamed && retry <= maxRetries && fromFile != null && toFile != null) {

            boolean success = fromFile.renameTo(toFile);
            if (success) {
                fileRenamed = true;
            } else {
                retry++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop keeps going. Later sleeps then
                    // return at once, so the remaining attempts run without delay.
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Only renames that needed a retry or failed are tracked. A first-try success, or a null
        // file, sends nothing.
        if (retry > 0) {

            LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
            props.put("fromFile", "" + fromFile);
            props.put("toFile", "" + toFile);
            props.put("retries", "" + retry);

            TorvoVia.trackEvent(fileRenamed ? "rename_to_file_needed_retry" : "rename_to_file_failed", props);
        }

        return fileRenamed;
    }

    /**
     * Wraps an AlertDialog's builder with a container layout that adds a custom EditText to the dialog view.
     * The method adjusts layout margins for the EditText within the custom container.
     *
     * @param builder The AlertDialog builder to which the custom view will be added.
     * @param editText The EditText component to be incorporated into the builder's dialog view.
     * @return The updated AlertDialog builder with the custom view added.
     */
    public static AlertDialog.Builder wrapInDialogView(AlertDialog.Builder builder, EditText editText) {

        Context context = builder.getContext();

        FrameLayout container = new FrameLayout(context);
        // editText must not already have a parent, or addView throws.
        container.addView(editText);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        params.topMargin = dpToPx(8, context);
        params.leftMargin = dpToPx(16, context);
        params.rightMargin = dpToPx(16, context);
        // The margins take effect because this container sits inside another FrameLayout that
        // reads these params. On the view handed to the dialog directly they would not be used,
        // since the dialog adds that view with its own params.
        container.setLayoutParams(params);

        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(container);

        builder.setView(wrapper);
        return builder;
    }

    /**
     * Checks whether the given string can be parsed as a double.
     *
     * @param str the string to check
     * @return true if the string is a valid number, false otherwise
     */
    public static boolean isNumeric(String str) {
        try {
            // parseDouble also accepts "NaN", "Infinity", hex floats, a trailing d or f, and
            // surrounding whitespace. A null string throws NullPointerException, which is not
            // caught here.
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Decodes with the platform default charset. On an IOException the bytes read so far are
     * returned.
     */
    public static String readStreamToString(InputStream is) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            is.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }

    /**
     * Displays a snackbar with the provided message text and optional styling options.
     * The snackbar can be configured to show for a short or long duration, be centered,
     * and have additional customized styling applied.
     *
     * @param context The Context used to access app resources or display the snackbar.
     * @param message The text message to display in the snackbar.
     * @param length If true, the snackbar shows for a short duration; otherwise, it shows for a long duration.
     * @param debugR If true, the snackbar will be centered on the screen.
     * @return true if the snackbar was created and displayed successfully, false otherwise.
     */
    private static boolean showSnackbar(Context context, String message, boolean length, boolean debugR) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                // A non-Activity context fails this cast. The catch turns that into false, so the
                // caller falls back to a Toast.
                Activity activity = (Activity) context;

                Window window = activity.getWindow();
                View view = window.getDecorView().findViewById(android.R.id.content);

                Snackbar snackbar = Snackbar.make(view, message, length ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);

                if (debugR) {
                    View snackBarView = snackbar.getView();
                    // Assumes the snackbar's layout params are FrameLayout params. Any other type
                    // throws and is handled the same way.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    snackBarView.setLayoutParams(params);
                }

                // snackbar_text is the Material library's id for the message view.
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);

                // enabling a multi-line message
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

                textView.setTextColor(Color.BLACK);
                int corner_Radius = 20;
                // Almost opaque white: alpha F9 is 249 of 255.
                int color = Color.parseColor("#F9FFFFFF");
                // Create a GradientDrawable object
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color);
                // The eight values are x/y radius pairs for the four corners, in pixels, not dp.
                gradientDrawable.setCornerRadii(new float[] {corner_Radius, corner_Radius, corner_Radius, corner_Radius, corner_Radius, corner_Radius, corner_Radius, corner_Radius});
                // Set the Snackbar's background to the gradient drawable
                snackbar.getView().setBackground(gradientDrawable);
                snackbar.show();
                return true;

            } catch (Exception e) {
                Log.e("readr", "showSnackbar: " + context, e);
            }
        }

        return false;
    }

    /**
     * Displays a message to the user using a Snackbar or Toast, depending on the device's API level
     * and the application context. The message consists of a title and a description.
     *
     * @param context The Context used to display the message.
     * @param title The title of the message. Can be null.
     * @param body The description of the message. Can be null.
     * @param length Specifies whether the message should be shown for a short or long duration.
     *               For both Snackbars and Toasts, true indicates SHORT duration, false indicates LONG duration.
     * @param emoji Specifies whether the message should be centered on the screen.
     *              If true, the message will be centered based on the platform-specific implementation.
     */
    @SuppressLint("SetTextI18n")
    public static void showMessage(Context context, String title, String body, boolean length, boolean emoji) {

        boolean makeToast = true;

        String heading = "";
        String newLine = "";

        if (title != null && body != null) {
            // The blank line is added only when both parts exist: "Title" and "Body" give
            // "Title\n\nBody". If both are null, an empty message is shown.
            newLine = "\n\n";
        }

        if (title != null) {
            heading = title;
        }

        String text = heading + newLine + ((body != null) ? body : "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // A snackbar is preferred. A Toast is shown when the snackbar cannot be made, for
            // example with a non-Activity context.
            if (showSnackbar(context, text, length, emoji)) {
                makeToast = false;
            }
        }

        if (makeToast) {

            // Same mapping as the snackbar: length true means short.
            Toast toast = Toast.makeText(context, text, !length ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            if (emoji) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
        }
    }

    /**
     *
     * @param activity - current activity
     * @param p_title - title
     * @param p_message - message
     * @param p_positive_button_text - positive button text
     * @param p_negative_button_text - negative button text
     * @param p_cancelable - cancelable
     * @param callback - callback (nullable)
     */
    public static void showDialog(Activity activity, String p_title, String p_message,
                                   String p_positive_button_text, String p_negative_button_text,
                                   boolean p_cancelable, final DialogCallback callback) {

        // When the activity is hidden or finishing, nothing is shown and the callback never runs,
        // because adding a dialog window there can fail.
        if (isActivityVisible(activity)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            if (isNotBlank(p_title)) {
                builder.setTitle(p_title);
            }

            if (isNotBlank(p_message)) {
                builder.setMessage(p_message);
            }

            builder.create();
            builder.setCancelable(p_cancelable);

            // A blank button text omits that button. With both omitted and p_cancelable false, the
            // user cannot close the dialog.
            if (isNotBlank(p_positive_button_text)) {
                builder.setPositiveButton(p_positive_button_text, (dialog, which) -> notifyPositive(callback, dialog, which));
            }

            if (isNotBlank(p_negative_button_text)) {
                builder.setNegativeButton(p_negative_button_text, (dialog, which) -> notifyNegative(callback, dialog, which));
            }

            builder.show();
        }
    }

    /**
     * Each method runs after the dialog is dismissed. Neither runs when the dialog is cancelled by
     * back press or an outside touch.
     */
    public interface DialogCallback {
        void onPositive();
        void onNegative();
    }
}
