/*
 * A public facade over DecodeController that also holds the enums and callback interfaces used by
 * the scanning API. It is a process-wide singleton: getInstance returns null until activate has
 * succeeded and the CAMERA permission is granted. Apart from the static helpers, each instance
 * method forwards to the controller obtained in the constructor, or asks DecodeController directly
 * about lockdown. Listeners, camera, decoding state and profile settings therefore all live in the
 * controller, not here.
 */
package com.torvovia.libs.scanengine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;

public class ScanEngine
{
    /**
     * Obtained once in the constructor; every instance call goes through it.
     */
    private DecodeController core;
    /**
     * Created lazily from the application context, so the singleton does not keep the caller's
     * Activity alive.
     */
    private static ScanEngine instance;

    public enum ScannerMode {
        DEFAULT, SELECTING, BATCH, TARGETING, FRAMING, FUSION;

        /** Null for null or an unknown name. */
        public static ScannerMode getScannerMode(String mode) {
            // Matches the constant name case-insensitively, for example "batch" gives BATCH.
            for (ScannerMode value : values()) {
                if (value.name().equalsIgnoreCase(mode)) return value;
            }
            return null;
        }

        public String getScannerModeString() {
            // Returns the upper-case constant name, which getScannerMode parses back; ScanProfile
            // stores this form.
            return name();
        }
    }

    public enum TriggerMode {
        HOLD, TOGGLE;

        /** Null for null or an unknown name. */
        public static TriggerMode getTriggerScanningType(String type) {
            for (TriggerMode value : values()) {
                // Case-insensitive, for example "toggle" gives TOGGLE.
                if (value.name().equalsIgnoreCase(type)) return value;
            }
            return null;
        }
    }

    /** How recognised OCR text is shown before it is sent: not at all, read-only, or editable. */
    public enum DisplayConfig {
        NONE, READ_ONLY, EDITABLE;

        /** NONE for null or an unknown name. */
        public static DisplayConfig getOcrPreview(String preview) {
            for (DisplayConfig value : values()) {
                if (value.name().equalsIgnoreCase(preview)) return value;
            }
            // Unlike the other two lookups, this one falls back to NONE rather than null.
            return NONE;
        }
    }

    /** What a custom decoder receives: the raw frame bytes, or a bitmap of the full or the framed image. */
    public enum CaptureMode {
        SECaptureImageModeFull, SECaptureImageModeSampleBuffer, SECaptureImageModeDecodeFrame
    }

    public interface CustomDecoderSource {
        CaptureMode getCaptureMode();

        DecodedBarcode[] decodeBuffer(byte[] data);

        DecodedBarcode[] decodeBitmap(Bitmap bitmap, Rect cropRect);

        boolean isExclusiveDecoder();
    }

    public interface ResultListener {
        void onBarcodesDecoded(DecodedBarcode[] results);
    }

    public interface ErrorListener {
        /** True when the user closed the scanner, false when it closed after a result. */
        void onStatusChanged(boolean closedByUser);
    }

    /**
     * Private so that getInstance is the only way to construct one.
     */
    private ScanEngine(Context context)
    {
        core = DecodeController.getInstance(context);
    }

    public static ActivationInfo activate(Context context, byte[] key)
    {
        // Only wraps the licence manager's result. It does not create the instance, so getInstance
        // must still be called afterwards.
        ActivationResult result = ActivationManager.activate(context, "", key);
        return new ActivationInfo(result);
    }

    public static String getVersion()
    {
        // The library version and the decoder API version, joined by a hyphen.
        return "0.1.36" + "-" + DecodeController.getApiVersion();
    }

    public static ScanEngine getInstance(Context context)
    {
        // Checked on every call, so an existing instance is withheld, and null returned, if
        // activation or permission is later lost.
        if ( !isActivated(context) || !hasCameraPermission(context) )
            return null;

        // Later calls ignore their context argument and return the first instance.
        if ( instance == null )
            instance = new ScanEngine(context.getApplicationContext());
        return instance;
    }

    public static boolean isActivated(Context context)
    {
        return ActivationManager.isActivated(context);
    }

    private static boolean hasCameraPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** The device has a camera to scan with. */
    public static boolean isSupported(Context context)
    {
        // FEATURE_CAMERA_ANY counts front, back or external cameras.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public void setScanListener(ResultListener scanListener)
    {
        core.setResultListener(scanListener);
    }

    public void setErrorListener(ErrorListener errorListener)
    {
        core.setStatusListener(errorListener);
    }

    public void setFrontCamera(boolean frontCameraOn)
    {
        core.setFrontCamera(frontCameraOn);
    }

    public void setFocusMode(String mode)
    {
        core.setAutofocusMode(mode);
    }

    public void setFlashEnabled(boolean flashlightOn)
    {
        core.setFlash(flashlightOn);
    }

    public void setAimerEnabled(boolean enabled)
    {
        core.setAimerEnabled(enabled);
    }

    public void setOverlayText(String overlayText)
    {
        core.setPluginText(overlayText);
    }

    public void setSoundEnabled(boolean soundOn)
    {
        core.setSoundEnabled(soundOn);
    }

    public void setSymbologies(Symbology2[] symbologies)
    {
        core.setSymbologies(symbologies);
    }

    public void setTriggerScanningType(TriggerMode triggerScanningType)
    {
        core.setTriggerMode(triggerScanningType);
    }

    public void setAccentColor(int newAccentColor)
    {
        core.setAccentColor(newAccentColor);
    }

    public void setScreenAwakeEnabled(boolean keepScreenAwake)
    {
        core.setScreenAwakeEnabled(keepScreenAwake);
    }

    /** Decoding on or off. */
    public void setActive(boolean active)
    {
        // Switches between the controller's enable and disable calls; disableDecoding below is the
        // same off path.
        if (active)
            core.enableDecoding();
        else
            core.disableDecoding();
    }

    public void disableDecoding()
    {
        core.disableDecoding();
    }

    public void applyProfile(ScanProfile scanProfile)
    {
        core.applySettings(scanProfile);
    }

    public boolean closeDecoder()
    {
        return core.closeDecoder(true);
    }

    public ScannerMode getScannerMode()
    {
        return core.getMode();
    }

    public ScanEngineAdapter getScanConfig()
    {
        // Returns whatever adapter the controller holds for its current mode.
        return core.getModeHandler();
    }

    public int getZoomPercent()
    {
        return core.getZoomPercent();
    }

    public boolean hasZoom()
    {
        return core.isZoomSupported2();
    }

    public boolean isFlashOn()
    {
        return core.isFlashOn();
    }

    public boolean isFlashlightHidden()
    {
        return core.isFlashlightHidden();
    }

    /** Opens the camera connection. */
    public boolean connect()
    {
        // Returns the controller's result of opening the camera.
        return core.initCamera();
    }

    public boolean disconnect()
    {
        // Returns the controller's result of releasing the camera.
        return core.releaseCamera();
    }

    public boolean isLockedDown()
    {
        return DecodeController.isLockedDown();
    }

    public boolean isConnected()
    {
        return core.isCameraOpen();
    }

    public boolean isDecodingEnabled()
    {
        return core.isDecodingEnabled();
    }

    public boolean isLockOrientation()
    {
        return core.isLockOrientation();
    }

    public boolean isFrameResizable()
    {
        // Read from the controller's current settings object rather than from a forwarded flag.
        return core.getSettings().isFrameResizable();
    }

    public boolean isDecodeBlocked()
    {
        return core.isDecodeBlocked();
    }

    public boolean isSmartScanEnabled()
    {
        // Smart scan counts as enabled whenever the controller has a code filter set.
        return core.hasCodeFilter();
    }

    public void setKeepCameraInitialized(boolean enabled)
    {
        core.setKeepCameraInitialized(enabled);
    }

    public boolean applyIntent(Intent intent)
    {
        // Returns the controller's result of handling the intent.
        return core.handleIntent(intent);
    }

    public boolean isOcrScanning()
    {
        return core.isOcrScanning();
    }

    public void setScannerMode(ScannerMode scannerMode)
    {
        core.setMode(scannerMode);
    }

    public void setZoomLevel(int newZoomLevel)
    {
        // The value is forwarded as a percentage, matching getZoomPercent.
        core.setZoomPercent(newZoomLevel);
    }

    public void setVibrate(boolean vibrate)
    {
        core.setVibrate(vibrate);
    }

    public void setDecodeTimeout(long msecs)
    {
        // The timeout is passed in milliseconds as the controller's delay.
        core.setDelay(msecs);
    }

    public void setLockOrientation(boolean lockOrientation)
    {
        core.setLockOrientation(lockOrientation);
    }
}
