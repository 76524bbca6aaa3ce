/*
 * Asks the server whether the signed-in credentials are barred from emergency mode and, when they
 * are, caches a token so later checks for the same credentials block without a request and send
 * the user back to the main screen. The token is Base64 of the lowercased username followed by the
 * password, posted as a bearer header to the first service URL. Activation runs through one shared
 * static dialog whose passcode is joined to the bundled "emca" key and installed by
 * CRDecoderActivity. Other helpers decrypt the "emc" asset, count rows in the backup scans
 * database and show an upload error dialog.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class EmergencyMode {
    /**
     * The single activation dialog shared by all callers; it is null when none is built and after
     * either button dismissed it.
     */
    private static AlertDialog activationDialog;

    /**
     * Used both for a token already cached as blocked and for a fresh block from the server: it
     * records the event, shows the blocked toast, opens the main screen and finishes the calling
     * activity.
     */
    private static void blockEmergencyMode(final Activity activity) {
        TorvoVia.trackEvent("Emergency Mode - Blocked", TorvoVia.getAnalyticsParams());
        Toast.makeText(activity, R.string.emode_blocked, Toast.LENGTH_LONG).show();
        StringUtils.openMainScreen(activity);
        activity.finish();
    }

    //Downloads the emode status from server and caches it.
    public static void startEmergencyCheck(final Activity activity) {
        // A missing session or params map leaves email and password null, and then nothing is
        // checked and no toast appears.
        String email = TorvoVia.session == null || TorvoVia.session.requestParams == null ? null : TorvoVia.session.requestParams.get("username");
        String password = TorvoVia.session == null || TorvoVia.session.requestParams == null ? null : TorvoVia.session.requestParams.get("password");
        if (StringUtils.isNotBlank(email) && StringUtils.isNotBlank(password)) {
            // Example: username "User" with password "pw" encodes "userpw", so differently cased
            // usernames give the same token.
            String token = CryptoUtils.base64Encode((email.toLowerCase() + password).getBytes());
            // A token already cached as blocked ends the check here without any network request.
            if (token.equals(TorvoVia.readEncryptedCache(activity, "emd1"))) {
                blockEmergencyMode(activity);
                return;
            }
            // Without a session, current session or non-blank base URL of the first service, no
            // request is sent.
            String baseServiceUrl = TorvoVia.session == null || TorvoVia.session.currentSession == null ? null : TorvoVia.session.currentSession.services.get(0).baseUrl;
            if (StringUtils.isNotBlank(baseServiceUrl)) {
                final HttpRequest request = HttpClientFactory.getInstance().newSession();
                request.setUrl(baseServiceUrl);
                request.setMethod("POST");
                request.timeoutMs = 10000;

                // The analytics params serve both as the POST body and as the source of the app_id
                // and appversion headers.
                LinkedHashMap<String, String> params = TorvoVia.getAnalyticsParams();
                LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                headers.put("Authorization", "Bearer " + token);
                headers.put("app_id", params.get("app_id"));
                headers.put("appversion", params.get("appversion"));
                request.setHeaders(headers);
                request.setParams(params);
                // The same token goes to the handler, so what it caches matches what a later check
                // computes.
                request.execute(activity, () -> handleEmodeResponse(request, activity, token), R.string.global_connecting);
            }
        }
    }

    /**
     * Decrypts the whole bundled "emc" asset using the lowercased type followed by the key, e.g.
     * type "Foo" and key "1" give "foo1"; a missing asset or failed decryption yields null.
     */
    private static String readEmcAsset(Context context, String type, String key) {
        AssetManager assets = context.getAssets();
        try {
            return CryptoUtils.decryptText(StringUtils.readStreamToString(assets.open("emc")), type.toLowerCase() + key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDbName() {
        return "scans_u1_s1.db";
    }

    /**
     * Counts rows of the scans table in the current MainActivities instance's backup database,
     * opening it first when it is null or closed. Returns -1 when there is no current instance or
     * active service, or when opening or counting throws.
     */
    public static long countSavedScans() {
        try {
            MainActivities activity = MainActivities.currentInstance;
            AppSettings activeService = activity == null ? null : activity.activeService;
            if (activeService != null) {
                if (activity.backupScansDatabase == null || !activity.backupScansDatabase.isOpen()) {
                    // The opened handle is stored on the activity so later counts reuse it while
                    // it stays open.
                    activity.backupScansDatabase = TorvoVia.openLoginDatabase(activity, getDbName(), R.string.sql_scans_table, activity.backupScansDatabase);
                }
                return DatabaseUtils.queryNumEntries(activity.backupScansDatabase, activity.getString(R.string.sql_scans_table));
            }
        } catch (Exception ex) {
            Log.e("db", "Trouble Count Saved Scans!", ex);
        }
        return -1;
    }

    // Checks if active service information exists and is valid
    public static boolean isEngineActive() {
        return TorvoVia.session != null && TorvoVia.session.currentSession != null && TorvoVia.session.currentSession.configValid;
    }

    /**
     * Only status "1" together with emodeDisabled true blocks; a blank body, unparsable JSON, any
     * other status or a false flag all fall through to the enabled toast. Example:
     * {"status":"1","emodeDisabled":false} shows the toast and caches nothing.
     */
    private static void handleEmodeResponse(final HttpRequest request, final Activity activity, final String token) {
        String json = request.getResponse();
        if (StringUtils.isNotBlank(json)) {
            try {
                JSONObject response = new JSONObject(json);
                String status = response.has("status") ? response.getString("status") : null;
                boolean emodeDisable = response.has("emodeDisabled") && response.getBoolean("emodeDisabled");
                if (StringUtils.isNotBlank(status) && status.equals("1") && emodeDisable) {
                    // Caching the token before blocking lets the next check for these credentials
                    // stop at the token comparison in startEmergencyCheck.
                    TorvoVia.cacheEncrypted(activity, "emd1", token);
                    blockEmergencyMode(activity);
                    return;
                }
            } //If status is 0 emode will be enabled
            catch (Exception ex) {
            }
            //If status is not valid emode will be enabled
        }
        Toast.makeText(activity, R.string.emode_toast_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Verifies the trimmed passcode, then dismisses and forgets the dialog before reacting, so a
     * failed attempt reaches showActivationDialog with no dialog and gets a freshly built one with
     * an empty input. The outcome is added to the analytics params captured when the dialog was
     * built, and the event is tracked for both outcomes.
     */
    private static void onActivateConfirmed(Context context, EditText activationText, LinkedHashMap<String, String> analyticParams, DialogInterface dialog, int result) {
        boolean activationSuccess = verifyActivation(context, StringUtils.getTrimmedText(activationText));
        activationDialog.dismiss();
        activationDialog = null;
        if (activationSuccess) {
            analyticParams.put("activation status", "successful");
            Toast.makeText(context, R.string.emode_activate_success, Toast.LENGTH_SHORT).show();
        } else {
            //re-show and clean activation input for user to try again
            showActivationDialog(context);
            Toast.makeText(context, R.string.emode_activate_failed, Toast.LENGTH_LONG).show();
            analyticParams.put("activation status", "failed");
        }
        TorvoVia.trackEvent("Emergency Mode - Activating Engine", analyticParams);
    }

    /**
     * Forgetting the dialog makes the next showActivationDialog call build a new one.
     */
    private static void onActivateCancelled(DialogInterface dialog, int result) {
        activationDialog.dismiss();
        activationDialog = null;
    }

    /**
     * Builds the dialog when none exists and shows it unless it is already on screen; the input
     * field and analytics params are captured by the positive button's callback.
     */
    public static void showActivationDialog(final Context context) {
        if (activationDialog == null) {
            LinkedHashMap<String, String> analyticParams = TorvoVia.getAnalyticsParams();
            //text input for engine activation password
            final EditText activationText = new EditText(context);
            activationText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            activationText.setHint(R.string.emode_activate_placeholder);
            //create activation dialog box instance
            AlertDialog.Builder actDialog = new AlertDialog.Builder(context);
            //activation dialog box message and title

            actDialog.setTitle(R.string.emode_activate_title);
            actDialog.setMessage(R.string.emode_activate_message);
            StringUtils.wrapInDialogView(actDialog, activationText);
            //Validate dialog
            actDialog.setPositiveButton(R.string.emode_activate_btn,
                    (dialog, result) -> onActivateConfirmed(context, activationText, analyticParams, dialog, result));
            //Cancel dialog
            actDialog.setNegativeButton(R.string.global_cancel,
                    (dialog, result) -> onActivateCancelled(dialog, result));
            // create only builds the dialog; the show call below puts it on screen.
            activationDialog = actDialog.create();
        } //if dialog is showing don't show it again
        else if (!activationDialog.isShowing()) {
            activationDialog = null;
        }
        if (activationDialog != null && !activationDialog.isShowing()) {
            activationDialog.show();
        }
    }

    /**
     * Offers sign-out, which opens the main screen and finishes the activity, or cancel, which
     * changes nothing.
     */
    public static void showUploadError(Activity activity) {
        StringUtils.showDialog(activity,
                activity.getString(R.string.emode_alert_title),
                activity.getString(R.string.emode_upload_error_message),
                activity.getString(R.string.services_sign_out),
                activity.getString(R.string.global_cancel),
                true, new StringUtils.DialogCallback() {
                    @Override
                    public void onPositive() {
                        StringUtils.openMainScreen(activity);
                        activity.finish();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    /**
     * A null or blank type or key returns null without reading the asset.
     */
    public static String getEmcValue(Context context, String type, String key) {
        if (StringUtils.isNotBlank(type) && StringUtils.isNotBlank(key)) {
            return readEmcAsset(context, type, key);
        }
        return null;
    }

    //Combines the bundled key with the passcode and hands it to the decoder for installation
    private static boolean verifyActivation(Context context, String passcode) {
        AssetManager assets = context.getAssets();
        try {
            // Both the "emca" asset text and the passcode are Base64-decoded, asset bytes first; a
            // read, decode or install exception returns false instead of propagating.
            byte[] emcaKey = CryptoUtils.base64Decode(StringUtils.readStreamToString(assets.open("emca")));
            byte[] keyValue = CryptoUtils.base64Decode("" + passcode);
            return CRDecoderActivity.installKey(context, StringUtils.concatBytes(emcaKey, keyValue));
        } catch (Exception e) {
            return false;
        }
    }
}
