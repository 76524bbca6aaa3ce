/*
 * Holds scanner settings as one JSONObject with snake_case keys, built by parsing a JSON string or
 * from a scanner mode. Setters write through put helpers, which log and return false on failure.
 * Getters read through OrDefault helpers, which return a fallback when the key is missing or has
 * the wrong type. Setting a mode clears the smart-scan config and writes that mode's batch, frame
 * or fusion defaults. The batch and frame-resizable getters use an explicit field when present and
 * otherwise derive the same defaults from the mode, so created and parsed profiles agree.
 * toJsonString serialises the object back.
 */
package com.torvovia.libs.scanengine;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvovia.libs.scanengine.ScanEngine.DisplayConfig;
import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;
import com.torvovia.libs.scanengine.ScanEngine.TriggerMode;

public class ScanProfile
{
    private static final String logTag = "h";

    /**
     * The only state; every getter and setter reads or writes this object.
     */
    private JSONObject profile = new JSONObject();
    private String[] profileFieldNames =
    {
        "accent_color",
            "aimer",
            "aimer_color",
            "overlay_text",
            "trigger_scanning",
            "overlay_text_color",
            "vibrate",
            "sound",
            "batch_sound",
            "symbologies",
            "front_camera",
            "scanner_mode",
            "flash",
            "lock_orientation",
            "flashlight_hidden",
            "enable_shiftjis",
            "batch_confirm_required",
            "batch_glue",
            "batch_less_than_allowed",
            "batch_default_selection",
            "batch_count",
            "clear_enabled",
            "fusion_batch_enabled",
            "fusion_framing_enabled",
            "fusion_targeting_enabled",
            "frame",
            "frame_percentage",
            "frame_resizable",
            "smart_scan_config",
            "ocr_scanning",
            "ocr_preview",
            "zoom_visible",
            "zoom_level"
    };

    public static ScanProfile parse(String profileString)
    {
        // Null or empty input gives null, and so does invalid JSON instead of throwing. Fields are
        // not checked here: bad values only show up later, as getter defaults.
        if ( TextUtils.isEmpty(profileString) )
            return null;
        try {
            ScanProfile s = new ScanProfile();
            s.profile = new JSONObject(profileString);
            return s;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    static ScanProfile create(ScannerMode mode)
    {
        ScanProfile s = new ScanProfile();
        // setScannerMode also writes the mode's defaults, so create(BATCH) already holds
        // batch_count 0 and batch_confirm_required true.
        s.setScannerMode(mode);
        return s;
    }

    private JSONArray getArrayOrDefault(String fieldName, JSONArray defaultValue)
    {
        JSONArray value = defaultValue;
        try {
            // A key that is present but not an array is logged and also yields the default.
            value = profile.has(fieldName) ? profile.getJSONArray(fieldName) : defaultValue;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to parse profile field '" + fieldName + "'", ex);
        }
        return value;
    }

    private boolean getBooleanOrDefault(String fieldName, boolean defaultValue)
    {
        boolean value = defaultValue;
        try {
            // org.json's getBoolean also accepts the strings "true" and "false". Any other type is
            // logged and yields the default.
            value = profile.has(fieldName) ? profile.getBoolean(fieldName) : defaultValue;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to parse profile field '" + fieldName + "'", ex);
        }
        return value;
    }
    private boolean putArray(String fieldName, JSONArray value)
    {
        try {
            profile.put(fieldName, value);
            return true;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to put profile field '" + fieldName + "' to value '" + value + "'", ex);
            return false;
        }
    }

    private boolean putBoolean(String fieldName, boolean value)
    {
        // Reports false after logging if the put is rejected.
        boolean success = false;
        try {
            profile.put(fieldName, value);
            success = true;
        }
        catch (JSONException ex)
        {
            Log.e(logTag, "Failed to put profile field '" + fieldName + "' to value '" + value + "'", ex);
        }
        return success;
    }

    private boolean putObject(String fieldName, Object o)
    {
        try {
            // A null value removes the key under org.json's put semantics; clearFrame relies on
            // this.
            profile.put(fieldName, o);
            return true;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to put profile field '" + fieldName + "' to value '" + o + "'", ex);
            return false;
        }
    }

    private boolean isSelecting()
    {
        return getScannerMode() == ScannerMode.SELECTING;
    }

    private int getIntOrDefault(String fieldName, int defaultValue)
    {
        int value = defaultValue;
        try {
            // A numeric string such as "5" is coerced by getInt. A non-numeric value is logged and
            // yields the default.
            value = profile.has(fieldName) ? profile.getInt(fieldName) : defaultValue;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to parse profile field '" + fieldName + "'", ex);
        }
        return value;
    }

    private String getStringOrDefault(String fieldName, String defaultValue)
    {
        String value = defaultValue;
        try {
            // getString coerces numbers and booleans to text, so only a missing key falls back.
            value = profile.has(fieldName) ? profile.getString(fieldName) : defaultValue;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to parse profile field '" + fieldName + "'", ex);
        }
        return value;
    }

    private boolean putString(String fieldName, String value)
    {
        try {
            profile.put(fieldName, value);
            return true;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to put profile field '" + fieldName + "' to value '" + value + "'", ex);
            return false;
        }
    }

    private static String colorToHex(int color)
    {
        // Masks off the alpha byte, so 0x80FF0000 becomes "#FF0000". Reading it back with
        // Color.parseColor then gives opaque 0xFFFF0000.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    private boolean putInt(String fieldName, int value)
    {
        try {
            profile.put(fieldName, value);
            return true;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "Failed to put profile field '" + fieldName + "' to value '" + value + "'", ex);
            return false;
        }
    }

    private void applyMode(ScannerMode mode)
    {
        // Cleared for every mode. Keys that an earlier mode wrote and this mode does not touch
        // stay in the profile.
        setSmartScanConfig(null);
        // Covers all six constants; setScannerMode maps null to DEFAULT before calling, so the
        // switch never sees null.
        switch (mode)
        {
            case BATCH:
                applyBatchDefaults();
                break;
            case FRAMING:
                applyFramingDefaults();
                break;
            case TARGETING:
                applyTargetingDefaults();
                break;
            case SELECTING:
                applySelectingDefaults();
                break;
            case FUSION:
                applyFusionDefaults();
                break;
            case DEFAULT:
                applyModeDefaults();
                break;
        }
    }

    /**
     * DEFAULT writes nothing beyond the smart-scan clearing in applyMode.
     */
    private void applyModeDefaults()
    {

    }

    private void applyBatchDefaults()
    {
        // These values match what the batch getters derive for BATCH when the keys are absent.
        setBatchConfirmRequired(true);
        setBatchLessThanAllowed(true);
        setBatchCount(0);
        setBatchGlue(BatchSettings.unusedTag);
        setBatchDefaultSelection(true);
    }

    private void applyFramingDefaults()
    {
        // Removes both frame keys, so the frame getters return null and the size readers -1.
        clearFrame();
        setFrameResizable(true);
    }

    private void applyTargetingDefaults()
    {
        clearFrame();
        // Same as framing, except the frame is fixed in size.
        setFrameResizable(false);
    }

    private void applySelectingDefaults()
    {
        // Matches the SELECTING fallbacks in the batch getters: no confirm, count 1, no default
        // selection.
        setBatchConfirmRequired(false);
        setBatchLessThanAllowed(true);
        setBatchCount(1);
        setBatchGlue(SelectingAdapter.tag);
        setBatchDefaultSelection(false);
    }

    private void applyFusionDefaults()
    {
        setBatchConfirmRequired(false);
        setBatchLessThanAllowed(false);
        setBatchCount(0);
        setBatchGlue(FusionDefaults.tag);
        setBatchDefaultSelection(true);
        // All three fusion sub-flags are off, so isFusionStandalone holds straight after.
        setFusionBatchEnabled(false);
        setFusionFramingEnabled(false);
        setFusionTargetingEnabled(false);
    }

    private Rect readFrame(boolean isPercentage)
    {
        String fieldName = isPercentage ? "frame_percentage" : "frame";
        // Frames are stored as x, y, width and height, so {x:10,y:20,width:100,height:50} becomes
        // Rect(10,20,110,70). A missing key, or any missing or non-integer member, gives null.
        if ( !profile.has(fieldName) )
            return null;
        try {
            JSONObject frame =profile.getJSONObject(fieldName);
            int x = frame.getInt("x");
            int y = frame.getInt("y");
            int w = frame.getInt("width");
            int h = frame.getInt("height");
            return new Rect(x, y, x + w, y + h);
        }
        catch (JSONException ex)
        {
            return null;
        }
    }

    private int readFrameWidth(boolean isPercentage)
    {
        String fieldName = isPercentage ? "frame_percentage" : "frame";
        // Returns -1 when the frame key or its width member is absent.
        if ( !profile.has(fieldName) )
            return -1;
        try {
            JSONObject frame =profile.getJSONObject(fieldName);
            return  frame.getInt("width");
        }
        catch (JSONException ex)
        {
            return -1;
        }
    }

    private int readFrameHeight(boolean isPercentage)
    {
        String fieldName = isPercentage ? "frame_percentage" : "frame";
        // Returns -1 when the frame key or its height member is absent.
        if ( !profile.has(fieldName) )
            return -1;
        try {
            JSONObject frame =profile.getJSONObject(fieldName);
            return frame.getInt("height");
        }
        catch (JSONException ex)
        {
            return -1;
        }
    }

    private JSONObject rectToJson(Rect rect)
    {
        // A null rect gives null, which putFrame then turns into removing the key.
        if ( rect == null)
            return null;

        try
        {
            JSONObject json = new JSONObject();
            int x = rect.left;
            int y = rect.top;
            // Converts back from edges to width and height, the inverse of readFrame.
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;

            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
            return json;
        }
        catch (JSONException ex)
        {
            return null;
        }
    }


    private boolean putFrame(JSONObject json, boolean isPercentage)
    {
        return putObject(isPercentage ? "frame_percentage" : "frame", json);
    }

    private boolean isFusion()
    {
        return getScannerMode() == ScannerMode.FUSION;
    }

    private boolean hasIntField(String fieldName)
    {
        boolean hasValue = false;
        try
        {
            // True only when getInt succeeds, so a numeric string counts and a missing key does
            // not.
            profile.getInt(fieldName);
            hasValue = true;
        }
        catch(Exception ex)
        {
        }
        return hasValue;

    }

    private boolean hasBooleanField(String fieldName)
    {
        boolean hasValue = false;
        try
        {
            // A stored "true" or "false" string also counts as present.
            profile.getBoolean(fieldName);
            hasValue = true;
        }
        catch(Exception ex)
        {
        }
        return hasValue;

    }

    public void clearFrame()
    {
        // Both are cleared because the absolute and percentage frames are stored separately.
        putObject("frame", null);
        putObject("frame_percentage", null);
    }

    private boolean hasStringField(String int_field)
    {
        boolean hasValue = false;
        try
        {
            // Any non-null value counts, since getString coerces other types to text.
            profile.getString(int_field);
            hasValue = true;
        }
        catch(Exception ex)
        {
        }
        return hasValue;
    }

    private static String join(List<String> list, String delimiter)
    {
        StringBuilder sb = new StringBuilder();
        // A delimiter is appended after every item and the trailing one trimmed: ["A","B"] gives
        // "A,B", and an empty list gives "".
        for(String s : list)
            sb.append(s).append(delimiter);
        String joined = sb.toString();
        return joined.endsWith(delimiter) ? joined.substring(0, joined.length() - delimiter.length()) : joined;
    }

    private boolean isFusionStandalone()
    {
        // FUSION mode with its batch sub-feature off; the batch getters give this case its own
        // defaults.
        return !isFusionBatchEnabled() && getScannerMode() == ScannerMode.FUSION;
    }

    private boolean isTargeting()
    {
        return getScannerMode() == ScannerMode.TARGETING;
    }

    public ScannerMode getScannerMode()
    {
        // A missing or unrecognised string reads as DEFAULT. getScannerModeString instead returns
        // the raw stored value or null.
        ScannerMode scanningMode = ScannerMode.getScannerMode(getStringOrDefault("scanner_mode", null));
        return scanningMode == null ? ScannerMode.DEFAULT : scanningMode;
    }

    public String getScannerModeString()
    {
        return getStringOrDefault("scanner_mode", null);
    }

    public JSONArray getSmartScanConfig()
    {
        JSONArray smartScanConfig = getArrayOrDefault("smart_scan_config", null);
        return smartScanConfig;
    }

    public Symbology2[] getSymbologies()
    {
        String symbologiesString = getStringOrDefault("symbologies", "");
        if ( !symbologiesString.isEmpty() )
        {
            // Each piece is passed as-is, without trimming. Names that getSymbology does not
            // recognise are dropped, so an all-unknown list gives an empty array, not the
            // defaults.
            String[] symbologyStrings = symbologiesString.split(",");
            List<Symbology2> symbologies = new ArrayList<Symbology2>();
            for(int i = 0; i < symbologyStrings.length; i++)
            {
                Symbology2 symbology = Symbology2.getSymbology(symbologyStrings[i]);
                if ( symbology != null )
                    symbologies.add(symbology);
            }
            return symbologies.toArray(new Symbology2[symbologies.size()]);
        }
        else
        {
            // no symbologies given, use defaults
            return Symbology2.getDefaultSymbologies();
        }
    }

    public String getSymbologiesString()
    {
        return getStringOrDefault("symbologies", null);
    }

    public TriggerMode getTriggerScanningType()
    {
        // Null when the field is missing or names no known mode.
        return TriggerMode.getTriggerScanningType(getTriggerScanning());
    }

    public String getTriggerScanning()
    {
        return getStringOrDefault("trigger_scanning", null);
    }

    public int getZoomLevel()
    {
        // 0 when absent; use hasZoomLevel to tell an absent value from a stored 0.
        return getIntOrDefault("zoom_level", 0);
    }

    public void setAccentColor(int color)
    {
        // Stored as a hex string without alpha; see colorToHex.
        putString("accent_color",colorToHex(color));
    }

    public void setAimerColor(int color)
    {
        putString("aimer_color",colorToHex(color));
    }

    public void setOverlayTextColor(int color)
    {
        putString("overlay_text_color",colorToHex(color));
    }

    public void setAimerEnabled(boolean aimerOn)
    {
        putBoolean("aimer", aimerOn);
    }

    public void setSoundEnabled(boolean soundOn)
    {
        putBoolean("sound", soundOn);
    }

    public void setVibrate(boolean vibrateOn)
    {
        putBoolean("vibrate", vibrateOn);
    }

    public void setFrontCamera(boolean frontCameraOn)
    {
        putBoolean("front_camera", frontCameraOn);
    }

    public void setTriggerScanningType(TriggerMode triggerMode)
    {
        // A null mode removes the key, which then reads back as null.
        setTriggerScanning(triggerMode != null ? triggerMode.name() : null);
    }

    public void setTriggerScanning(String scanning)
    {
        putString("trigger_scanning", scanning);
    }

    public void setFlashEnabled(boolean flashOn)
    {
        putBoolean("flash", flashOn);
    }

    public void setSymbologies(Symbology2[] symbologies)
    {
        // The array must be non-null. An empty array stores "", which getSymbologies reads as the
        // defaults.
        List<String> symbologyStrings = new ArrayList<String>();
        for(Symbology2 s : symbologies)
            symbologyStrings.add(s.getSymbologyString());
        putString("symbologies", join(symbologyStrings, ","));
    }

    public void setBatchLessThanAllowed(boolean b)
    {
        putBoolean("batch_less_than_allowed", b);
    }

    public void setBatchDefaultSelection(boolean b)
    {
        putBoolean("batch_default_selection", b);
    }

    public void setBatchGlue(String glue)
    {
        putString("batch_glue", glue);
    }

    public void setBatchConfirmRequired(boolean b)
    {
        putBoolean("batch_confirm_required", b);
    }

    public void setBatchCount(int batchCount)
    {
        putInt("batch_count", batchCount);
    }

    public void setScreenAwakeEnabled(boolean b)
    {
        putBoolean("screen_awake_enabled", b);
    }

    public void setFlashlightHidden(boolean b)
    {
        putBoolean("flashlight_hidden", b);
    }

    public void setScannerMode(ScannerMode scannerMode)
    {
        // A null mode removes the key, so it reads back as DEFAULT. DEFAULT then only clears the
        // smart-scan config.
        putString("scanner_mode",   scannerMode != null ? scannerMode.getScannerModeString() : null);
        applyMode(scannerMode == null ? ScannerMode.DEFAULT : scannerMode);
    }

    public void setZoomLevel(int level)
    {
        putInt("zoom_level", level);
    }

    public void setZoomVisible(boolean b)
    {
        putBoolean("zoom_visible", b);
    }

    public void setFocusMode(String focusMode)
    {
        putString("focus_mode", focusMode);
    }

    public void setGs1Config(JSONArray gs1Config)
    {
        putArray("gs1_config", gs1Config);
    }

    public void setSmartScanConfig(JSONArray smartScanConfig)
    {
        // Null removes the key, which is how applyMode clears it.
        putArray("smart_scan_config", smartScanConfig);
    }

    public void setFusionBatchEnabled(boolean enabled)
    {
        putBoolean("fusion_batch_enabled", enabled);
    }

    public void setFusionFramingEnabled(boolean enabled)
    {
        putBoolean("fusion_framing_enabled", enabled);
    }

    public void setFusionTargetingEnabled(boolean enabled)
    {
        putBoolean("fusion_targeting_enabled", enabled);
    }

    public void setLockOrientation(boolean enabled)
    {
        putBoolean("lock_orientation", enabled);
    }

    public void setFrameResizable(boolean enabled)
    {
        putBoolean("frame_resizable", enabled);
    }

    public void setOcrScanning(boolean enabled)
    {
        putBoolean("ocr_scanning", enabled);
    }

    public void setFrame(Rect frameRect)
    {
        // Writes only the absolute frame key; a null rect removes it.
        putFrame(rectToJson(frameRect), false);
    }

    public void setOverlayText(String text)
    {
        putString("overlay_text", text);
    }

    public int getAccentColor()
    {
        try
        {
            // A missing or unparsable value makes Color.parseColor throw, and the catch returns
            // yellow.
            String accentColorString = getStringOrDefault("accent_color",  null);
            int accentColor = Color.parseColor(accentColorString);
            return accentColor;
        }
        catch(Exception ex)
        {
            return Color.YELLOW;
        }
    }

    public int getAimerColor()
    {
        try
        {
            // Same fallback to yellow as the accent colour.
            String aimerColorString = getStringOrDefault("aimer_color", null);
            int aimerColor = Color.parseColor(aimerColorString);
            return aimerColor;
        }
        catch(Exception ex)
        {
            return Color.YELLOW;
        }
    }

    public String getOverlayText()
    {
        // An empty string, not null, when unset.
        return getStringOrDefault("overlay_text", "");
    }

    public int getOverlayTextColor()
    {
        try
        {
            // Same fallback to yellow as the accent colour.
            String textColorString = getStringOrDefault("overlay_text_color", null);
            int textColor = Color.parseColor(textColorString);
            return textColor;
        }
        catch(Exception ex)
        {
            return Color.YELLOW;
        }
    }

    public String getFocusMode()
    {
        return getStringOrDefault("focus_mode", null);
    }

    public Rect getFrame()
    {
        return readFrame(false);
    }

    int getFrameHeight()
    {
        // Returns -1 when no absolute frame is stored.
        return readFrameHeight(false);
    }

    int getFrameWidth()
    {
        return readFrameWidth(false);
    }

    public Rect getFramePercentage()
    {
        return readFrame(true);
    }

    public boolean hasZoomVisible()
    {
        // Presence only; isZoomVisible gives the value, defaulting to false.
        return hasBooleanField("zoom_visible");
    }

    public boolean hasZoomLevel()
    {
        return hasIntField("zoom_level");
    }

    public boolean hasFocusMode()
    {
        return hasStringField("focus_mode");
    }

    int getFrameHeightPercentage()
    {
        return readFrameHeight(true);
    }

    public boolean hasFrameResizable()
    {
        return hasBooleanField("frame_resizable");
    }

    public boolean hasLockOrientation()
    {
        return hasBooleanField("lock_orientation");
    }

    public boolean hasBatchGlue()
    {
        return hasStringField("batch_glue");
    }

    public boolean hasBatchDefaultSelection()
    {
        return hasBooleanField("batch_default_selection");
    }

    public boolean hasBatchCount()
    {
        return hasIntField("batch_count");
    }

    public boolean hasBatchLessThanAllowed()
    {
        return hasBooleanField("batch_less_than_allowed");
    }

    public boolean hasBatchConfirmRequired()
    {
        return hasBooleanField("batch_confirm_required");
    }

    int getFrameWidthPercentage()
    {
        return readFrameWidth(true);
    }

    public boolean isZoomVisible()
    {
        return getBooleanOrDefault("zoom_visible", false);
    }

    public boolean isVibrate()
    {
        return getBooleanOrDefault("vibrate", false);
    }

    public boolean isFlashlightHidden()
    {
        return getBooleanOrDefault("flashlight_hidden", false);
    }

    public boolean isSoundEnabled()
    {
        return getBooleanOrDefault("sound", false);
    }

    public boolean isAimerEnabled()
    {
        // Unlike most flags here, the aimer defaults to on.
        return getBooleanOrDefault("aimer", true);
    }

    public boolean isFrontCamera()
    {
        return getBooleanOrDefault("front_camera", false);
    }

    public boolean isFlashEnabled()
    {
        return getBooleanOrDefault("flash", false);
    }

    public boolean isFusionBatchEnabled()
    {
        return getBooleanOrDefault("fusion_batch_enabled", false);
    }

    public boolean isLockOrientation()
    {
        // Orientation lock also defaults to on when unset.
        return getBooleanOrDefault("lock_orientation", true);
    }

    public boolean isFrameResizable()
    {
        // Precedence: the explicit field first, then TARGETING gives false. In FUSION, framing
        // gives true and targeting alone gives false. Everything else gives true. FUSION with both
        // sub-flags on gives true, because framing is checked first.
        if ( hasFrameResizable() )
            return getBooleanOrDefault("frame_resizable", true);
        if ( isTargeting() )
            return false;
        if ( isFusion() )
        {
            if ( isFusionFramingEnabled() )
                return true;
            if ( isFusionTargetingEnabled() )
                return false;
        }
        // true by default
        return true;
    }

    public boolean isFusionFramingEnabled()
    {
        return getBooleanOrDefault("fusion_framing_enabled", false);
    }

    public boolean isScreenAwakeEnabled()
    {
        return getBooleanOrDefault("screen_awake_enabled", false);
    }

    public boolean isBatchConfirmRequired()
    {
        // The explicit field wins. Otherwise standalone fusion and SELECTING need no confirmation,
        // and every other mode does.
        if ( hasBatchConfirmRequired() )
            return getBooleanOrDefault("batch_confirm_required", false);
        if ( isFusionStandalone() )
            return false;
        return !isSelecting();
    }

    public boolean isBatchLessThanAllowed()
    {
        // The explicit field wins. Otherwise only standalone fusion disallows fewer than the batch
        // count.
        if ( hasBatchLessThanAllowed() )
            return getBooleanOrDefault("batch_less_than_allowed", false);
        if ( isFusionStandalone() )
            return false;
        // allowed in selecting mode as well as by default
        return isSelecting() ? true : true;
    }

    public boolean isBatchSound()
    {
        return getBooleanOrDefault("batch_sound", false);
    }

    public boolean isFusionTargetingEnabled()
    {
        return getBooleanOrDefault("fusion_targeting_enabled", false);
    }

    public boolean isClearEnabled()
    {
        return getBooleanOrDefault("clear_enabled", false);
    }

    public boolean isShiftJisEnabled()
    {
        return getBooleanOrDefault("enable_shiftjis", false);
    }

    public boolean isShowNonPrintableChars()
    {
        return getBooleanOrDefault("show_non_printable_chars", false);
    }

    public boolean isOcrScanning()
    {
        return getBooleanOrDefault("ocr_scanning", false);
    }

    public boolean isBatchDefaultSelection()
    {
        // The explicit field wins. Otherwise standalone fusion preselects, SELECTING does not, and
        // other modes do.
        if ( hasBatchDefaultSelection() )
            return getBooleanOrDefault("batch_default_selection", true);
        return isFusionStandalone() ? true : !isSelecting();
    }

    public int getBatchCount()
    {
        // The explicit field wins. Otherwise the count is 1 in SELECTING and 0 in every other
        // mode, including standalone fusion.
        if ( hasBatchCount() )
            return getIntOrDefault("batch_count", 0);
        int defaultCount = isFusionStandalone() ? 0 : (isSelecting() ? 1 : 0);
        return defaultCount;
    }

    public String getBatchGlue()
    {
        // Any stored value counts as explicit, because hasStringField coerces. Otherwise the tag
        // follows the mode, matching what the mode defaults write.
        if ( hasBatchGlue() )
            return getStringOrDefault("batch_glue", null);
        String defaultGlue = null;

        if ( isFusionStandalone() )
            defaultGlue = FusionDefaults.tag;
        else if ( isSelecting() )
            defaultGlue = SelectingAdapter.tag;
        else
            defaultGlue = BatchSettings.unusedTag;

        return defaultGlue;
    }

    public JSONArray getGs1Config()
    {
        return getArrayOrDefault("gs1_config", null);
    }

    public DisplayConfig getOcrPreview()
    {
        // NONE when the field is missing or unrecognised.
        return DisplayConfig.getOcrPreview(getOcrPreviewString());
    }

    public String getOcrPreviewString()
    {
        return getStringOrDefault("ocr_preview", null);
    }

    public String toJsonString()
    {
        // Keys removed by null puts do not appear in the output.
        return profile.toString();
    }
}
