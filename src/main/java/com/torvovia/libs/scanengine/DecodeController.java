/*
 * Singleton controller that connects the HSM decoder and camera to the library's scan modes,
 * listeners and settings profile. applyMode builds a matching overlay plugin and mode handler for
 * the profile's scanner mode, and getInstance runs setMode so settings, plugin and handler exist
 * before any setter uses them. Decoder results arrive in onHSMDecodeResult or
 * onPanoramicDecodeResult and go through handleResults (wrap, GS1 filter, smart-scan filter);
 * plugin results from onResults skip those filters; both reach dispatchResults and then
 * deliverResults, which vibrates, beeps, may close the decoder screen and notifies the result
 * listener. When a CustomDecoderSource is set, the camera calls customDecode per frame, and
 * pendingResults maps the HSM results it returns back to the source's DecodedBarcode objects so
 * wrapResults can hand those back. The static lockedDown flag makes many setters store restricted
 * values instead of the requested ones.
 */
package com.torvovia.libs.scanengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torvovia.libs.scanengine.ScanEngine.CaptureMode;
import com.torvovia.libs.scanengine.ScanEngine.CustomDecoderSource;
import com.torvovia.libs.scanengine.ScanEngine.ErrorListener;
import com.torvovia.libs.scanengine.ScanEngine.ResultListener;
import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;
import com.torvovia.libs.scanengine.ScanEngine.TriggerMode;
import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.ImageUtils;
import com.honeywell.barcode.Symbology;
import com.honeywell.camera.CameraManager;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

class DecodeController implements DecodeResultListener, ErrorListener, PanoramicResultsListener, CameraManager.CustomDecoder {
    /**
     * Log tag used when customDecode catches an exception.
     */
    private static final String TAG = "b";
    private Context context;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DecodeController instance;
    /**
     * Overlay registered with the decoder; its concrete type is chosen by applyMode from the
     * scanner mode, and deliverResults, beep, isDecodeBlocked and customDecode cast it to
     * BaseScanView.
     */
    private DecodeBasePlugin plugin;
    /**
     * Mode-specific helper built together with plugin in applyMode; isModeActive checks the two as
     * a pair.
     */
    private ScanEngineAdapter modeHandler;
    /**
     * Current profile; setMode replaces it with fresh defaults, applySettings with a parsed copy,
     * and most setters write their value into it after applying it.
     */
    private ScanProfile settings;
    /**
     * Built by setRules; handleResults applies it only when the plugin is not a ResultOverlayView,
     * because that plugin receives the filter itself.
     */
    private Gs1RuleFilter resultFilter;
    /**
     * Built by setFilterRules; in handleResults a non-matching result set is dropped instead of
     * delivered.
     */
    private SmartScanConfig codeFilter;
    private CustomDecoderSource customDecoderSource;
    /**
     * Links each HSMDecodeResult returned from customDecode to the DecodedBarcode it came from;
     * created when a custom source is set and cleared when it is removed.
     */
    private HashMap<HSMDecodeResult, DecodedBarcode> pendingResults;


    private HSMDecoder decoder;
    /**
     * Static so the restriction applies to the process-wide instance; each guarded setter checks
     * it when called.
     */
    private static boolean lockedDown;
    /**
     * Soft references keep the controller from holding listeners alive; once a listener is
     * collected, its getter returns null and notifications are skipped.
     */
    private SoftReference<ResultListener> resultListener;
    private SoftReference<ErrorListener> statusListener;
    /**
     * Set true in the constructor; while true, dispatchResults disables decoding and
     * deliverResults closes the decoder screen.
     */
    private boolean pauseOnResult;
    /**
     * Milliseconds to wait before delivering results; dispatchResults honours it only while locked
     * down.
     */
    long delayMs = 0;

    /**
     * Uses the application context so the long-lived singleton keeps no activity context, and lets
     * the decoder release the camera when it is not needed.
     */
    private DecodeController(Context context) {
        this.context = context.getApplicationContext();
        this.decoder = HSMDecoder.getInstance(this.context);
        this.decoder.keepCameraInitialized(false);
        this.pauseOnResult = true;
    }

    static boolean isLockedDown() {
        return lockedDown;
    }

    /**
     * Takes a camera zoom level, not a percentage; setZoomPercent does the conversion before
     * calling here.
     */
    private void applyZoom(int percentage) {
        CameraManager man = CameraManager.getInstance(context);
        man.setZoom(percentage);
    }



    /**
     * Lists the corners clockwise from top-left as x,y pairs: Rect(10,20,30,40) gives [10,20,
     * 30,20, 30,40, 10,40]. A null rect leaves all eight coordinates at zero.
     */
    static BarcodeBounds toBarcodeBounds(Rect bounds, int width, int height) {
        int[] coordinates = new int[8];
        if (bounds != null) {
            coordinates[0] = bounds.left;
            coordinates[1] = bounds.top;
            coordinates[2] = bounds.right;
            coordinates[3] = bounds.top;
            coordinates[4] = bounds.right;
            coordinates[5] = bounds.bottom;
            coordinates[6] = bounds.left;
            coordinates[7] = bounds.bottom;
        }

        return new BarcodeBounds(coordinates, width, height);
    }

    /**
     * Uses only the top-left and bottom-right corners, so a non-axis-aligned quadrilateral becomes
     * its diagonal's box; null gives null.
     */
    static Rect toRect(BarcodeBounds bounds) {
        return bounds == null ? null : new Rect(bounds.getTopLeft().x, bounds.getTopLeft().y, bounds.getBottomRight().x, bounds.getBottomRight().y);
    }


    /**
     * ResultOverlayView is the plugin of SELECTING and BATCH modes, which apply the GS1 filter
     * themselves.
     */
    private boolean isMultiPlugin() {
        return plugin instanceof ResultOverlayView;
    }


    /**
     * Scales a view-space rect into bitmap space, multiplying before dividing to keep integer
     * precision. Example: view 1080×1920, region (108,192,540,960), bitmap 480×640 gives width
     * 432*480/1080=192, height 768*640/1920=256, x 48, y 64, so (48,64,240,320). A zero view width
     * or height throws ArithmeticException.
     */
    private static Rect scaleRect(int widgetWidth, int widgetHeight, Rect region, int bitmapWidth, int bitmapHeight) {

        int calucH = (region.height() * bitmapHeight);
        calucH = calucH / widgetHeight;

        int calucW = (region.width() * bitmapWidth);
        calucW = calucW / widgetWidth;

        int calucX = (region.left * bitmapWidth);
        calucX = calucX / widgetWidth;

        int calucY = (region.top * bitmapHeight);
        calucY = calucY / widgetHeight;

        final Rect rectF = new Rect(calucX, calucY, calucX + calucW, calucY + calucH);
        return rectF;
    }

    /**
     * Keeps the current plugin and handler if they already fit the mode, only re-registering the
     * plugin; otherwise it swaps in a new pair, and only a newly built plugin gets this controller
     * as its result listener.
     */
    private void applyMode() {
        ScannerMode mode = settings.getScannerMode();

        if (isModeActive(mode)) {
            decoder.unRegisterPlugin(plugin);
            decoder.registerPlugin(plugin);
            return;
        }

        final DecodeBasePlugin old = plugin;
        // The old plugin is unregistered and disposed on a separate thread so the caller is not
        // held up by that teardown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                disposePlugin(old);
            }
        }).start();

        plugin = null;
        modeHandler = null;
        // DEFAULT, and any mode without its own case, gets the plain BaseScanView with the base
        // adapter.
        switch (mode) {
            case SELECTING:
                plugin = new ResultOverlayView(context, 1);
                modeHandler = new SelectingAdapter(this);
                break;
            case BATCH:
                plugin = new ResultOverlayView(context, 0);
                modeHandler = new BatchSettings(this);
                break;
            case TARGETING:
                plugin = new ScanWindowView2(context);
                modeHandler = new TargetingAdapter(this);
                break;
            case FRAMING:
                plugin = new ScanWindowView2(context);
                modeHandler = new FramingHandler2(this);
                break;
            case FUSION:
                // isModeActive ignores these three flags, so changing them while already in FUSION
                // keeps the existing plugin built with the earlier values.
                plugin = new ScanWindowView(context, 0, settings.isFusionBatchEnabled (), settings.isFusionFramingEnabled(), settings.isFusionTargetingEnabled());
                modeHandler = new FusionDefaults(this);
                break;
            default:
                plugin= new BaseScanView(context);
                modeHandler = new ScanEngineAdapter(this);
                break;
        }

        if (plugin != null) {
            plugin.addResultListener(this);
            decoder.registerPlugin(plugin);
        }
    }

    private boolean hasMultiPlugin() {
        return plugin instanceof ResultOverlayView;
    }


    /**
     * Vibrates for 200 ms; API 26 and later need a VibrationEffect, older versions use the
     * millisecond overload.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null && vibrator.hasVibrator()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(200);
            }
        }
    }

    /**
     * Returns null when any input is missing, which customDecode treats as no region to crop.
     */
    private static Rect mapToBitmap(Bitmap bitmap, View view, Rect region) {
        if (region == null || bitmap == null || view == null) {
            return null;
        }
        return scaleRect(view.getWidth(), view.getHeight(), region, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Order is vibrate, beep, close the decoder screen, notify the listener, then tell the plugin
     * delivery is done.
     */
    private void deliverResults (final DecodedBarcode[] results) {
        if (this.settings.isVibrate()) {
            vibrate();
        }

        beep();
        if (pauseOnResult) {
            closeDecoder(false);
        }
        if (getResultListener() != null) {
            getResultListener().onBarcodesDecoded(results);
        }
        if (plugin != null) {
            ((BaseScanView) plugin).onResultsDelivered();
        }
    }

    private void beep() {
        if(plugin != null) {
            ((BaseScanView)plugin).beepIfSoundEnabled();
        }
    }

    /**
     * Wraps with remove=true so each pending custom-decoder entry is consumed once and the map
     * does not grow.
     */
    private void handleResults(HSMDecodeResult[] result, Bitmap[] panoramicImages) {
        if (result == null || result.length <= 0) return;
        DecodedBarcode[] results = wrapResults(result, panoramicImages, true);

        if ((hasResultFilter() && !isMultiPlugin())) //multi-overlays have their own filter handling capability
            results = resultFilter.applyToResults(results);
        // If the smart-scan rules do not match, nothing is delivered and decoding stays enabled,
        // so scanning continues.
        if (hasCodeFilter() && !(hasMultiPlugin())) {
            if (codeFilter.match(results)) {
                // Continues with the filter's own results rather than the original array.
                results = codeFilter.results;
            } else {
                return;
            }
        }
        dispatchResults(results);
    }

    /**
     * Returns false when there is no plugin or the profile's mode differs; otherwise both plugin
     * and handler types must fit the mode.
     */
    private boolean isModeActive(ScannerMode mode) {
       if (plugin == null ||  settings.getScannerMode() != mode) {
           return false;
       }

        switch (mode) {
            case SELECTING:
                return (plugin instanceof ResultOverlayView) && (modeHandler instanceof SelectingAdapter);
            case BATCH:
                // A FusionDefaults handler is rejected here even if it also passes the
                // BatchSettings check.
                return (plugin instanceof ResultOverlayView) && !(modeHandler instanceof FusionDefaults) && (modeHandler instanceof BatchSettings);
            case TARGETING:
                return (plugin instanceof ScanWindowView2) && (modeHandler instanceof TargetingAdapter);
            case FRAMING:
                return (plugin instanceof ScanWindowView2) && !(modeHandler instanceof TargetingAdapter) && (modeHandler instanceof FramingHandler2);
            case FUSION:
                return (plugin instanceof ScanWindowView) && (modeHandler instanceof FusionDefaults);
            case DEFAULT:
                // Exact class match, so a subclass of BaseScanView does not count as the default
                // plugin.
                return plugin.getClass().equals(BaseScanView.class);
        }
        return false;
    }

    /**
     * Unregisters before disposing so the decoder stops calling the plugin first; null is ignored.
     */
    private void disposePlugin(DecodeBasePlugin oldToast) {
        if (oldToast != null) {
            decoder.unRegisterPlugin(oldToast);
            oldToast.dispose();
        }
    }

    /**
     * Rotates the whole bitmap with filtering into a new bitmap; null input gives null.
     */
    private static Bitmap rotateBitmap(Bitmap source, float rotation) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Angle 0 and any angle other than ±90, ±180 or ±270 return the bounds unchanged. For ±90 and
     * ±270 the image size is swapped to height×width; 180 keeps it. Example for 270 in a 640×480
     * image: frame (100,50,300,150) has width 200 and height 100, and becomes (50,340,150,540) in a
     * 480×640 image.
     */
    private static BarcodeBounds rotateBounds(BarcodeBounds bounds, int angle) {
        if (angle == 0) {
            return bounds;
        }

        int oldWidth = bounds.getOriginalImageWidth();
        int oldHeight = bounds.getOriginalImageHeight();
        int width, height;
        Rect newFrame = toRect(bounds);

        width = Math.abs(newFrame.right - newFrame.left);
        height = Math.abs(newFrame.bottom - newFrame.top);

        // Example for 90 with the 640×480 image and frame (100,50,300,150): left 480-150=330, top
        // 100, right 430, bottom 300, in a 480×640 image.
        if (angle == 90 || angle == -270) {
            int oldLeft = newFrame.left;
            newFrame.left = oldHeight - newFrame.bottom;
            newFrame.top = oldLeft;
            newFrame.right = newFrame.left + height;
            newFrame.bottom = newFrame.top + width;
        } else if (Math.abs(angle) == 180) {
            newFrame.left = oldWidth - newFrame.right;
            newFrame.top = oldHeight - newFrame.bottom;
            newFrame.right = newFrame.left + width;
            newFrame.bottom = newFrame.top + height;
            return toBarcodeBounds(newFrame, oldWidth, oldHeight);
        } else if (angle == 270 || angle == -90) {
            newFrame.left = newFrame.top;
            newFrame.top = oldWidth - newFrame.right;
            newFrame.right = newFrame.left + height;
            newFrame.bottom = newFrame.top + width;
        } else {
            return bounds;
        }

        return toBarcodeBounds(newFrame, oldHeight, oldWidth);
    }

    /**
     * Bounds are rotated in place on each result before it becomes a map key. pendingResults
     * exists here because customDecode only runs with a source set, and setting one creates the
     * map.
     */
    private HSMDecodeResult[] toHsmResults(DecodedBarcode[] barcodes, int degrees) {
        if (barcodes == null) return null;

        HSMDecodeResult[] results = new HSMDecodeResult[barcodes.length];
        for (int i = 0; i < barcodes.length; i++) {
            results[i] = barcodes[i].getResult();
            if (degrees != 0) {
                results[i].setBarcodeBounds(rotateBounds(results[i].getBarcodeBounds(), degrees));
            }
            pendingResults.put(results[i], barcodes[i]);
        }
        return results;

    }

    private ScanEngine.ErrorListener getStatusListener() {
        return this.statusListener == null ? null : this.statusListener.get();
    }

    /**
     * Keeps, in input order, only symbologies found in Symbology2.getAllSymbologies(); duplicates
     * in the input stay.
     */
    private Symbology2[] filterSymbologies(Symbology2[] all) {
        List<Symbology2> allSymbologies = Arrays.asList(Symbology2.getAllSymbologies());
        List<Symbology2> filteredSymbologies = new LinkedList<>();

        for (Symbology2 symbology : all) {
            if (allSymbologies.contains(symbology)) {
                filteredSymbologies.add(symbology);
            }
        }
        return filteredSymbologies.toArray(new Symbology2[0]);
    }

    /**
     * Returns the source unchanged if either argument is null or the region reaches past the right
     * or bottom edge; otherwise it returns a new bitmap of just the region.
     */
    static Bitmap cropBitmap(Bitmap source, Rect cropRegion) {
        return (source == null || cropRegion == null || cropRegion.right > source.getWidth() || cropRegion.bottom > source.getHeight()) ? source :
                Bitmap.createBitmap(source, cropRegion.left, cropRegion.top, cropRegion.width(), cropRegion.height());
    }

    static String getApiVersion () { return HSMDecoder.getAPIVersion();}


    /**
     * Only FRAMING and FUSION handlers supply a window; any other mode returns null, so
     * customDecode does not crop.
     */
    private Rect getCropRect() {
        ScanEngineAdapter runner = getModeHandler();
        if (runner instanceof FramingHandler2) {
            return ((FramingHandler2) runner).getWindowRect();
        } else if (runner instanceof FusionDefaults) {
            return ((FusionDefaults) runner).getWindowRect();
        }
        return null;
    }


    // maps a symbology to the HSM decoder symbology ids
    private void addSymbologyCodes (Symbology2 symbol, LinkedList<Integer> enabled) {

        // Symbologies with no case, such as SESYM_CONCAT_SCAN and SESYM_OCR, enable nothing. While
        // locked down, SESYM_CODE_128 adds one extra code, and the codes of SESYM_UPC_E0 and
        // SESYM_UPC_E1 are added only through SESYM_UPC_E.
        switch (symbol) {
            case SESYM_CODABAR:
                enabled.add(Symbology.CODABAR);
                break;
            case SESYM_CODE_11:
                enabled.add(Symbology.CODE11);
                break;
            case SESYM_CODE_39:
                enabled.add(Symbology.CODE39);
                break;
            case SESYM_CODE_93:
                enabled.add(Symbology.CODE93);
                break;
            case SESYM_CODE_128:
                if (isLockedDown()) {
                    enabled.add(Symbology.GS1_128);
                }
                enabled.add(Symbology.CODE128);
                break;
            case SESYM_COUPON_CODE:
                enabled.add(Symbology.COUPON_CODE);
                break;
            case SESYM_EAN_8:
                enabled.add(Symbology.EAN8);
                break;
            case SESYM_EAN_8_2CHAR_ADDENDA:
                enabled.add(Symbology.EAN8_2CHAR_ADDENDA);
                break;
            case SESYM_EAN_8_5CHAR_ADDENDA:
                enabled.add(Symbology.EAN8_5CHAR_ADDENDA);
                break;
            case SESYM_EAN_13:
                enabled.add(Symbology.EAN13);
                break;
            case SESYM_EAN_13_2CHAR_ADDENDA:
                enabled.add(Symbology.EAN13_2CHAR_ADDENDA);
                break;
            case SESYM_EAN_13_5CHAR_ADDENDA:
                enabled.add(Symbology.EAN13_5CHAR_ADDENDA);
                break;
            case SESYM_EAN_13_ISBN:
                enabled.add(Symbology.EAN13_ISBN);
                break;
            case SESYM_GS1_128:
                enabled.add(Symbology.GS1_128);
                break;
            case SESYM_HK25:
                enabled.add(Symbology.HK25);
                break;
            case SESYM_IATA25:
                enabled.add(Symbology.IATA25);
                break;
            case SESYM_I25:
                enabled.add(Symbology.I25);
                break;
            case SESYM_KOREA_POST:
                enabled.add(Symbology.KOREA_POST);
                break;
            case SESYM_M25:
                enabled.add(Symbology.M25);
                break;
            case SESYM_MSI:
                enabled.add(Symbology.MSI);
                break;
            case SESYM_RSS_14:
                enabled.add(Symbology.RSS_14);
                break;
            case SESYM_RSS_EXPANDED:
                enabled.add(Symbology.RSS_EXPANDED);
                break;
            case SESYM_RSS_LIMITED:
                enabled.add(Symbology.RSS_LIMITED);
                break;
            case SESYM_S25:
                enabled.add(Symbology.S25);
                break;
            case SESYM_TRIOPTIC:
                enabled.add(Symbology.TRIOPTIC);
                break;
            case SESYM_UPC_A:
                enabled.add(Symbology.UPCA);
                break;
            case SESYM_UPC_A_2CHAR_ADDENDA:
                enabled.add(Symbology.UPCA_2CHAR_ADDENDA);
                break;
            case SESYM_UPC_A_5CHAR_ADDENDA:
                enabled.add(Symbology.UPCA_5CHAR_ADDENDA);
                break;
            case SESYM_UPC_E0:
                if (!isLockedDown()) {
                    enabled.add(Symbology.UPCE0);
                }
                break;
            case SESYM_UPC_E1:
                if (!isLockedDown()) {
                    enabled.add(Symbology.UPCE1);
                }
                break;
            case SESYM_UPC_E_2CHAR_ADDENDA:
                enabled.add(Symbology.UPCE_2CHAR_ADDENDA);
                break;
            case SESYM_UPC_E_5CHAR_ADDENDA:
                enabled.add(Symbology.UPCE_5CHAR_ADDENDA);
                break;
            case SESYM_UPC_E_EXPAND:
                enabled.add(Symbology.UPCE_EXPAND);
                break;
            case SESYM_TELEPEN:
                enabled.add(Symbology.TELEPEN);
                break;
            case SESYM_CODABLOCK_F:
                enabled.add(Symbology.CODABLOCK_F);
                break;
            case SESYM_COMPOSITE:
                enabled.add(Symbology.COMPOSITE);
                break;
            case SESYM_COMPOSITE_WITH_UPC:
                enabled.add(Symbology.COMPOSITE_WITH_UPC);
                break;
            case SESYM_MICROPDF:
                enabled.add(Symbology.MICROPDF);
                break;
            case SESYM_PDF_417:
                enabled.add(Symbology.PDF417);
                break;
            case SESYM_AZTEC:
                enabled.add(Symbology.AZTEC);
                break;
            case SESYM_DATA_MATRIX:
                enabled.add(Symbology.DATAMATRIX);
                break;
            case SESYM_DATA_MATRIX_RECTANGLE:
                enabled.add(Symbology.DATAMATRIX_RECTANGLE);
                break;
            case SESYM_HANXIN:
                enabled.add(Symbology.HANXIN);
                break;
            case SESYM_MAXICODE:
                enabled.add(Symbology.MAXICODE);
                break;
            case SESYM_QR_CODE:
                enabled.add(Symbology.QR);
                break;
            case SESYM_C128_ISBT:
                enabled.add(Symbology.C128_ISBT);
                break;
            case SESYM_GRID_MATRIX:
                enabled.add(Symbology.GRID);
                break;
            case SESYM_DOT:
                enabled.add(Symbology.DOT);
                break;
            case SESYM_UPC_E:
                if (isLockedDown()) {
                    enabled.add(Symbology.UPCE0);
                    enabled.add(Symbology.UPCE1);
                }
                break;
            default:
                break;
        }


    }

    /**
     * Null entries are skipped and codes keep the order of the input, so one symbology can add
     * more than one code. An empty input yields an empty array.
     */
    private int[] symbologyCodes(Symbology2[] symbols) {
        int[] result;

        LinkedList<Integer> enabled = new LinkedList<Integer>();


        for (Symbology2 symbol : symbols) {
            if (symbol != null)
                addSymbologyCodes(symbol, enabled);
        }

        result = new int[enabled.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = enabled.get(i);
        }


        return result;
    }

    /**
     * The first context given wins; later contexts are ignored. setMode(DEFAULT) here is what
     * creates settings, plugin and handler for all later calls.
     */
    static DecodeController getInstance(Context context) {
        if (null == instance) {
            instance = new DecodeController(context);
            instance.setMode(ScannerMode.DEFAULT);
        }

        return instance;
    }

    private ResultListener getResultListener() {
        return this.resultListener == null ? null : this.resultListener.get();
    }

    ScanEngine.ScannerMode getMode() {
        return settings.getScannerMode();
    }

    /**
     * This and the other plugin setters below store the value in settings only when a plugin
     * exists, so the profile never records a change that was not applied.
     */
    void setPluginText(String text) {
        if(plugin != null) {
            plugin.setText(text);
            settings.setOverlayText(text);
        }
    }

    ScanEngineAdapter getModeHandler() {
        return modeHandler;
    }

    void setPluginTextColor(int color) {
        if(plugin != null) {
            plugin.setTextColor(color);
            settings.setOverlayTextColor(color);
        }
    }


    int getZoomPercent() {
        return this.settings.getZoomLevel();
    }

    void setShowNonPrintable(boolean enabled) {
        // Locked down always turns non-printable characters off.
        decoder.setShowNonPrintableChars(lockedDown ? false : enabled);
    }

    boolean initCamera() {
        return this.decoder.initCameraConnection();
    }

    /**
     * Locked down clears the stored rules as well. A ResultOverlayView plugin receives the filter
     * as its submit listener, since handleResults skips the code filter for it.
     */
    void setFilterRules(JSONArray config) {
        if (lockedDown) {
            config = null;
        }

        this.settings.setSmartScanConfig(config);
        this.codeFilter = SmartScanConfig.fromJson(config);
        if (hasMultiPlugin()) {
            ((ResultOverlayView)plugin).setSubmitListener(this.codeFilter);
        }
    }



    boolean isScreenAwakeEnabled() {
        return this.settings.isScreenAwakeEnabled();
    }

    void setSoundEnabled(boolean enabled) {
        if (plugin != null) {
            plugin.enableSound(enabled);
            settings.setSoundEnabled(enabled);
        }
    }

    /**
     * Disabling every symbology first makes the list a replacement, not an addition: symbologies
     * missing from it end up off.
     */
    void setSymbologies(Symbology2[] symbologies) {
        if (lockedDown) {
            symbologies = filterSymbologies(symbologies);
        }
        decoder.disableSymbology(Symbology.SYMS);
        decoder.enableSymbology(symbologyCodes(symbologies));

        settings.setSymbologies(symbologies);
    }

    boolean isBatchSound() {
        return this.settings.isBatchSound();
    }

    void setTriggerMode(ScanEngine.TriggerMode triggerMode) {
        // Locked down stores null, so isHoldTrigger and isToggleTrigger are both false.
        this.settings.setTriggerScanningType(lockedDown ? null : triggerMode);
    }

    boolean isCameraOpen() {
        return decoder.isCameraOpen();
    }

    void setVibrate(boolean enabled) {
        this.settings.setVibrate(enabled);
    }

    boolean isClearEnabled() {
        return this.settings.isClearEnabled();
    }

    boolean isDecodingEnabled() {
        return decoder.isDecodingEnabled();
    }

    /**
     * Clamps to 0–100 (0 when locked down), converts to a level with integer math and stores the
     * percentage. Example: max level 60 and 25% give 60*25/100=15. Without zoom support nothing is
     * applied or stored.
     */
    void setZoomPercent(int percentage) {
        if (isZoomSupported2()) {
            if (lockedDown) {
                percentage = 0;
            }
            if (percentage <= 0) percentage = 0;
            else if (percentage >= 100) percentage = 100;
            applyZoom(getMaxZoom() * percentage / 100);
            this.settings.setZoomLevel(percentage);


        }
    }

    boolean isFlashlightHidden() {
        return this.settings.isFlashlightHidden();
    }

    void setZoomVisible(boolean enabled) {
        this.settings.setZoomVisible(lockedDown ? false : enabled);
    }

    boolean isFlashEnabled() {
        return this.settings.isFlashEnabled();
    }


    void enableDecoding() {
        decoder.enableDecoding(true);
    }

    /**
     * True only if the camera reports an "on" or "torch" flash mode; no camera, no flash list or
     * any exception gives false.
     */
    boolean hasFlash() {
        try {
            Camera camera = CameraManager.getInstance(context).getCamera();
            if (camera != null) {

                List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                if (flashModes == null) {
                    return false;
                }

                for (String mode : flashModes) {

                    if ("on".equals(mode) || "torch".equals(mode)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    void disableDecoding() {
        decoder.enableDecoding(false);
    }

    boolean isFlashOn() {
        return decoder.isFlashToggled();
    }

    public boolean hasResultFilter() {
        return resultFilter != null;
    }

    /**
     * With a custom source, results from customDecode come back as their original DecodedBarcode;
     * remove=true takes the entry out of the map. Others are wrapped with the panoramic image of
     * the same index when there are at least as many images as results, else with an image cut
     * from the decoder's last frame.
     */
    DecodedBarcode[] wrapResults(HSMDecodeResult[] results, Bitmap[] panoramicImages, boolean remove) {
        DecodedBarcode[] wrappers = new DecodedBarcode[results.length];
        boolean hasImages = true;
        if ((panoramicImages == null) || (panoramicImages.length < results.length)) {
            hasImages = false;
        }

        for (int i = 0; i < results.length; i++) {
            //checking for custom decoding
            if ((customDecoderSource != null) && (pendingResults != null)) {
                wrappers[i] = remove ? pendingResults.remove(results[i]) : pendingResults.get(results[i]);
            }
            if (wrappers[i] == null) {
                Bitmap image = hasImages ? panoramicImages[i] : getBitmapFor(results[i]);
                wrappers[i] = new DecodedBarcode(results[i], image);
            }
        }
        return wrappers;
    }



    boolean isLockOrientation() {
        return this.settings.isLockOrientation();
    }

    void toggleFlash(boolean enable) {
        decoder.toggleFlash(enable);
    }

    boolean isOcrScanning() {
        return this.settings.isOcrScanning();
    }

    boolean hasCodeFilter() {
        return this.codeFilter != null;
    }

    /**
     * False when the trigger type is null, which is what lockdown stores.
     */
    boolean isTriggerActive() {
        return isToggleTrigger() || isHoldTrigger();

    }

    boolean isHoldTrigger() {
        return TriggerMode.HOLD.equals(this.settings.getTriggerScanningType());
    }

    /**
     * Assumes the plugin is a BaseScanView; any other plugin type throws ClassCastException.
     */
    boolean isDecodeBlocked() {
        return ((BaseScanView)getPlugin()).isDecodeBlocked();
    }

    boolean isToggleTrigger() {
        return TriggerMode.TOGGLE.equals(this.settings.getTriggerScanningType());
    }

    boolean isZoomSupported2() {
        return CameraManager.getInstance(context).isZoomSupported();
    }

    boolean isZoomVisible() {

        return settings.isZoomVisible();
    }

    /**
     * Plugin-delivered results skip the filters in handleResults and go straight to dispatch.
     */
    @Override
    public void onResults(DecodedBarcode[] results) {
        dispatchResults(results);
    }

    void setKeepCameraInitialized(boolean b) {
        this.decoder.keepCameraInitialized(b);
    }


    /**
     * Decoding is stopped first so no further frames decode during delivery. With a lockdown
     * delay, on the main thread delivery is posted later and this returns at once; on another
     * thread that thread sleeps, and if interrupted, it delivers at once.
     */
    void dispatchResults (final DecodedBarcode[] results) {
        if (pauseOnResult) {
            disableDecoding();
        }
        if (lockedDown && delayMs > 0) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        deliverResults(results);
                    }
                }, delayMs);
                return;
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        deliverResults(results);
    }

    /**
     * Called by CameraManager for each frame while this controller is its custom decoder.
     * Sample-buffer mode sends the raw bytes to the source with no rotation. Otherwise the frame
     * becomes a greyscale bitmap rotated to the screen; in decode-frame mode it is cut to the
     * plugin window, in other modes the window is passed as a region.
     */
    @Override
    public HSMDecodeResult[] customDecode(byte[] image, int w, int h) {
        if (customDecoderSource == null) return null;
        try {
            if (customDecoderSource.getCaptureMode() == CaptureMode.SECaptureImageModeSampleBuffer){
                return toHsmResults(customDecoderSource.decodeBuffer(image), 0);
            }

            Bitmap bm = ImageUtils.CreateGreyscaleBitmap(image, w,h);
            int angle = SwiftPluginHelper.getScreenRotation(context);
            bm = rotateBitmap(bm, angle);

            Rect cropRegion = getCropRect();

            boolean decode = customDecoderSource.getCaptureMode() == CaptureMode.SECaptureImageModeDecodeFrame;

            Rect pluginRegion = mapToBitmap(bm, plugin, cropRegion);
            // After cropping, the bitmap already is the window, so the region is cleared to stop
            // the source applying it a second time.
            if (pluginRegion != null && decode) { //if we have a specified plugin frame, we can cut it down and not require crop region. if not decoding ignore plugin region
                bm = cropBitmap(bm, pluginRegion);
                pluginRegion = null;
            }
            DecodedBarcode[] results = customDecoderSource.decodeBitmap(bm, pluginRegion);


            // If the plugin takes the results as OCR output, nothing is returned to the camera.
            // Bounds are rotated by -angle to undo the bitmap rotation; screen rotation 90 uses
            // the 270/-90 branch of rotateBounds.
            return ((BaseScanView)plugin).handleOcrResults(results) ? null: toHsmResults(results, -angle);
        } catch (Exception e) {
            // Any failure, including a bad crop or a zero-size view, is logged and the frame
            // yields no results.
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Parsing the JSON form makes a separate copy, so later setters do not change the caller's
     * profile. Lockdown allows only FRAMING and DEFAULT. The handler is reset and configured after
     * applyMode so it works on the new pair.
     */
    void applySettings(ScanProfile data) {


        this.settings = ScanProfile.parse(data.toJsonString());

        if (lockedDown && settings != null) {
            ScannerMode mode = settings.getScannerMode();
            if (mode != ScannerMode.FRAMING && mode != ScannerMode.DEFAULT) {
                this.settings.setScannerMode(ScannerMode.DEFAULT);
            }
        }

        applyMode();

        modeHandler.reset();
        modeHandler.applySettings();

    }

    /**
     * Readies the engine for a newly opened scanner screen: the plugin starts a fresh session and
     * decoding, paused by the last delivery or close, resumes.
     */
    void prepareForOpen() {
        modeHandler.reset();
        enableDecoding();
    }

    boolean handleIntent(Intent data) {
        return SEDecoderActivity.openDecoder(data, context);
    }

    boolean releaseCamera() {
        return decoder.releaseCameraConnection();
    }

    /**
     * deliverResults passes false; the flag is forwarded to the activity unchanged.
     */
    boolean closeDecoder(boolean status) {
        return SEDecoderActivity.closeInstance(status);
    }

    /**
     * Replaces the whole profile with defaults for the mode; settings must be set before
     * applyMode, which reads the mode from it.
     */
    void setMode(ScanEngine.ScannerMode mode) {
        settings = ScanProfile.create(mode);
        applyMode();
        modeHandler.reset();
        modeHandler.applySettings();
    }



    void setShiftJis(boolean b) {
        decoder.enableGuessingShiftJIS(b);
    }
    /* Custom Decoding */

    @Override
    public boolean isExclusiveDecoder() {
        return customDecoderSource != null && customDecoderSource.isExclusiveDecoder();
    }

    /**
     * One accent colour also sets the aimer and text colours, and each is stored in settings.
     */
    void setAccentColor(int tmp) {
        if (plugin != null) {
            this.plugin.setAccentColor(tmp);
            setAimerColor(tmp);
            setPluginTextColor(tmp);
            settings.setAccentColor(tmp);
        }
    }

    void setScreenAwakeEnabled(boolean enabled) {
        this.settings.setScreenAwakeEnabled(enabled);

    }

    void setAimerColor(int color) {
        if(plugin != null) {
            plugin.setAimerColor(color);
            settings.setAimerColor(color);
        }
    }

    void setAimerEnabled(boolean enabled) {
        if (plugin != null) {
            plugin.enableAimer(enabled);
            settings.setAimerEnabled(enabled);
        }
    }

    CustomDecoderSource getCustomDecoderSource() {
        return customDecoderSource;
    }

    void setAutoFocusWhileIdle(boolean enabled) {
        CameraManager.getInstance(context).setAutoFocusWhileNotDecoding(enabled);
    }

    DecodeBasePlugin getPlugin() {
        return this.plugin;
    }

    void setDelay(long delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public void onHSMDecodeResult(HSMDecodeResult[] result) {
        handleResults(result,null);
    }

    @Override
    public void onPanoramicDecodeResult(HSMDecodeResult[] result, Bitmap[] panoramicImages) {
        handleResults(result,panoramicImages);
    }

    @Override
    public void onStatusChanged(boolean valueUpdated) {
        if (getStatusListener() != null) {
            getStatusListener().onStatusChanged(valueUpdated);
        }
    }

    /**
     * Entering lockdown re-applies the current profile so applySettings can force the mode back to
     * FRAMING or DEFAULT. Leaving lockdown only clears the flag; values stored while locked down
     * stay.
     */
    void setLockedDown(boolean b) {
        if (!lockedDown && b) {
            lockedDown = b;
            applySettings(settings);
        } else {
            lockedDown = b;
        }
    }

    ScanProfile getSettings() {
        return settings;
    }

    /**
     * Registers or unregisters this controller as the camera's custom decoder. The map is created
     * on first use and emptied on removal so stale entries cannot be matched.
     */
    void setCustomDecoderSource(CustomDecoderSource customDecoder) {
        this.customDecoderSource = customDecoder;
        if (customDecoder == null)  {
            CameraManager.getInstance(context).setCustomDecoder(null);
            if (pendingResults != null) {
                pendingResults.clear();
            }
        } else {
            CameraManager.getInstance(context).setCustomDecoder(this);
            if (pendingResults == null) {
                pendingResults = new HashMap<>();
            }

        }
    }

    /**
     * A null listener clears the reference, so getResultListener returns null.
     */
    void setResultListener(ScanEngine.ResultListener result) {
        this.resultListener =  result == null ? null : new SoftReference<ResultListener>(result);
    }


    void setStatusListener(ScanEngine.ErrorListener errorListener) {
        this.statusListener = errorListener == null ? null: new SoftReference<ErrorListener>(errorListener);
    }

    void setFlashlightHidden(boolean enabled) {
        this.settings.setFlashlightHidden(enabled);
    }

    void setFlash(boolean enable) {
        if(plugin != null) {
            plugin.enableFlash(enable);
            settings.setFlashEnabled(enable);
        }

    }

    /**
     * An empty or null mode is not sent to the decoder but is still stored in the profile.
     */
    void setAutofocusMode(String mode) {
        if (!TextUtils.isEmpty(mode)) {
            decoder.setAutofocus(mode);
        }
        settings.setFocusMode(mode);

    }


    /**
     * Cuts the barcode area from the decoder's last frame and rotates it to the screen
     * orientation.
     */
    Bitmap getBitmapFor(HSMDecodeResult result) {
        return rotateBitmap(decoder.getLastBarcodeImage(result.getBarcodeBounds()), SwiftPluginHelper.getScreenRotation(context));
    }

    void setFrontCamera(boolean isFrontCamera) {
        if (isFrontCamera) {
            decoder.setActiveCamera(ActiveCamera.FRONT_FACING);

        } else {
            decoder.setActiveCamera(ActiveCamera.REAR_FACING);
        }
        settings.setFrontCamera(isFrontCamera);
    }

    int getMaxZoom() {
        return CameraManager.getInstance(context).getMaxZoomLevel();
    }

    /**
     * Locked down clears both the stored GS1 config and the filter. Otherwise a ResultOverlayView
     * plugin gets the filter directly, and handleResults uses it for the other plugins.
     */
    public void setRules(JSONArray config) {
        if (lockedDown) {
            settings.setGs1Config(null);
            resultFilter = null;
        } else {
            settings.setGs1Config(config);
            resultFilter = Gs1RuleFilter.create(config);
            if (isMultiPlugin()) {
                ((ResultOverlayView) plugin).setResultFilter(resultFilter);
            }
        }
    }

    ScanEngine.DisplayConfig getDisplayConfig() {
        return settings.getOcrPreview();
    }

    void setLockOrientation(boolean autofocus) {
        this.settings.setLockOrientation(autofocus);
    }

    void setOcrScanning(boolean enabled) {
        // Locked down always turns OCR scanning off.
        settings.setOcrScanning(lockedDown ? false : enabled);
    }
}
