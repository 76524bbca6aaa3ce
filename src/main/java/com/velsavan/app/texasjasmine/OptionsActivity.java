package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvovia.libs.scanengine.ScanEngine;
import com.torvovia.libs.scanengine.ScanProfile;

import java.io.File;

/**
 * Activity/UI for the application OPTIONS.
 */
public class OptionsActivity extends BaseActivity implements View.OnClickListener
{
    /** Parent tab activity. */
    MainActivities mainActivities;

    /** Area holding the service-specific settings. */
    View serviceSettingsArea;

    /** Control to toggle scanning online (on the server). */
    CompoundButton onServerCheck;

    /** Control to mark saved duplicate scans as invalid. */
    CompoundButton invalidDuplicateCheck;

    /** Auto-next scan mode name label. */
    TextView autoNextModeName;

    /** Auto scan field description. */
    TextView autoNextModeDescrip;

    /** Play a confirmation sound on scans. */
    CompoundButton soundCheck;
    /** Enable the flashlight/torch when scanning starts. */
    CompoundButton flashlightCheck;
    /** Use the front-facing camera when scanning. */
    CompoundButton frontCameraCheck;
    /** Boost camera scan switch inside the inline camera row. */
    CompoundButton inlineCameraCheck;
    /** Enables continuous camera focus. */
    CompoundButton continuousFocusCheck;
    /** Enables an inverted color scan mode. */
    CompoundButton invertScanCheck;

    /** Keeps the screen on. */
    CompoundButton keepScreenOnCheck;

    /** Block all usage of camera scanning interface. */
    CompoundButton disableCameraScanCheck;

    /** Disables hardware acceleration. */
    CompoundButton disableHardwareAccelCheck;

    /** Vibrate on scans. */
    CompoundButton vibrateCheck;
    /** Show Zoom control on the screen. */
    CompoundButton zoomCheck;
    
    /** GPS location toggle. */
    CompoundButton gpsCheck;

    /** Orientation lock toggle. */
    CompoundButton rotationCheck;
    
    /** Inline camera row holding the boost camera scan switch. */
    View inlineCameraRow;

    /** Signed-in user label. */
    TextView signInAsText;
    
    /** Row with bluetooth switch. */
    View bluetoothRow;
    /** Bluetooth connection result. */
    TextView bluetoothStatusText;
    /** Bluetooth status toggle switch. */
    CompoundButton bluetoothCheck;

    /** Row with NFC enable/disable option. */
    View nfcRow;
    /** NFC reader status text. */
    TextView nfcStatusText;
    /** NFC enable/disable toggle switch. */
    CompoundButton nfcCheck;

    /** Upload saved scans row / button. */
    View uploadScansRow;
    /** Number of saved scans. */
    TextView savedScansText;

    /** Download offline database row. */
    View downloadDbRow;
    /** Offline database status. */
    TextView downloadStatusText;

    /** Remove offline database file. */
    View deleteDbRow;

    /** Auto sync row. */
    View autoSyncRow;

    /** CR Collect file list row. */
    View fileCollectRow;

    /** Shared QA session info row. */
    View sharedQaRow;
    /** Shared QA label. */
    TextView sharedQaLabel;

    /** Scanner mode picker row. */
    View sdproModeRow;

    /** Trigger scanning mode picker row. */
    View triggerModeRow;

    /** Total number of saved scans. */
    long savedScanCount;

    /**
     * Retrieves the stored decoder frame rect used for scan area hinting.
     *
     * @return saved frame, or null if unset or unreadable
     */
    static Rect readDecoderFrame()
    {
        // Stored per service. A value that does not parse is logged and treated as unset, so
        // callers only see a parsed Rect or null.
        Rect result = null;
        String storedFrame = getStringPref("sdprodecodeframe",
            null, true);
        try {
            if (storedFrame != null) {
                result = Rect.unflattenFromString(storedFrame);
            }
        }
        catch (Exception rectEx) {
            Log.e("readr", "Bad decoder frame pref", rectEx);
        }
        return result;
    }

    /**
     * Reads the saved engine scanner mode.
     *
     * @return scanner mode, defaulting to FRAMING if unset or invalid
     */
    static ScanEngine.ScannerMode readScannerMode()
    {
        // Seeded before the try so that an unknown stored name, which makes valueOf throw, still
        // yields FRAMING. The stored name must match an enum constant exactly, as saveScannerMode
        // writes it with name().
        ScanEngine.ScannerMode result = ScanEngine.ScannerMode.FRAMING;
        try {
            result = ScanEngine.ScannerMode.valueOf(getStringPref("sdproscannermode",
                ScanEngine.ScannerMode.FRAMING.name(), true));
        }
        catch (Exception modeEx) {
            Log.e("readr", "Bad scanner mode pref", modeEx);
        }
        return result;
    }

    /**
     * Reads the saved SD decoder trigger type.
     *
     * @return trigger type, or null if unset or invalid
     */
    static ScanEngine.TriggerMode readTriggerType()
    {
        // Any stored name that is not a TriggerMode constant makes valueOf throw. It is logged and
        // read as null, the same result as an unset key.
        ScanEngine.TriggerMode result = null;
        try {
            String storedTrigger = getStringPref("sdprotriggertype", null, true);
            if (storedTrigger != null) {
                result = ScanEngine.TriggerMode.valueOf(storedTrigger);
            }
        }
        catch (Exception triggerEx) {
            Log.e("readr", "Bad trigger scanning type pref", triggerEx);
        }
        return result;
    }

    /**
     * Returns the service-scoped storage key string.
     *
     * @param baseKey base key without service scope
     * @return service-scoped storage key, or null if session not available
     */
    protected static String serviceKey(String baseKey)
    {
        String result = null;
        AppSettings currentServiceConfig = MainActivities.currentInstance != null
            ? MainActivities.currentInstance.activeService : null;
        result = serviceScopedKey(baseKey, currentServiceConfig);
        return result;
    }

    /**
     * Returns a service-scoped storage key for a given service config. Keys are
     * formatted as: userId_u_serviceId_baseKey
     *
     * @param baseKey base key without service scope
     * @param serviceConfig service config, or null
     * @return service-scoped storage key, or null if session is unavailable
     */
    protected static String serviceScopedKey(String baseKey, AppSettings serviceConfig)
    {
        String result = null;
        if (TorvoVia.session != null && TorvoVia.session.currentSession != null && serviceConfig != null) {
            // Example: userId 42, serviceId 7 and baseKey "syms" give "42_u_7_syms". Returns null
            // without a session or service config.
            result = TorvoVia.session.currentSession.userId + "_u_" + serviceConfig.id + "_" + baseKey;
        }
        return result;
    }

    /**
     * Reads an integer preference scoped to the current service.
     *
     * @param baseKey base key without service scope
     * @param defaultValue default if not found
     * @return stored integer value or defaultValue
     */
    static int getServiceInt(String baseKey, int defaultValue)
    {
        int result = defaultValue;
        String scopedKey = serviceKey(baseKey);
        // Without a scoped key, session or preferences, the default is returned.
        if (scopedKey != null && TorvoVia.session != null && TorvoVia.session.prefs != null) {
            result = TorvoVia.session.prefs.getInt(scopedKey, defaultValue);
        }
        return result;
    }

    /**
     * Reads a string preference scoped to the current service.
     *
     * @param baseKey base key without service scope
     * @return stored string value or null
     */
    static String getServiceString(String baseKey)
    {
        String result = null;
        String scopedKey = serviceKey(baseKey);
        if (scopedKey != null && TorvoVia.session != null && TorvoVia.session.prefs != null) {
            result = TorvoVia.session.prefs.getString(scopedKey, null);
        }
        return result;
    }

    /**
     * Applies the hardware acceleration preference to the window and sets the layer type of the view.
     *
     * @param pWindow window to modify
     * @param pView view to modify
     */
    static void applyHardwareAccel(Window pWindow, View pView)
    {
        boolean hardwareOverride = TorvoVia.session != null
            && TorvoVia.session.currentSession != null
            && TorvoVia.session.currentSession.hardwareAccelDisabled;
        // When the session disables hardware acceleration, the window flag is never set, whatever
        // the preference holds. An unset preference counts as not disabled, as on the options
        // switch.
        if (pWindow != null && !hardwareOverride
                && !getBooleanPref("disablehardwareaccel", false)) {
            pWindow.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Also check whether the specific object needs to be set.
        if (pView != null) {
            // The view's layer type is set whenever a view is passed, independent of the
            // preference and the session override.
            int accelType = View.LAYER_TYPE_SOFTWARE;
            // Web views use a hardware layer, all others a software layer.
            if (pView instanceof WebView) {
                accelType = View.LAYER_TYPE_HARDWARE;
            }
            pView.setLayerType(accelType, null);
        }
    }

    /**
     * Determines whether camera scanning is disabled.
     *
     * @return true if camera scanning is locked off by the active service or disabled in the preferences
     */
    static boolean isHardwareScanEnabled()
    {
        AppSettings currentActive = MainActivities.currentInstance != null
            ? MainActivities.currentInstance.activeService : null;
        // A service lock takes precedence. The preference can add a lock but cannot lift the
        // service's.
        boolean serviceLock = currentActive != null && currentActive.blockCameraScan;
        return serviceLock || getBooleanPref("disablecamerascan", false);
    }

    /**
     * Checks whether no SD engine service is in use: the active service if there is one,
     * otherwise all services of the session.
     *
     * @return true if no SD engine service is in use
     */
    static boolean isLegacyMode()
    {
        boolean notSdEngine = true;

        // With an active service, only that service counts. Without one, every service of the
        // session is checked, which requires TorvoVia.session.currentSession to be set. An empty
        // service list counts as no SD engine.
        if (MainActivities.currentInstance != null && MainActivities.currentInstance.activeService != null) {
            notSdEngine = !MainActivities.currentInstance.activeService.usesExternalDecoder();
        }
        else {
            for (AppSettings svc : TorvoVia.session.currentSession.services) {
                if (svc.usesExternalDecoder()) {
                    notSdEngine = false;
                    break;
                }
            }
        }

        return notSdEngine;
    }

    /**
     * Updates the auto-next scan mode label based on the active service setting.
     */
    private void updateAutoNextLabel()
    {
        int setting;
        AppSettings currentActive = mainActivities != null ? mainActivities.activeService : null;
        // A service value above 0 overrides the user's stored choice. Otherwise the per-service
        // preference is read, defaulting to 0.
        if (currentActive != null && currentActive.autoNextType > 0) {
            setting = currentActive.autoNextType;
        }
        else {
            setting = TorvoVia.session.prefs.getInt(autoNextKey(), 0);
        }
        TextView label = findViewById(R.id.autoNextScanModeName);
        TextView desc = findViewById(R.id.autoNextScanModeDescrip);
        label.setText(getString(R.string.settings_auto_scan_title) + ": " + AutoNextPicker.getAutoScanLabel(setting, this));
        desc.setText(AutoNextPicker.getAutoScanDescription(setting, this));
    }

    /**
     * Updates the camera focus mode label, only shown for SD mode.
     */
    private void updateFocusModeLabel()
    {
        View focusRow = findViewById(R.id.optionsFocusMode);
        // The row is hidden unless the active service uses the SD engine, and nothing else is
        // updated then.
        boolean isSd = mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.usesExternalDecoder();
        focusRow.setVisibility(isSd ? View.VISIBLE : View.GONE);
        if (isSd) {
            // Fallback order: the account-level saved focus mode, then the mode CameraFocus
            // reports for the device, then the localized "unknown" label.
            String savedMode = getStringPref("camerafocusmode", null, false);
            if (savedMode == null) {
                savedMode = CameraFocus.getFocusMode(this);
                if (savedMode == null) {
                    savedMode = getString(R.string.global_se_mode_unknown);
                }
            }
            TextView modeText = findViewById(R.id.optionsFocusModeName);
            modeText.setText(getString(R.string.settings_focus_mode_title) + " " + Html.fromHtml("<b>" + savedMode + "</b>"));
        }
    }

    /**
     * Shows the scanner mode given by the service's scan profile.
     *
     * @param pProfile       scanner settings obtained from server
     */
    private void applyScannerProfile(ScanProfile pProfile)
    {
        ScanEngine.ScannerMode cameraSetting = ScanEngine.ScannerMode.getScannerMode(pProfile.getScannerModeString());
        if (cameraSetting == null) {
            // An unrecognized profile mode still shows the row and records DEFAULT in
            // extraSettings. The labels are then rewritten for a null mode, so this call must come
            // after showScannerMode, which writes DEFAULT's labels.
            showScannerMode(ScanEngine.ScannerMode.DEFAULT);
            updateScannerModeText(null);
        }
        else {
            showScannerMode(cameraSetting);
        }
    }

    /**
     * Shows or hides the scanner mode row based on the given mode.
     *
     * @param pMode scanner mode to show, or null to hide the row
     */
    private void showScannerMode(ScanEngine.ScannerMode pMode)
    {
        // Null hides the row and leaves extraSettings as it was. A non-null mode is stored in
        // extraSettings before the labels are updated.
        sdproModeRow.setVisibility(pMode != null ? View.VISIBLE : View.GONE);
        if (pMode != null) {
            mainActivities.extraSettings = pMode;
            updateScannerModeText(pMode);
        }
    }

    /**
     * Updates the scanner mode name and description labels.
     *
     * @param pMode scanner mode, or null
     */
    private void updateScannerModeText(ScanEngine.ScannerMode pMode)
    {
        TextView modeName = findViewById(R.id.sdproModeName);
        TextView modeDescrip = findViewById(R.id.sdproModeDescrip);
        modeName.setText(getString(R.string.global_se_mode_label) + ": " + ScannerModePicker.getModeName(pMode, this));
        modeDescrip.setText(ScannerModePicker.describeMode(pMode, this));
    }

    /**
     * Updates trigger mode row visibility based on service type and lock state.
     */
    private void updateTriggerVisibility()
    {
        // Shown only for SD-engine services whose scanner mode is not locked.
        if (mainActivities.activeService != null && mainActivities.activeService.usesExternalDecoder()
                && !mainActivities.activeService.isScannerModeLocked()) {
            triggerModeRow.setVisibility(View.VISIBLE);
            // The saved per-service trigger is only a fallback. A scan profile's trigger replaces
            // it, whatever the profile returns.
            ScanEngine.TriggerMode mode = readTriggerType();
            ScanProfile profile = mainActivities.activeService.decoderProfile;
            if (profile != null) {
                mode = profile.getTriggerScanningType();
            }
            updateTriggerText(mode);
        }
        else {
            triggerModeRow.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the trigger mode name and description labels.
     *
     * @param pMode trigger mode to describe
     */
    private void updateTriggerText(ScanEngine.TriggerMode pMode)
    {
        TextView modeName = findViewById(R.id.triggerModeName);
        TextView modeDescrip = findViewById(R.id.triggerModeDescrip);
        modeName.setText(getString(R.string.global_se_trigger_label) + ": " + TriggerTypePicker.labelOf(pMode, this));
        modeDescrip.setText(TriggerTypePicker.descriptionOf(pMode, this));
    }

    /**
     * Removes a preference key, scoped to a service when provided.
     *
     * @param baseKey base key without service scope
     * @param serviceConfig service config, or null for account-level key
     * @return true if the preference was removed successfully
     */
    static boolean removeServiceKey(String baseKey, AppSettings serviceConfig)
    {
        boolean result = false;
        if (TorvoVia.SessionHolder.isReady()) {
            // A null service config removes the account-level key instead. Nothing is removed, and
            // false is returned, when the gate is not ready or no key can be built.
            String scopedKey = serviceConfig == null ? globalKey(baseKey) : serviceScopedKey(baseKey, serviceConfig);
            if (scopedKey != null) {
                result = TorvoVia.session.editor.remove(scopedKey).commit();
            }
        }
        return result;
    }

    /**
     * Sets a boolean preference value.
     *
     * @param p_key      CR Preference name
     * @param p_value    CR Preference value
     * @return TRUE, if saved successfully.
     */
    protected static boolean setBooleanPref(String p_key, boolean p_value)
    {
        boolean retVal = false;

        if (TorvoVia.SessionHolder.isReady()) {
            TorvoVia.session.editor.putBoolean(globalKey(p_key), p_value);
            // commit writes synchronously and returns whether the write succeeded. Before the gate
            // is ready nothing is written and false is returned.
            retVal = TorvoVia.session.editor.commit();
        }
        return retVal;
    }

    /**
     * Saves a string preference value under the given key.
     *
     * @param p_key      CR Preference name
     * @param p_value    CR Preference value
     * @param p_perSrv   determines if the key is created from the current service config
     * @return TRUE, if saved successfully.
     */
    protected static boolean putStringPref(String p_key, String p_value, boolean p_perSrv)
    {
        boolean retVal = false;

        if (TorvoVia.SessionHolder.isReady()) {
            // With p_perSrv the value goes under the current service's key, otherwise under the
            // account-level key.
            String key = p_perSrv ? serviceKey(p_key) : globalKey(p_key);
            TorvoVia.session.editor.putString(key, p_value);
            retVal = TorvoVia.session.editor.commit();
        }
        return retVal;
    }

    /**
     * Saves the decoder rect for later use.
     *
     * @param pRect decoder frame to save
     * @return TRUE, if saved successfully.
     */
    static boolean putCameraSetting(Rect pRect)
    {
        boolean result = false;
        if (pRect != null) {
            // Rect.flattenToString writes "left top right bottom". Rect(10, 20, 300, 400) is
            // stored as "10 20 300 400", the form readDecoderFrame parses back with
            // unflattenFromString. A null rect writes nothing and returns false.
            String storedFrame = pRect.flattenToString();
            result = putStringPref("sdprodecodeframe", storedFrame, true);
        }
        return result;
    }

    /**
     * Saves the scanner mode to the application preferences.
     *
     * @param pMode scanner mode preferred
     * @return TRUE, if saved successfully.
     */
    static boolean saveScannerMode(ScanEngine.ScannerMode pMode)
    {
        boolean retVal = false;
        if (pMode != null) {
            retVal = putStringPref("sdproscannermode", pMode.name(), true);
        }
        return retVal;
    }

    /**
     * Saves the trigger type to the application preferences.
     *
     * @param pTrigType trigger type, or null to store "disabled"
     * @return TRUE, if saved successfully.
     */
    static boolean saveTriggerType(ScanEngine.TriggerMode pTrigType)
    {
        // Null is written as the name "disabled" rather than removing the key. Reading goes
        // through readTriggerType, which returns null for any name that is not a TriggerMode
        // constant.
        String storedName = pTrigType == null ? "disabled" : pTrigType.name();
        return putStringPref("sdprotriggertype", storedName, true);
    }

    /**
     * Stores an integer preference scoped to the current service.
     *
     * @param baseKey base key without service scope
     * @param value integer value to store
     * @return true if the preference was stored successfully
     */
    static boolean putServiceInt(String baseKey, int value)
    {
        boolean result = false;
        String scopedKey = serviceKey(baseKey);
        // Nothing is stored, and false is returned, when no service-scoped key can be built.
        if (scopedKey != null && TorvoVia.session != null && TorvoVia.session.editor != null) {
            result = TorvoVia.session.editor.putInt(scopedKey, value).commit();
        }
        return result;
    }

    /**
     * Applies a color filter to a drawable and returns it.
     *
     * @param pDrawable drawable to tint
     * @param pColorId color resource ID
     * @param pContext context for resource resolution
     * @return tinted drawable
     */
    static Drawable tintDrawable(Drawable pDrawable, int pColorId, Context pContext)
    {
        // The passed drawable itself gets the filter, and the same instance is returned. SRC_ATOP
        // paints the color over the drawable's own pixels while keeping its transparency.
        pDrawable.setColorFilter(pContext.getResources().getColor(pColorId), PorterDuff.Mode.SRC_ATOP);
        return pDrawable;
    }

    /**
     * Applies a tint to all compound drawables of a TextView.
     *
     * @param pView text view whose drawables will be tinted
     * @param pColorId color resource ID
     */
    static void tintCompoundDrawables(TextView pView, int pColorId)
    {
        // getCompoundDrawables returns the left, top, right and bottom drawables. Unset positions
        // are null and skipped.
        for (Drawable drawable : pView.getCompoundDrawables()) {
            if (drawable != null) {
                tintDrawable(drawable, pColorId, pView.getContext());
            }
        }
    }

    /**
     * Generates an account-scoped key with {@code _a_} separator.
     *
     * @param baseKey base key without scope prefix
     * @return account-scoped key, or null if session unavailable
     */
    private static String globalKey(String baseKey)
    {
        String result = null;
        if (TorvoVia.session != null && TorvoVia.session.currentSession != null) {
            // Example: userId 42 and baseKey "sound" give "42_a_sound". The "_a_" separator keeps
            // account-level keys apart from the "_u_" service-scoped keys built on the same base
            // key.
            result = TorvoVia.session.currentSession.userId + "_a_" + baseKey;
        }
        return result;
    }

    /**
     * Retrieves a stored boolean preference.
     * 
     * @param p_key            CR Preference name
     * @param p_defaultValue   default value when key does not exist
     * @return stored value
     */
    protected static boolean getBooleanPref(String p_key, boolean p_defaultValue)
    {
        // Returns the default unchanged until the gate is ready.
        Boolean retVal = p_defaultValue;

        if (TorvoVia.SessionHolder.isReady()) {
            retVal = TorvoVia.session.prefs.getBoolean(globalKey(p_key), p_defaultValue);
        }
        return retVal;
    }

    /**
     * Retrieves a stored string value.
     * 
     * @param p_key            CR Preference name
     * @param p_defaultValue   default value when key does not exist
     * @param p_perSrv         determines if the key is created from the current service config
     * @return stored value
     */
    protected static String getStringPref(String p_key, String p_defaultValue, boolean p_perSrv)
    {
        String retVal = p_defaultValue;

        // Same scoping as putStringPref, so reads and writes must pass the same p_perSrv to reach
        // the same key.
        if (TorvoVia.SessionHolder.isReady()) {
            String key = p_perSrv ? serviceKey(p_key) : globalKey(p_key);
            retVal = TorvoVia.session.prefs.getString(key, p_defaultValue);
        }
        return retVal;
    }

    /**
     * Gets the to be used CR Preference key for auto-scan functionality.
     *
     * @return auto-scan preference key
     */
    protected static String autoNextKey()
    {
        // Before the gate is ready the fixed key "1" is returned, which is also the fallback of
        // getNumericModeKey. Once ready, the result can still be null when no session or active service is
        // available.
        String retVal = "1";

        if (TorvoVia.SessionHolder.isReady()) {
            retVal = serviceKey("autonext");
        }
        return retVal;
    }

    /**
     * Gets the to be used CR Preference key for manual entry.
     *
     * @return mentry preference key
     */
    protected static String getNumericModeKey()
    {
        // Same fallback "1" as autoNextKey. Callers get a service-scoped key only once the gate is
        // ready.
        String retVal = "1";

        if (TorvoVia.SessionHolder.isReady()) {
            retVal = serviceKey("mentry");
        }
        return retVal;
    }

    /**
     * Re-loads the GUI or current options page / menu.
     */
    public void refreshOptions()
    {
        boolean deviceHasFrontCam = StringUtils.hasFrontCamera(this);
        boolean tabHasService = mainActivities.activeService != null;
        boolean internalScanner = isLegacyMode();
        
        // Camera options depend on the device camera and on the scanner in use.
        frontCameraCheck.setVisibility(deviceHasFrontCam ? View.VISIBLE : View.GONE);
        // Continuous focus and inverted scan are offered only when no SD engine is in use. The
        // inline camera row is the reverse and also needs the scanner mode unlocked.
        continuousFocusCheck.setVisibility(internalScanner ? View.VISIBLE : View.GONE);
        invertScanCheck.setVisibility(internalScanner ? View.VISIBLE : View.GONE);
        // Sticky scanner mode suppresses the inline camera option.
        boolean modeLocked = tabHasService && mainActivities.activeService.isScannerModeLocked();
        inlineCameraRow.setVisibility(!internalScanner && !modeLocked ? View.VISIBLE : View.GONE);

        // Update all labels, including the signed user.
        if (signInAsText != null) {
            // Strip the SSO prefix from the user name.
            String rawUsername = TorvoVia.session.currentSession.appId;
            // Removes "_cr_sso__" + accountId + "_" wherever it occurs. With accountId 5, appId
            // "_cr_sso__5_user1" becomes "<b>user1</b>". An appId without that prefix is shown
            // unchanged.
            rawUsername = "<b>" + rawUsername.replace("_cr_sso__" + TorvoVia.session.currentSession.accountId + "_", "") + "</b>";
            // Update the GUI with inner username.
            signInAsText.setText(TorvoVia.formatHtml(rawUsername, getString(R.string.settings_signed_user_title)));
        }

        // Set up the rotation setting option based on the checkbox displayed.
        rotationCheck.setChecked(TorvoVia.isOrientationLocked());

        // Bluetooth/Hardware Connections:
        if (BluetoothActivity.isBluetoothAvailable()) {
            boolean isConnected = BluetoothActivity.isConnected(this);
            int connectionText = isConnected ? R.string.settings_bluetooth_connected : R.string.settings_bluetooth_disconnected_title;
            bluetoothRow.setVisibility(View.VISIBLE);
            bluetoothStatusText.setText(Html.fromHtml(getText(connectionText).toString()));
            bluetoothCheck.setChecked(isConnected);
        }
        else {
            bluetoothRow.setVisibility(View.GONE);
        }

        // NFC reader option: hide when no NFC hardware, show toggle state otherwise
        if (NfcHelper.isNfcSupported(this)) {
            boolean nfcOn = NfcHelper.isNfcEnabled(this);
            int nfcText = nfcOn ? R.string.settings_nfc_enabled : R.string.settings_nfc_disabled_title;
            nfcRow.setVisibility(View.VISIBLE);
            nfcStatusText.setText(Html.fromHtml(getText(nfcText).toString()));
            nfcCheck.setChecked(nfcOn);
        }
        else {
            nfcRow.setVisibility(View.GONE);
        }

        // Service settings are only shown when a service is active.
        serviceSettingsArea.setVisibility(tabHasService ? View.VISIBLE : View.GONE);

        // Show Auto-Sync row only when the service offers it
        boolean hasAutoSync = false;
        if (tabHasService && mainActivities.activeService.hasAutoSync()) {
            hasAutoSync = true;
        }
        autoSyncRow.setVisibility(hasAutoSync ? View.VISIBLE : View.GONE);

        // CR Collect: show file list row only for CR Collect services
        boolean hasFileCollect = false;
        if (tabHasService && mainActivities.activeService.hasCollectQuestion) {
            hasFileCollect = true;
        }
        fileCollectRow.setVisibility(hasFileCollect ? View.VISIBLE : View.GONE);

        // Shared QA session.
        boolean hasSharedQa = tabHasService && mainActivities.activeService.hasSharedSubmit;
        sharedQaRow.setVisibility(hasSharedQa ? View.VISIBLE : View.GONE);
        if (sharedQaRow.getVisibility() == View.VISIBLE) {
            sharedQaLabel.setText(mainActivities.activeService.statusTitle(R.string.settings_session_info_title, this));
            tintCompoundDrawables(sharedQaLabel, android.R.color.black);
        }

        // Reset first so the count never carries over from an earlier refresh when the upload row
        // ends up hidden. The row appears only with an active service, a non-null
        // uploadRetryCount, auto sync off and at least one saved scan.
        savedScanCount = 0;
        if (!tabHasService || mainActivities.uploadRetryCount == null) {
            uploadScansRow.setVisibility(View.GONE);
        }
        else {
            savedScanCount = MainActivities.countSavedScans();
            boolean autoUpdate = !MainActivities.shouldAutoSync();
            uploadScansRow.setVisibility(autoUpdate && savedScanCount > 0 ? View.VISIBLE : View.GONE);
            if (uploadScansRow.getVisibility() == View.VISIBLE) {
                savedScansText.setText(TorvoVia.formatHtml("<b>" + savedScanCount + "</b>", getString(R.string.settings_upload_scan_title)));
            }
        }

        // Reset the option field for downloading database first.
        deleteDbRow.setVisibility(View.GONE);

        // Detection for a local database.
        if (!tabHasService || !mainActivities.activeService.isOnDeviceDatabase()) {
            downloadDbRow.setVisibility(View.GONE);
        }
        else {
            // The delete row was hidden above, so it shows only when the database has a nonzero
            // size. A size of 0 counts as missing and only offers the download.
            File saveDb = this.getDatabasePath(mainActivities.activeService.dbFileName(this));
            // Show the download button when the database is missing.
            if (mainActivities.activeService.getDatabaseSize(this) == 0) {
                downloadStatusText.setText(R.string.settings_db_missing);
                downloadDbRow.setVisibility(View.VISIBLE);
            }
            else {
                deleteDbRow.setVisibility(View.VISIBLE);
                // Stop DB checks when not needed.
                boolean autoUpdate = mainActivities.activeService.hasDbInfoUrl();
                // With database checks off, the download row is always shown and isDownloadNeeded
                // is not called. With checks on, it shows only when a download is needed.
                boolean showButton = !autoUpdate || DatabaseChecker.isDownloadNeeded(mainActivities.activeService,
                                                   false);
                downloadDbRow.setVisibility(showButton ? View.VISIBLE : View.GONE);
                downloadStatusText.setText(TorvoVia.formatHtml(MainActivities.formatDateMillis(saveDb.lastModified()),
                                               getString(R.string.settings_last_download_title)));
            }
        }

        // These read the stored preferences. The profile and lock checks below run afterwards and
        // override zoom, front camera, inverted scan and the other locked options, so they must
        // stay after these calls.
        soundCheck.setChecked(getBooleanPref("sound", true));
        flashlightCheck.setChecked(getBooleanPref("flashlight", false));
        frontCameraCheck.setChecked(getBooleanPref("frontcam", false));
        inlineCameraCheck.setChecked(getBooleanPref("boostcamerascan", false));
        continuousFocusCheck.setChecked(getBooleanPref("contifocus", false));
        invertScanCheck.setChecked(getBooleanPref("invertscan", false));
        keepScreenOnCheck.setChecked(getBooleanPref("keepscreenon", false));
        vibrateCheck.setChecked(getBooleanPref("vibrate", false));
        zoomCheck.setChecked(getBooleanPref("zoom_visible", false));
        updateAutoNextLabel();
        updateTriggerVisibility();
        updateFocusModeLabel();

        // Display only supported options relative to the active service.
        if (mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.decoderProfile != null) {
            applyScannerProfile(mainActivities.activeService.decoderProfile);
            // Disable specific options from profile flags.
            if (mainActivities.activeService.decoderProfile.isFrontCamera()) {
                // A profile that requires the front camera forces the switch on and disables it.
                // The stored preference is not changed.
                frontCameraCheck.setChecked(true);
                frontCameraCheck.setEnabled(false);
            }
            // The profile fixes the zoom visibility when it defines one.
            if (mainActivities.activeService.decoderProfile.hasZoomVisible()) {
                boolean isChecked = mainActivities.activeService.decoderProfile.isZoomVisible();
                zoomCheck.setChecked(isChecked);
                zoomCheck.setEnabled(false);
            }
            else {
                zoomCheck.setEnabled(true);
            }
        }
        else {
            // Without a profile, the mode kept in extraSettings is shown again. Null hides the
            // row.
            showScannerMode(mainActivities.extraSettings);
            frontCameraCheck.setEnabled(true);
            zoomCheck.setEnabled(true);
        }

        boolean enableSavedDuplicateOption = !(mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.duplicateScansValue != null);
        boolean isSavedDuplicateInvalid = mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.deviceDuplicateScans;
        invalidDuplicateCheck.setChecked(isSavedDuplicateInvalid);
        String invalidDuplicateText = (mainActivities != null && mainActivities.activeService != null)
                                             ? (mainActivities.activeService.isDuplicatesDisabled() ? getString(R.string.settings_duplicate_invalid_title) : getString(R.string.settings_mark_duplicate_scan_invalid))
                                             : getString(R.string.settings_mark_duplicate_scan_invalid);
        invalidDuplicateCheck.setText(invalidDuplicateText);
        invalidDuplicateCheck.setEnabled(enableSavedDuplicateOption);

        // The switch shows on when the service enables GPS or locks it. Either lock disables the
        // switch.
        boolean showGpsOption = (mainActivities != null && mainActivities.activeService != null) && (mainActivities.activeService.gpsEnabled || mainActivities.activeService.gpsPropEnabled);
        boolean isGpsLocked = (mainActivities != null && mainActivities.activeService != null) && (mainActivities.activeService.gpsQuestion || mainActivities.activeService.gpsPropEnabled);
        gpsCheck.setChecked(showGpsOption);
        gpsCheck.setEnabled(!isGpsLocked);

        boolean showOnlineOption = (mainActivities != null && mainActivities.activeService != null) && mainActivities.activeService.isOnlineScanning();
        boolean isOnlineLocked = (mainActivities != null && mainActivities.activeService != null) && mainActivities.activeService.onlineOnly;
        onServerCheck.setChecked(showOnlineOption);
        onServerCheck.setEnabled(!isOnlineLocked);
        onServerCheck.setVisibility((mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.isOnDevice()) ? View.GONE : View.VISIBLE);

        // Apply service-level locks to the camera options.
        boolean camScanLocked = (mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.blockCameraScan);
        boolean invertLocked = (mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.invertedBarcode);
        // A service lock forces the switch on and disables it. The preference is only reflected
        // while unlocked. Hardware acceleration and inverted scan follow the same rule below.
        disableCameraScanCheck.setChecked(camScanLocked || getBooleanPref("disablecamerascan", false));
        disableCameraScanCheck.setEnabled(!camScanLocked);

        // The session may lock the hardware acceleration preference.
        boolean hardwareLocked = (mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.userSession.hardwareAccelDisabled);
        // The lock is read from the active service's session, so that session must be set whenever
        // a service is active.
        disableHardwareAccelCheck.setChecked(hardwareLocked || getBooleanPref("disablehardwareaccel", false));
        disableHardwareAccelCheck.setEnabled(!hardwareLocked);
        invertScanCheck.setChecked(invertLocked || getBooleanPref("invertscan", false));
        invertScanCheck.setEnabled(!invertLocked);
    }

    /**
     * Opens the Bluetooth configuration activity after verifying required permissions.
     *
     * @param view calling view (Switch to reset if permissions are missing)
     */
    public void configBT(View view)
    {
        // From Android 12 (API 31), the Bluetooth screen opens only when the four Bluetooth
        // permissions and both location permissions are granted. Earlier versions open it
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Check for granted permissions first, including the Bluetooth scan and connect permissions.
            boolean allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            allowed = allowed && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
            allowed = allowed && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            allowed = allowed && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

            // One toast per missing group, so both may appear on the same click.
            if (!allowed) {
                String message = getParent().getString(R.string.global_permission_required) + " " + Manifest.permission.BLUETOOTH;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }

            // Ensure both coarse and fine location permissions are available.
            boolean locationAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            locationAllowed = locationAllowed && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!locationAllowed) {
                String message = getParent().getString(R.string.global_permission_required) + " " + Manifest.permission.ACCESS_COARSE_LOCATION;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }

            allowed = allowed && locationAllowed;

            if (!allowed) {
                // The click has already turned the switch on. It is set back to off because the
                // Bluetooth screen is not opened.
                if (view instanceof Switch) {
                    ((Switch)view).setChecked(false);
                }
                String[] permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN};
                // Requested through the parent activity with request code 0. The Bluetooth screen
                // is not opened on this click even if the user grants the permissions.
                ActivityCompat.requestPermissions(getParent(), permissions, 0);
                return;
            }
        }
        final Intent intent = new Intent(this, BluetoothActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the NFC configuration.
     *
     * @param view calling view (unused)
     */
    public void configNFC(View view)
    {
        NfcHelper.openNfcSettings(this);
    }

    /**
     * Opens the symbology picker.
     *
     * @param view calling view (unused)
     */
    public void configSymbologies(View view)
    {
        MainActivities currentActivity = MainActivities.currentInstance;
        // Falls back to the parent activity when no current instance is recorded, and records it
        // for later calls.
        if (currentActivity == null  && getParent() instanceof MainActivities) {
            currentActivity = (MainActivities)getParent();
            MainActivities.currentInstance = currentActivity;
        }

        // Open the symbologies activity with appropriate preconditions.
        if (currentActivity == null || currentActivity.activeService == null) {
            Toast.makeText(this, R.string.settings_symbology_error, Toast.LENGTH_SHORT).show();
        } else {
            final Intent symbologyIntent = new Intent(currentActivity, SymbologyActivity.class);
            symbologyIntent.putExtra("SYMBOLOGY_ENGINE",
                currentActivity.activeService.usesExternalDecoder() ? "ENGINE_SD" : "ENGINE_ZX");
            String serviceSyms = currentActivity.activeService.decoderProfile == null ? null : currentActivity.activeService.decoderProfile.getSymbologiesString();
            // Symbologies defined by the service are passed read-only, taking the profile first
            // and then the service defaults. The user's own list is used only when the service
            // defines none.
            if (currentActivity.activeService.symbologies != null || serviceSyms != null) {
                symbologyIntent.putExtra("SYMBOLOGY_EDITABLE", false);
                symbologyIntent.putExtra("SYMBOLOGY_SELECTED", serviceSyms != null ? serviceSyms : currentActivity.activeService.symbologies);
            }
            else {
                // Concatenating with "" turns a null scoped key into the literal key "null"
                // instead of passing null. onActivityResult builds the key the same way, so the
                // saved list is read from where it was written.
                symbologyIntent.putExtra("SYMBOLOGY_SELECTED", TorvoVia.session.prefs.getString("" + serviceKey("syms"), null));
            }
            // Started from the parent activity with request code 1.
            currentActivity.startActivityForResult(symbologyIntent, 1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
    {
        // The request code is not checked, so any successful result carrying data is taken as a
        // symbology selection.
        if (pResultCode == Activity.RESULT_OK && pData != null) {
            try {
                // Retrieve all symbologies that were marked as enabled.
                String enabledSyms = pData.getStringExtra("SYMBOLOGY_SELECTED");
                // Same key expression as configSymbologies. A missing extra puts null, which
                // SharedPreferences treats as removing the key.
                TorvoVia.session.editor.putString("" + serviceKey("syms"), enabledSyms);
                TorvoVia.session.editor.commit();
            }
            catch (Exception symEx) {
                Log.e("readr", "ScanActivity failed to handle result!", symEx);
            }
        }
    }

    /**
     * {@inheritDoc}
     * Proxies the call to onBackPressed in the MainActivities.
     */
    @Override
    public void onBackPressed()
    {
        // Requires mainActivities, which onCreate sets from the parent.
        mainActivities.onBackPressed();
    }

    /**
     * {@inheritDoc}
     * Handles clicks on the various options in the settings page.
     */
    @Override
    public void onClick(View pView)
    {
        // Every branch runs inside this try. A failure is logged and the remaining steps of that
        // branch are skipped.
        try {
            if (pView.getId() == R.id.optionsSignInAs) {
                mainActivities.showSignOutWarning();
            }
            else if (pView.getId() == R.id.optionsUploadScans) {
                mainActivities.uploadScans(this, null, false);
            }
            else if (pView.getId() == R.id.optionsDownloadDb) {
                mainActivities.startDbCheck();
            }
            else if (pView.getId() == R.id.deleteDB) {
                final DialogInterface.OnClickListener deleteResponse = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int pButton)
                    {
                        // Only the delete button acts; cancel has no listener.
                        if (pButton == Dialog.BUTTON_POSITIVE) {
                            // Obtain the actual file name and reference to the local DB.
                            final File defaultDbFile = OptionsActivity.this.getDatabasePath(mainActivities.activeService.dbFileName(
                                                                                              OptionsActivity.this));
                            if (defaultDbFile != null && defaultDbFile.exists()) {
                                // Check if the database was successfully deleted and show an update toast.
                                boolean deleted = defaultDbFile.delete();
                                // After a successful delete, the tab switches to services and the
                                // offline database is ensured, and the refresh below is skipped. A
                                // failed delete or a missing file only refreshes this page.
                                if (deleted) {
                                    Toast.makeText(OptionsActivity.this, R.string.db_delete_confirmed, Toast.LENGTH_SHORT).show();
                                    // Reset the active service tab in order to complete the process.
                                    OptionsActivity.this.mainActivities.switchTab("services");
                                    OptionsActivity.this.mainActivities.ensureOfflineDb(mainActivities);
                                    return;
                                }
                                else {
                                    Toast.makeText(OptionsActivity.this, R.string.db_could_not_delete, Toast.LENGTH_SHORT).show();
                                }
                            }
                            OptionsActivity.this.refreshOptions();
                        }
                    }
                };
                final AlertDialog alert = new AlertDialog.Builder(OptionsActivity.this)
                                              .setPositiveButton(R.string.global_delete, deleteResponse)
                                              .setNegativeButton(R.string.global_cancel, null)
                                              .setTitle(R.string.db_delete_database_msg)
                                              .setMessage(R.string.db_redownload_db_msg).create();
                alert.show();
            }
            else if (pView.getId() == R.id.optionsRotationCB) {
                TorvoVia.toggleOrientation(this);
                rotationCheck.setChecked(TorvoVia.isOrientationLocked());
            }
            else if (pView.getId() == R.id.optionsSoundCB) {
                String key = "sound";
                boolean enabled = soundCheck.isChecked();
                // The in-memory flag is updated along with the stored preference.
                MainActivities.currentInstance.soundEnabled = enabled;
                setBooleanPref(key, enabled);
            }
            else if (pView.getId() == R.id.optionsFlashlightCB) {
                setBooleanPref("flashlight", flashlightCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsFrontCameraCB) {
                setBooleanPref("frontcam", frontCameraCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsZoomCB) {
                setBooleanPref("zoom_visible", zoomCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsInlineCamera) {
                // A click on the row does not toggle the switch, so this handler flips it and
                // saves the new state. A click on the switch itself has already toggled it and
                // only needs saving.
                inlineCameraCheck.setChecked(!inlineCameraCheck.isChecked());
                setBooleanPref("boostcamerascan", inlineCameraCheck.isChecked());
            }
            else if (pView == inlineCameraCheck) {
                // The switch inside the inline camera row was clicked directly.
                setBooleanPref("boostcamerascan", inlineCameraCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsInvertScanCB) {
                setBooleanPref("invertscan", invertScanCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsContinuousFocusCB) {
                setBooleanPref("contifocus", continuousFocusCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsKeepScreenOnCB) {
                setBooleanPref("keepscreenon", keepScreenOnCheck.isChecked());
                // Applied at once to the host activity as well as stored.
                MainActivities.applyKeepScreenOn(mainActivities);
            }
            else if (pView.getId() == R.id.optionsVibrateCB) {
                setBooleanPref("vibrate", vibrateCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsDisableCameraScanCB) {
                setBooleanPref("disablecamerascan", disableCameraScanCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsDisableHardwareAccelCB) {
                setBooleanPref("disablehardwareaccel", disableHardwareAccelCheck.isChecked());
            }
            else if (pView.getId() == R.id.optionsOnServerCB) {
                // The choice is cached in memory and stored per service as 1 or 0.
                MainActivities.currentInstance.online = onServerCheck.isChecked();
                putServiceInt("scanonline", onServerCheck.isChecked() ? 1 : 0);
                if (onServerCheck.isChecked()) {
                    // Double check for any records that may need uploading.
                    if (MainActivities.countSavedScans() > 0) {
                        // Turning online scanning on while saved scans are pending shows the
                        // upload prompt instead of the plain online message.
                        MainActivities.currentInstance.showDialog(R.string.scan_dialog_upload_msg);
                    }
                    else {
                        MainActivities.currentInstance.showDialog(R.string.scan_dialog_online_msg);
                    }
                }
                else {
                    MainActivities.currentInstance.showDialog(R.string.scan_dialog_offline_msg);
                }
            }
            else if (pView.getId() == R.id.optionsInvalidSavedDuplicateCB) {
                if (MainActivities.currentInstance.activeService != null) {
                    // Changes only the in-memory service field; no preference is written. The GPS
                    // branch below does the same.
                    MainActivities.currentInstance.activeService.deviceDuplicateScans = invalidDuplicateCheck.isChecked();
                }
            }
            else if (pView.getId() == R.id.optionsGpsCB) {
                if (MainActivities.currentInstance.activeService != null) {
                    MainActivities.currentInstance.activeService.gpsEnabled = gpsCheck.isChecked();
                    // When turned on, inform the user and start the location helper.
                    if (MainActivities.currentInstance.activeService.gpsEnabled) {
                        Toast.makeText(this, R.string.settings_bg_gps_msg, Toast.LENGTH_LONG).show();
                        // Create the location helper in the MA if not already set up.
                        if (MainActivities.locationService == null) {
                            // The locator is created once and reused. Its dialog is shown every
                            // time GPS is turned on.
                            MainActivities.locationService = new LocationTracker(MainActivities.currentInstance);
                        }
                        MainActivities.locationService.showDialog();
                    }
                }
            }
        }
        catch (Exception clickEx) {
            Log.e("readr", "Failed to handle OptionsActivity Action", clickEx);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle pState)
    {
        super.onCreate(pState);
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.options_view);

        // This activity must be hosted by MainActivities. Another parent type throws
        // ClassCastException here, and refreshOptions relies on mainActivities being set.
        mainActivities = (MainActivities)getParent();

        serviceSettingsArea = findViewById(R.id.serviceSettingsArea);
        onServerCheck = findViewById(R.id.optionsOnServerCB);
        invalidDuplicateCheck = findViewById(R.id.optionsInvalidSavedDuplicateCB);
        autoNextModeName = findViewById(R.id.autoNextScanModeName);
        autoNextModeDescrip = findViewById(R.id.autoNextScanModeDescrip);
        soundCheck = findViewById(R.id.optionsSoundCB);
        flashlightCheck = findViewById(R.id.optionsFlashlightCB);
        frontCameraCheck = findViewById(R.id.optionsFrontCameraCB);
        inlineCameraRow = findViewById(R.id.optionsInlineCamera);
        // The boost, Bluetooth and NFC rows each reuse the id cardViewRightSide for their switch.
        // Each lookup must therefore start from its own row rather than the whole layout.
        inlineCameraCheck = inlineCameraRow.findViewById(R.id.cardViewRightSide);
        continuousFocusCheck = findViewById(R.id.optionsContinuousFocusCB);
        keepScreenOnCheck = findViewById(R.id.optionsKeepScreenOnCB);
        zoomCheck = findViewById(R.id.optionsZoomCB);
        disableCameraScanCheck = findViewById(R.id.optionsDisableCameraScanCB);
        invertScanCheck = findViewById(R.id.optionsInvertScanCB);
        vibrateCheck = findViewById(R.id.optionsVibrateCB);
        gpsCheck = findViewById(R.id.optionsGpsCB);
        rotationCheck = findViewById(R.id.optionsRotationCB);
        uploadScansRow = findViewById(R.id.optionsUploadScans);
        savedScansText = findViewById(R.id.savedScans);
        downloadDbRow = findViewById(R.id.optionsDownloadDb);
        downloadStatusText = findViewById(R.id.downloadStatus);
        deleteDbRow = findViewById(R.id.deleteDB);
        disableHardwareAccelCheck = findViewById(R.id.optionsDisableHardwareAccelCB);
        signInAsText = findViewById(R.id.optionsSignInAs);
        bluetoothRow = findViewById(R.id.optionsBluetooth);
        bluetoothStatusText = findViewById(R.id.optionsBluetoothStatus);
        bluetoothCheck = bluetoothRow.findViewById(R.id.cardViewRightSide);
        nfcRow = findViewById(R.id.optionsNfc);
        nfcStatusText = findViewById(R.id.optionsNfcStatus);
        nfcCheck = nfcRow.findViewById(R.id.cardViewRightSide);
        autoSyncRow = findViewById(R.id.optionsAutoSync);
        fileCollectRow = findViewById(R.id.optionsFileCollect);
        sharedQaRow = findViewById(R.id.optionsSharedQA);
        sharedQaLabel = findViewById(R.id.optionsSharedQALabel);
        sdproModeRow = findViewById(R.id.optionsSdproMode);
        triggerModeRow = findViewById(R.id.optionsTriggerMode);

        // populate the language selection
        TextView languageHeaderText = findViewById(R.id.optionsLanguageHeaderText);
        StringBuilder languageString = new StringBuilder(getString(R.string.settings_languages_title));
        // get the current language
        String currentLanguage = LanguageUtils.getLanguageNameForCode(this, LanguageUtils.getCurrentLanguage());
        if (StringUtils.isNotBlank(currentLanguage)) {
            languageString.append(": ");
            languageString.append(currentLanguage);
        }
        languageHeaderText.setText(languageString.toString());

        // The camera permission is requested through the parent as soon as the page opens.
        TorvoViaApp.requestPermission(Manifest.permission.CAMERA, getParent(), true);

    }

    @Override
    protected Dialog onCreateDialog(int pId)
    {
        Dialog retVal = null;
        // Dialog ids are string resource ids. The session info dialog comes from the shared
        // scanner and is null when none exists. All other ids build a message dialog.
        if (pId == R.string.settings_session_info_title) {
            if (ScanActivity.sharedScanner != null) {
                retVal = ScanActivity.sharedScanner.onCreateDialog(pId);
            }
        }
        else {
            retVal = MainActivities.buildMessageDialog(this, pId);
        }
        return retVal;
    }

    @Override
    protected void onPrepareDialog(int pId, Dialog pDialog)
    {
        if (pId == R.string.settings_session_info_title && ScanActivity.sharedScanner != null) {
            ScanActivity.sharedScanner.onPrepareDialog(pId, pDialog);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        // Refreshing on every resume picks up changes made in screens opened from here.
        super.onResume();
        // Update status fields based on current preference (on settings page return).
        refreshOptions();
    }

    /**
     * {@inheritDoc} Proxies the call to onSearchRequested in the MainActivities.
     */
    @Override
    public boolean onSearchRequested()
    {
        // Requires MainActivities.currentInstance to be set.
        return MainActivities.currentInstance.onSearchRequested();
    }

    /**
     * Opens the auto sync screen.
     *
     * @param pView
     */
    public void openAutoSync(View pView)
    {
        CRSync.launch(this, null);
    }

    /**
     * Opens the CR Collect file list widget.
     *
     * @param pView calling view
     */
    public void openFileCollect(View pView)
    {
        // Constants for CR Collect
        final String EXTRA_USER_ID = "com.velsavan.app.texasjasmine.EXTRA_USER_ID";
        final String EXTRA_SERVICE_ID = "com.velsavan.app.texasjasmine.EXTRA_SERVICE_ID";

        Intent intent = new Intent(this, CRCollectFileListActivity.class);
        // The user and service ids are added only with an active service. Otherwise the list opens
        // without them.
        if (MainActivities.currentInstance != null && MainActivities.currentInstance.activeService != null) {
            intent.putExtra(EXTRA_USER_ID, MainActivities.currentInstance.activeService.getUserId());
            intent.putExtra(EXTRA_SERVICE_ID, MainActivities.currentInstance.activeService.id);
        }
        startActivity(intent);
    }

    /**
     * Opens the Shared QA session page.
     *
     * @param pView calling view
     */
    public void openSharedQA(View pView)
    {
        if (ScanActivity.sharedScanner != null) {
            ScanActivity.sharedScanner.reopenSharedAnswers();
        }
    }

    /**
     * Opens the automatic-scan mode picker dialog.
     *
     * @param pView calling view
     */
    public void pickAutoNextScanMode(View pView)
    {
        // A service that sets autoNextMode above 0 fixes the mode, so a toast replaces the picker.
        // A value of 0 or below leaves the choice to the user.
        boolean tabHasService = (mainActivities != null && mainActivities.activeService != null && mainActivities.activeService.autoNextType > 0);
        if (tabHasService) {
            Toast preselected = Toast.makeText(this, R.string.settings_preselected, Toast.LENGTH_SHORT);
            preselected.setGravity(Gravity.CENTER, 0, 0);
            preselected.show();
        }
        else {
            new AutoNextPicker() {
                @Override
                void onAutoScanChanged(int pMode, String pLabel, String pDescription)
                {
                    // Only modes 0 to 3 are accepted. Anything else leaves both the in-memory
                    // value and the stored preference unchanged. The key comes from autoNextKey,
                    // so the mode is stored per service.
                    if (pMode >= 0 && pMode <= 3) {
                        MainActivities.currentInstance.autoNextMode = pMode;
                        TorvoVia.session.editor.putInt(autoNextKey(), pMode);
                        TorvoVia.session.editor.commit();
                        updateAutoNextLabel();
                    }
                }
            }.showAutoScanDialog(this);
        }
    }

    /**
     * Opens the camera focus mode picker dialog.
     *
     * @param view calling view
     */
    public void pickFocusMode(View view)
    {
        // The picker opens only when requestPermission returns true.
        if (TorvoViaApp.requestPermission(Manifest.permission.CAMERA, getParent(), true)) {
            new CameraFocus() {
                @Override
                void setFocusMode(String pModeName)
                {
                    putStringPref("camerafocusmode", pModeName, false);
                    updateFocusModeLabel();
                }
            }.showFocusModeDialog(this);
        }
    }

    /**
     * Opens the scanner mode picker dialog.
     *
     * @param pView calling view
     */
    public void pickScannerMode(View pView)
    {
        boolean tabHasService = mainActivities.activeService != null;
        boolean isLocked = tabHasService && mainActivities.activeService.isScannerModeLocked();
        // With a profile the mode is preselected and a toast replaces the picker, unless the mode
        // is locked. A locked mode opens the picker in locked mode.
        if (tabHasService && mainActivities.activeService.decoderProfile != null && !isLocked) {
            Toast preselected = Toast.makeText(this, R.string.global_se_mode_preselected, Toast.LENGTH_SHORT);
            preselected.setGravity(Gravity.CENTER, 0, 0);
            preselected.show();
        }
        else if (TorvoViaApp.requestPermission(Manifest.permission.CAMERA, getParent(), true)) {
            new ScannerModePicker() {
                @Override
                void onModeChanged(ScanEngine.ScannerMode pMode, String pLabel, String pDescription)
                {
                    // Saved before being shown, so the value showScannerMode puts in extraSettings
                    // matches the stored mode.
                    if (pMode != null) {
                        saveScannerMode(pMode);
                        showScannerMode(pMode);
                    }
                }
            }.showModeDialog(this, isLocked);
        }
    }

    /**
     * Opens the trigger type picker dialog.
     *
     * @param pView calling view
     */
    public void pickTriggerType(View pView)
    {
        boolean tabHasService = mainActivities.activeService != null;
        // Any scan profile fixes the trigger type, so no picker opens.
        if (tabHasService && mainActivities.activeService.decoderProfile != null) {
            Toast preselected = Toast.makeText(this, R.string.settings_preselected, Toast.LENGTH_SHORT);
            preselected.setGravity(Gravity.CENTER, 0, 0);
            preselected.show();
        }
        else if (TorvoViaApp.requestPermission(Manifest.permission.CAMERA, getParent(), true)) {
            new TriggerTypePicker() {
                @Override
                void onModeChanged(ScanEngine.TriggerMode pTrigMode, String pLabel, String pToast)
                {
                    // A null mode from the picker is stored as "disabled".
                    saveTriggerType(pTrigMode);
                    updateTriggerText(pTrigMode);
                }
            }.showTriggerDialog(this);
        }
    }

    /**
     * Opens the change-language dialog, unless the session preselects the language.
     *
     * @param view calling view
     */
    public void openChangeLanguage(View view)
    {
        // A language code set by the session fixes the language, so the picker does not open.
        if (TorvoVia.session != null && TorvoVia.session.currentSession != null && StringUtils.isNotBlank(TorvoVia.session.currentSession.languageCode)) {
            Toast.makeText(this, getString(R.string.settings_preselected), Toast.LENGTH_SHORT).show();
        }
        else {
            LanguageUtils.showLanguagePicker(this);
        }
    }

    /**
     * Open the About dialog.
     *
     * @param pView
     */
    public void showAbout(View pView)
    {
        TorvoVia.showAbout(this);
    }

    /**
     * Open the Contact Us dialog.
     *
     * @param pView
     */
    public void showContact(View pView)
    {
        TorvoVia.showContact(this);
    }

    /**
     * Open the Help screen.
     *
     * @param pView
     */
    public void showHelp(View pView)
    {
        TorvoVia.showHelp(this);
    }
}
