/*
 * Draws the outlines of decoded barcodes over the camera preview, keeps a de-duplicated list of
 * what was read, and hands that list to result listeners once a count or manual condition is met.
 * onDecode maps each result's corners from image to view coordinates, appends new
 * symbology-and-data pairs to uniqueResults with their bitmaps, and replaces overlayItems. onDraw
 * then paints those outlines and, on every frame, decides whether to deliver. Touches on an
 * outline, or on a row of the expanded panel, toggle a result in excludeResults; the pending count
 * is unique minus excluded. submitted and resultSent stop further decoding and exclusion changes
 * until resetState, which onReset and the submit button call, while saveState and restoreState
 * carry the lists through JSON plus a static bitmap cache.
 */
package com.torvovia.libs.scanengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.camera.CameraManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.PanoramicDecodeResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.velsavan.app.texasjasmine.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An overlay view that shows barcode bounds on the preview
 * with a status panel.
 */
class ResultOverlayView extends BaseScanView {

    /**
     * Plugin id passed to signalResultFound after either kind of delivery.
     */
    private static final int BATCH_PLUGIN_ID = 20;

    /**
     * Bitmaps of the unique results, kept here when the state is saved
     * and handed back when it is restored.
     */
    private static List<Bitmap> cachedBitmaps;

    /**
     * Last known size of this view, refreshed from onSizeChanged and at the start of every onDraw;
     * onDecode maps image corners into this space.
     */
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Floor for the unique list's capacity: getMinRequiredCount never returns less than this, and
     * setScanCount uses it as requiredCount when no positive count is given.
     */
    private final int minScanCount = 200;

    /**
     * The scan count as set. When bigger than 0, the required count is shown in the count text,
     * and when below 10 it is also shown beside the index on the bounds of the barcode.
     */
    private int scanCountSetting = 0;

    /**
     * Pending count that auto mode waits for and that manual mode without early submit needs
     * exactly; 200 when the setting is 0 or negative.
     */
    private int requiredCount;
    /**
     * When false, every newly found result is put on the exclude list as it is added, so the user
     * must toggle it back in.
     */
    private boolean skipExclude;

    /**
     * Whether or not the results were manually submitted via the add button.
     */
    boolean submitted;

    /**
     * Manual mode: the automatic path in onDraw is off, and delivery waits for the add button.
     */
    private boolean manualRequired;
    private boolean earlySubmitAllowed;
    /**
     * Set just before a delivery; blocks any second delivery, new decodes and exclusion changes
     * until resetState clears it.
     */
    private boolean resultSent;
    private Context context;
    /**
     * Outlines of the latest decoded frame only; each onDecode replaces the list, and repeated
     * decode failures clear it.
     */
    private List<BarcodeOverlay> overlayItems;
    private Paint outlinePaint, hiddenPaint, textPaint, excludedPaint;

    private DecodeController scanEngine;
    private RelativeLayout resultPanel;
    private ImageView addButton, submitButton;
    private ListView resultList;
    private BarcodeResultAdapter resultAdapter;
    private TextView countText;
    private ImageView toggleIcon;
    private boolean expanded;

    /**
     * Results the user has switched off, matched by symbology and decoded text rather than by
     * object identity.
     */
    private List<HSMDecodeResult> excludeResults;
    /**
     * Every distinct symbology-and-data pair read since the last reset, in first-seen order;
     * resultBitmaps holds the matching bitmap at the same index, so both lists must change
     * together.
     */
    private List<HSMDecodeResult> uniqueResults;
    private List<Bitmap> resultBitmaps;
    /**
     * Optional; when set, each decoded result is passed through it before any other check.
     */
    private Gs1RuleFilter resultFilter;
    /**
     * When non-empty, the accepted results are joined with this separator into one concatenated
     * result on delivery.
     */
    private String batchGlue;

    /**
     * When set, onDraw also offers the collected results to it through match, and the auto path
     * holds back while the pending count equals the list capacity.
     */
    private SmartScanConfig submitListener;
    /**
     * Counts decode failures since the last clear; successful decodes do not reset it.
     */
    private int failedDecodeCount;

    public ResultOverlayView(Context context, int scanCount) {
        super(context);
        this.context = context;
        scanEngine = DecodeController.getInstance(context);
        // Outline edges: yellow until setAccentColor, and the solid blur gives them a soft glow.
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setColor(Color.YELLOW);
        outlinePaint.setStrokeWidth(4);
        outlinePaint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));

        // Fill for included barcodes, fully transparent so only the outline shows; excluded ones
        // use excludedPaint at alpha 50 of 255, a faint tint.
        hiddenPaint = new Paint();
        hiddenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        hiddenPaint.setColor(Color.YELLOW);
        hiddenPaint.setAlpha(0);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.YELLOW);
        textPaint.setStrokeWidth(4);
        textPaint.setTextSize(60);

        excludedPaint = new Paint();
        excludedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        excludedPaint.setColor(Color.YELLOW);
        excludedPaint.setStrokeWidth(1);
        excludedPaint.setAlpha(50);

        // Defaults: new results are not excluded, delivery is automatic, and the add button does
        // not appear early.
        setSkipExclude(true);
        setManualRequired(false);
        setEarlySubmitAllowed(false);
        setScanCount(scanCount);
        // Creates the panel and buttons only; the result lists are created in resetState, so they
        // stay null until it runs.
        initViews(this.context);
    }

    void setSubmitListener(SmartScanConfig submitListener) {
        this.submitListener = submitListener;
    }

    void setResultFilter(Gs1RuleFilter resultFilter) {
        this.resultFilter = resultFilter;
    }

    public void setSkipExclude(boolean skipExclude) {
        this.skipExclude = skipExclude;
    }

    public void setManualRequired(boolean manualRequired) {
        this.manualRequired = manualRequired;
    }

    /**
     * If true, the add button is visible as soon as at least one barcode is
     * pending, also before the required barcode count has been read.
     */
    public void setEarlySubmitAllowed(boolean earlySubmitAllowed) {
        this.earlySubmitAllowed = earlySubmitAllowed;
    }

    public void setScanCount(int scanCount) {
        // this is for only show the progress counter
        scanCountSetting = scanCount;
        // Example: setScanCount(5) gives requiredCount 5 and a required count in the label;
        // setScanCount(0) gives requiredCount 200 while scanCountSetting stays 0, so no required
        // count is shown.
        requiredCount = scanCount;

        if (scanCount <= 0) {
            requiredCount = minScanCount;
        }
    }

    public void setBatchGlue(String batchGlue) {
        this.batchGlue = batchGlue;
    }

    public String getBatchGlue() {
        return batchGlue;
    }

    /**
     * Always true here; a subclass returning false skips drawing the outlines and hit-testing
     * touches against them.
     */
    protected boolean isOverlayEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // Keeps viewWidth and viewHeight in step with the current size before anything reads
            // them.
            adjustGUIScalars(getWidth(), getHeight());

            if (isOverlayEnabled()) {
                // While any outline is shown, the base view's aimer and overlay text are hidden.
                setHideAimer(overlayItems.size() != 0);
                hideOverlayText = (overlayItems.size() != 0);

                for (final BarcodeOverlay item : overlayItems) {
                    // The closed path is filled with hiddenPaint (invisible) or excludedPaint
                    // (faint), then the four edges are stroked separately with outlinePaint.
                    Path path = new Path();
                    path.moveTo(item.topLeft.x, item.topLeft.y);
                    path.lineTo(item.topRight.x, item.topRight.y);
                    path.lineTo(item.bottomRight.x, item.bottomRight.y);
                    path.lineTo(item.bottomLeft.x, item.bottomLeft.y);
                    path.lineTo(item.topLeft.x, item.topLeft.y);
                    canvas.drawPath(path, isExcluded(item.result) ? excludedPaint : hiddenPaint);

                    canvas.drawLine(item.topLeft.x, item.topLeft.y, item.topRight.x, item.topRight.y, outlinePaint);
                    canvas.drawLine(item.topRight.x, item.topRight.y, item.bottomRight.x, item.bottomRight.y, outlinePaint);
                    canvas.drawLine(item.bottomRight.x, item.bottomRight.y, item.bottomLeft.x, item.bottomLeft.y, outlinePaint);
                    canvas.drawLine(item.bottomLeft.x, item.bottomLeft.y, item.topLeft.x, item.topLeft.y, outlinePaint);

                    // The number label is centred horizontally on the outline's centre point,
                    // which is used as the text baseline.
                    Point point = item.getLabelPosition();
                    String text = formatLabel(item);
                    float textWidth = textPaint.measureText(text);
                    canvas.drawText(text, point.x - textWidth / 2, point.y, textPaint);
                }
            }

            // resultSent is set before notifying, so later frames don't deliver again, in auto or
            // manual mode. The panoramic path takes priority; the batch listener is only tried
            // when it does not fire.
            if (!resultSent && (canSubmitResult() || (submitted && isReadyToSubmit()))) {
                resultSent = true;
                notifyPanoramicResult();
            } else if (!resultSent && submitBatch()) {
                resultSent = true;
                notifyBatchResult();
            }

            // The panel takes half the view height on every frame, so it follows size changes.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) resultPanel.getLayoutParams();
            params.height = getHeight() / 2;
            resultPanel.setLayoutParams(params);
            updatePanelPosition();
            // Button visibility follows the current counts on every frame; the trigger button
            // shows only while the decoder trigger is active.
            setAddButtonVisible(isReadyToSubmit());
            setSubmitButtonVisible(hasScanResults());
            setMainButtonVisible(DecodeController.getInstance(context).isTriggerActive());
        } catch (Exception e) {
            // Any exception in drawing or delivery is logged and swallowed, and the next frame is
            // still requested below.
            HSMLog.e(e);
        }
        // Requesting another draw from inside onDraw makes it run every frame, which is what keeps
        // re-checking the delivery conditions.
        invalidate();
    }

    /**
     * Example: requiredCount 3 with 4 unique and 1 excluded gives pending 3, so this is true in
     * auto mode, since 3 is not the capacity of 200 even when a submitListener is set.
     */
    private boolean canSubmitResult() {
        return !manualRequired && getPendingCount() >= requiredCount &&
                !(submitListener != null && (getPendingCount() == getMinRequiredCount()));
    }

    /**
     * The submit button, which clears everything, needs at least one unique result and the
     * engine's clear option enabled.
     */
    private boolean hasScanResults() {
        return uniqueResults.size() > 0 && scanEngine.isClearEnabled();
    }

    /**
     * Example with requiredCount 3: early submit allows pending 1, 2 or 3; manual mode without
     * early submit allows exactly 3; in plain auto mode this is never true, so the add button
     * stays hidden.
     */
    private boolean isReadyToSubmit() {
        int count = getPendingCount();
        return (earlySubmitAllowed && (count > 0 && count <= requiredCount)) ||
                (manualRequired && !earlySubmitAllowed && count == requiredCount);
    }

    @Override
    protected void onDecode(HSMDecodeResult[] results) {
        try {
            // While busy, including after submission or delivery, frames are dropped entirely and
            // the current outlines stay.
            if (isBusy()) return;
            List<BarcodeOverlay> items = new ArrayList<>();
            // Read once per frame and passed with every corner to the coordinate mapping.
            boolean isFrontCamera = CameraManager.getInstance(context).usingFrontCamera();
            for (HSMDecodeResult result : results) {
                // The filtered result replaces the original for every later step, including what
                // is stored.
                if (resultFilter != null) {
                    result = resultFilter.applyToResult(result);
                }
                // Once the list is at capacity, unknown barcodes are dropped, but known ones still
                // get outlines.
                if (!shouldIgnore(result)) {
                    BarcodeBounds barcodeBounds = result.getBarcodeBounds();
                    int width = barcodeBounds.getOriginalImageWidth();
                    int height = barcodeBounds.getOriginalImageHeight();
                    // Each corner is mapped from the original image size to viewWidth by
                    // viewHeight with the current screen rotation, passed as top-left, top-right,
                    // bottom-left, bottom-right to match the BarcodeOverlay constructor.
                    int screenRotation = SwiftPluginHelper.getScreenRotation(context);
                    items.add(addResult(result,
                            SwiftPluginHelper.imgCoordToViewCoord(barcodeBounds.getTopLeft(),
                                    viewWidth,
                                    viewHeight,
                                    width,
                                    height,
                                    screenRotation,
                                    isFrontCamera),
                            SwiftPluginHelper.imgCoordToViewCoord(barcodeBounds.getTopRight(),
                                    viewWidth,
                                    viewHeight,
                                    width,
                                    height,
                                    screenRotation,
                                    isFrontCamera),
                            SwiftPluginHelper.imgCoordToViewCoord(barcodeBounds.getBottomLeft(),
                                    viewWidth,
                                    viewHeight,
                                    width,
                                    height,
                                    screenRotation,
                                    isFrontCamera),
                            SwiftPluginHelper.imgCoordToViewCoord(barcodeBounds.getBottomRight(),
                                    viewWidth,
                                    viewHeight,
                                    width,
                                    height,
                                    screenRotation,
                                    isFrontCamera)));
                }
            }
            // Replaces rather than appends, so only barcodes seen in this frame are outlined.
            overlayItems = items;
            updateResults(uniqueResults, excludeResults, resultBitmaps);
            // The panel is shown on any frame that reaches this point, even when nothing new was
            // added.
            setPanelVisible(true);
            updateCountText();
        } catch (Exception error) {
            HSMLog.e(error);
        }
    }

    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
        // Pre-increment: the sixth failure since the last clear empties the outlines and restarts
        // the count, while earlier failures leave the last outlines on screen.
        if (++failedDecodeCount > 5) {
            overlayItems = new ArrayList<>();
            failedDecodeCount = 0;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onReset() {
        super.onReset();
        resetState();
    }

    @Override
    protected void onImage(byte[] data, int width, int height) {
        super.onImage(data, width, height);
    }

    /**
     * New barcodes are ignored once the unique result list is full.
     */
    private boolean shouldIgnore(HSMDecodeResult result) {
        // Example: with requiredCount 5 the capacity is max(5, 200) = 200, so the 201st distinct
        // barcode is ignored while a repeat of any stored one is kept.
        return (uniqueResults.size() >= getMinRequiredCount() && !containsResult(result));
    }

    private void setMainButtonVisible(boolean visible) {
        if (visible && !expanded) {
            // Half the button margin dimension is the gap kept between a button and the panel top.
            float p10 = getResources().getDimensionPixelSize(R.dimen.button_margin) / 2.0F;
            float y = resultPanel.getY() - p10;
            // If the trigger button's bottom would reach below that line, it is lifted so its
            // bottom sits on it; nothing here moves it back down.
            if (y < triggerButton.getY() + triggerButton.getHeight()) {
                triggerButton.setY(y - triggerButton.getHeight());
            }
        }
        triggerButton.setVisibility(visible && !expanded ? View.VISIBLE : View.GONE);
    }

    private void setAddButtonVisible(boolean visible) {
        if (visible) {
            float p10 = getResources().getDimensionPixelSize(R.dimen.button_margin) / 2.0F;
            // Places the add button at the right edge, half a margin in from it and just above the
            // panel top.
            addButton.setTranslationX(getWidth() - addButton.getWidth() - p10);
            addButton.setY(resultPanel.getY() - addButton.getHeight() - p10);
        }
        addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSubmitButtonVisible(boolean visible) {
        if (visible) {
            float p10 = getResources().getDimensionPixelSize(R.dimen.button_margin) / 2.0F;
            // Places the submit button at the left edge, at the same height as the add button.
            submitButton.setTranslationX(p10);
            submitButton.setY(resultPanel.getY() - submitButton.getHeight() - p10);
        }
        submitButton.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    private void toggleResultAt(int position) {
        // position is an adapter row; the row's result is looked up and toggled by its symbology
        // and data.
        toggleExclude(getResultAt(position));
    }

    /**
     * Replaces every list with a new empty one and clears both delivery flags, so decoding and
     * exclusion changes resume.
     */
    private void resetState() {
        overlayItems = new ArrayList<>();
        uniqueResults = new ArrayList<>();
        resultBitmaps = new ArrayList<>();
        resultSent = false;
        failedDecodeCount = 0;
        excludeResults = new ArrayList<>();
        submitted = false;
        expanded = false;
        // A fresh adapter with null data; updateResults fills it on the next decode or restore.
        resultAdapter = new BarcodeResultAdapter(getContext(), null, null, null);
        resultList.setAdapter(resultAdapter);
        // The panel is re-added with new wrap-content params, given half the view height, shifted
        // so its right edge meets the view's, and placed by updatePanelPosition.
        removeView(resultPanel);
        resultPanel.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        resultPanel.getLayoutParams().height = getHeight() / 2;
        resultPanel.setTranslationX(getWidth() - resultPanel.getWidth());
        updatePanelPosition();
        addView(resultPanel);
        updateCountText();
        // expanded was cleared above, so this takes the collapse branch and sets the collapsed
        // icon.
        if (expanded) {
            expandPanel();
        } else {
            collapsePanel();
        }
        // Hidden until the next decode, or a restore with results, makes it visible.
        resultPanel.setVisibility(View.INVISIBLE);
        removeView(addButton);
        addButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(addButton);
        removeView(submitButton);
        submitButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(submitButton);
    }

    private HSMDecodeResult getResultAt(int index) {
        return resultAdapter.getItem(index);
    }

    private void updatePanelPosition() {
        RelativeLayout view = resultPanel;
        // Collapsed, the panel is pushed down so only the count text's height shows; expanded, all
        // of it shows. Example: view height 1000 and count text 80 give translationY 920 when
        // collapsed.
        int height = expanded ? resultPanel.getHeight() : countText.getHeight();
        view.setTranslationY(getHeight() - height);
    }

    private BarcodeOverlay addResult(HSMDecodeResult result, Point a, Point b, Point c, Point d) {
        // An already-known pair gets a fresh overlay with this frame's corners and its stored
        // number, and nothing is appended.
        BarcodeOverlay item = findExistingOverlay(result, a, b, c, d);
        if (item == null) {
            // New pair: the result and its bitmap go in at the same index, the engine may beep,
            // and the overlay is numbered by the new list size, so numbers start at 1.
            uniqueResults.add(result);
            resultBitmaps.add(scanEngine.getBitmapFor(result));
            if (scanEngine.isBatchSound()) {
                SwiftPluginHelper.beep(context);
            }
            item = new BarcodeOverlay(result, a, b, c, d, uniqueResults.size());
            // With skipExclude false the new result starts excluded, but toggleExclude only does
            // that while results may still change.
            if (!skipExclude) {
                toggleExclude(result);
            }
        }
        return item;
    }

    /**
     * Exclusion may change only before an add-button submission and before delivery.
     */
    private boolean canAddResults() {
        return !submitted && !resultSent;
    }

    private void adjustGUIScalars(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    private int getPendingCount() {
        // Example: 7 unique and 2 excluded give 5.
        return uniqueResults.size() - excludeResults.size();
    }

    private int getMinRequiredCount() {
        // Never below 200: requiredCount 500 gives 500, requiredCount 5 gives 200.
        return Math.max(requiredCount, minScanCount);
    }

    private void setSubmitPending() {
        // Only marks submission; the actual delivery happens in the next onDraw, which sees
        // submitted and isReadyToSubmit.
        if (isReadyToSubmit() && !submitted) {
            submitted = true;
        }
    }

    private void updateCountText() {
        countText.setText(buildCountText());
    }

    protected String buildCountText() {
        String text;
        // Single scan mode shows only the unique count; otherwise it shows unique and pending
        // counts, plus the required count when the setting was positive.
        if (isSingleScanMode()) {
            text = context.getString(R.string.unique_count_label) + uniqueResults.size();
        } else {
            text = context.getString(R.string.unique_count_label) + uniqueResults.size() + ", " + context.getString(R.string.pending_count_label) + getPendingCount();
            if (scanCountSetting > 0) {
                text += ", " + context.getString(R.string.required_count_label) + requiredCount;
            }
        }
        return text;
    }

    private void updateResults(List<HSMDecodeResult> results, List<HSMDecodeResult> excludes, List<Bitmap> bitmaps) {
        resultAdapter.setData(results, excludes, bitmaps);
        // Duplicates are highlighted in the adapter only in single scan mode.
        resultAdapter.setHighlightDuplicates(isSingleScanMode());
    }

    /**
     * In manual mode, we can return unique results without
     * checking for the minimum barcode count. In auto mode,
     * we need to limit the result count to the required count
     */
    private void collectUniqueResults(List<HSMDecodeResult> accepted, List<Bitmap> rejected) {
        // Walks uniqueResults in order, skipping excluded ones, and adds each result to accepted
        // and its same-index bitmap to rejected. Example: auto mode with requiredCount 2 and
        // results A, B (excluded), C, D yields A and C.
        boolean checkCount = !manualRequired;
        for (int i = 0; i < uniqueResults.size(); i++) {
            if (!isExcluded(uniqueResults.get(i))) {
                accepted.add(uniqueResults.get(i));
                rejected.add(resultBitmaps.get(i));
                if (checkCount && accepted.size() >= requiredCount) {
                    return;
                }
            }
        }
    }

    private boolean isSingleScanMode() {
        // Auto mode waiting for one barcode; this changes the count text, the label format and
        // duplicate highlighting.
        return !manualRequired && requiredCount == 1;
    }

    /**
     * Matching uses symbology and decoded text only, so the same text in two symbologies counts as
     * two results.
     */
    private boolean containsResult(HSMDecodeResult result) {
        String data = result.getBarcodeData();
        String symbology = result.getSymbology();
        for (HSMDecodeResult item : uniqueResults) {
            if (item.getSymbology().equals(symbology) && item.getBarcodeData().equals(data)) {
                return true;
            }
        }
        return false;
    }

    private boolean isExcluded(HSMDecodeResult result) {
        for (HSMDecodeResult item : excludeResults) {
            if (item.getSymbology().equals(result.getSymbology()) &&
                    item.getBarcodeData().equals(result.getBarcodeData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same match rule as isExcluded; returns the first matching position, or -1, so toggleExclude
     * can remove that entry.
     */
    private int indexOfExcluded(HSMDecodeResult result) {
        for (int i = 0; i < excludeResults.size(); i++) {
            HSMDecodeResult item = excludeResults.get(i);
            if (item.getSymbology().equals(result.getSymbology()) &&
                    item.getBarcodeData().equals(result.getBarcodeData())) {
                return i;
            }
        }
        return -1;
    }

    private void setPanelVisible(boolean visible) {
        resultPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean hasUniqueResults() {
        return uniqueResults.size() > 0;
    }

    private BarcodeOverlay findExistingOverlay(HSMDecodeResult result, Point a, Point b, Point c, Point d) {
        // Linear search; the number is the matched position plus one, so a barcode keeps the same
        // number on every frame it is seen.
        for (int i = 0; i < uniqueResults.size(); i++) {
            HSMDecodeResult item = uniqueResults.get(i);
            if (item.getBarcodeData().equals(result.getBarcodeData()) && item.getSymbology().equals(result.getSymbology())) {
                return new BarcodeOverlay(result, a, b, c, d, i + 1);
            }
        }
        return null;
    }

    /**
     * Adds the result when no equal one is excluded, otherwise removes the equal one; the adapter
     * and count text are refreshed either way, even when changes are blocked.
     */
    private void toggleExclude(HSMDecodeResult result) {
        if (canAddResults()) {
            int index = indexOfExcluded(result);
            if (index != -1) {
                excludeResults.remove(index);
            } else {
                excludeResults.add(result);
            }
        }
        updateResults(uniqueResults, excludeResults, resultBitmaps);
        updateCountText();
    }

    private void expandPanel() {
        // expanded is set before updatePanelPosition because that method reads it to choose the
        // visible height.
        expanded = true;
        updatePanelPosition();
        onPanelExpanded();
        toggleIcon.setImageResource(R.drawable.ic_panel_expanded);
    }

    private void collapsePanel() {
        expanded = false;
        updatePanelPosition();
        onPanelCollapsed();
        toggleIcon.setImageResource(R.drawable.ic_panel_collapsed);
    }

    private boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        // Paint.setColor also replaces alpha, so the transparent and faint fills have their alpha
        // set again after the new colour.
        outlinePaint.setColor(color);
        textPaint.setColor(color);
        excludedPaint.setColor(color);
        excludedPaint.setAlpha(50);
        hiddenPaint.setColor(color);
        hiddenPaint.setAlpha(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class sees every touch first; its return value is not used.
        super.onTouchEvent(event);
        boolean result = false;
        if (isOverlayEnabled()) {
            // a touch on a barcode's bounds toggles its exclusion
            for (final BarcodeOverlay overlay : overlayItems) {
                // The touch is tested in this view's coordinates, those of the outlines. Only the
                // first hit overlay is toggled.
                if (overlay.contains((int) event.getX(), (int) event.getY())) {
                    toggleExclude(overlay.result);
                    result = true;
                    break;
                }
            }
        }
        // Any touch on this view collapses an expanded panel, whether or not an outline was hit.
        if (isExpanded()) {
            collapsePanel();
        }
        // True only when an outline was toggled.
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w, h);
    }

    @Override
    protected boolean isBusy() {
        // Makes onDecode drop frames once results are submitted or delivered.
        return super.isBusy() || submitted || resultSent;
    }

    @Override
    protected void restoreState(JSONObject json) {
        super.restoreState(json);
        try {
            // Reads back the panel state and both lists; bitmaps are not in the JSON and are taken
            // from the static cache that saveState filled.
            expanded = json.getBoolean("mIsExpanded");
            uniqueResults = parseResults(json.getJSONArray("mUniqueResults"));
            excludeResults = parseResults(json.getJSONArray("mExcludeResults"));
            resultBitmaps = cachedBitmaps;
            updateResults(uniqueResults, excludeResults, resultBitmaps);
            // The panel shows only when there is something to list.
            setPanelVisible(hasUniqueResults());
            updateCountText();
        } catch (JSONException e) {
            // A missing key stops restoring at that point, and fields read before it keep their
            // new values.
            e.printStackTrace();
        }
    }

    private List<HSMDecodeResult> parseResults(JSONArray array) throws JSONException {
        List<HSMDecodeResult> results = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Base64 flag 0 is DEFAULT, the same flag toJsonArray encodes with; the counters start
            // as seven zeros and the argument after decode time is passed null.
            byte[] data = Base64.decode(json.getString("barcodeByteData"), 0);
            long[] counters = new long[7];

            results.add(new HSMDecodeResult(data,
                    json.getString("barcodeData"),
                    json.getInt("length"),
                    json.getString("symbology"),
                    json.getDouble("decodeTime"),
                    null,
                    counters));
        }
        return results;
    }

    @Override
    protected JSONObject saveState() {
        // Stores both result lists, the panel state and settings; bitmaps are not serialised, and
        // the list object itself is kept in the static cachedBitmaps for restoreState.
        JSONObject json = new JSONObject();
        try {
            json.put("mUniqueResults", toJsonArray(uniqueResults));
            json.put("mExcludeResults", toJsonArray(excludeResults));
            cachedBitmaps = resultBitmaps;
            json.put("mIsExpanded", isExpanded());
            json.put("mBatchGlue", batchGlue);
            json.put("mIsEarlySubmitAllowed", earlySubmitAllowed);
            json.put("mIsManualRequired", manualRequired);
            json.put("mRequiredScanCount", requiredCount);
            // Records the decoder's current mode as its string form.
            json.put("scanner_mode", DecodeController.getInstance(context).getMode().getScannerModeString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONArray toJsonArray(List<HSMDecodeResult> results) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < results.size(); i++) {
            HSMDecodeResult result = results.get(i);
            JSONObject json = new JSONObject();
            // Each entry holds the raw bytes in Base64 plus the text, length, symbology, decode
            // time and list position.
            json.put("barcodeByteData", Base64.encodeToString(result.getBarcodeDataBytes(), 0));
            json.put("barcodeData", result.getBarcodeData());
            json.put("length", result.getBarcodeDataLength());
            json.put("symbology", result.getSymbology());
            json.put("decodeTime", result.getDecodeTime());
            json.put("barcodeIndex", i);
            array.put(json);
        }
        return array;
    }

    protected String formatLabel(BarcodeOverlay item) {
        // Example: scanCount 4 and the third new barcode give "3/4"; scanCount 12 or 0 gives "3".
        String text = scanCountSetting > 0 && scanCountSetting < 10 && !isSingleScanMode() ?
                item.index + "/" + requiredCount :
                item.index + "";
        return text;
    }

    /**
     * Inflates the result panel with its list and count text, and creates
     * the add and submit buttons.
     */
    private void initViews(Context context) {
        resultPanel = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.result_panel, null, false);
        addButton = new ImageView(context);
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Add only marks submission; onDraw delivers on the next frame.
                setSubmitPending();
            }
        });
        submitButton = new ImageView(context);
        submitButton.setImageResource(R.drawable.ic_submit);
        submitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Submit clears all results and flags rather than delivering them.
                resetState();
            }
        });
        toggleIcon = (ImageView) resultPanel.findViewById(R.id.toggle_icon);
        countText = (TextView) resultPanel.findViewById(R.id.count_text);
        countText.setTextColor(Color.BLACK);
        countText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Tapping the count text switches the panel between collapsed and expanded.
                if (expanded) {
                    collapsePanel();
                } else {
                    expandPanel();
                }
            }
        });
        resultList = (ListView) resultPanel.findViewById(R.id.result_list);
        // setNestedScrollingEnabled exists only from API level 21.
        if (Build.VERSION.SDK_INT >= 21) {
            resultList.setNestedScrollingEnabled(true);
        }
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows toggle exclusion only while the panel is expanded.
                if (isExpanded()) {
                    toggleResultAt(position);
                }
            }
        });
    }

    private boolean submitBatch() {
        // Runs on every frame until something is delivered: the accepted results, wrapped with
        // their bitmaps, are offered to match, and true leads to notifyBatchResult; with no
        // listener or no results nothing is built.
        if (submitListener != null && uniqueResults.size() > 0) {
            List<HSMDecodeResult> batchResults = new ArrayList<>();
            List<Bitmap> batchBitmaps = new ArrayList<>();
            collectUniqueResults(batchResults, batchBitmaps);
            HSMDecodeResult[] decodeResults = new HSMDecodeResult[batchResults.size()];
            Bitmap[] bitmaps = new Bitmap[resultBitmaps.size()];
            for (int i = 0; i < batchBitmaps.size(); i++) {
                decodeResults[i] = batchResults.get(i);
                bitmaps[i] = batchBitmaps.get(i);
            }
            DecodedBarcode[] items = scanEngine.wrapResults(decodeResults, bitmaps, false);
            return submitListener.match(items);
        }
        return false;
    }

    private void notifyPanoramicResult() {
        // Results and bitmaps go into arrays in the order collectUniqueResults returned them.
        List<HSMDecodeResult> panoramicResults = new ArrayList<>();
        List<Bitmap> panoramicBitmaps = new ArrayList<>();
        collectUniqueResults(panoramicResults, panoramicBitmaps);
        int count = panoramicResults.size();
        HSMDecodeResult[] decodeResults = new HSMDecodeResult[count];
        Bitmap[] bitmaps = new Bitmap[resultBitmaps.size()];
        for (int i = 0; i < panoramicBitmaps.size(); i++) {
            decodeResults[i] = panoramicResults.get(i);
            bitmaps[i] = panoramicBitmaps.get(i);
        }

        // if the batch glue exists, combine everything into a single barcode result.
        if (!TextUtils.isEmpty(batchGlue) && count > 0) {
            String data = joinBarcodes(batchGlue, Arrays.asList(decodeResults));
            long[] counters = new long[7];
            HSMDecodeResult result = new HSMDecodeResult(data.getBytes(),
                    data,
                    data.length(),
                    Symbology2.SESYM_CONCAT_SCAN.getSymbologyString(),
                    0, null, counters);
            decodeResults = new HSMDecodeResult[]{result};
            bitmaps = new Bitmap[]{bitmaps[0]};
        }

        // Every registered listener must implement PanoramicDecodeResultListener; any other type
        // throws ClassCastException, which onDraw logs after resultSent is already true.
        for (final PluginResultListener listener : getResultListeners()) {
            ((PanoramicDecodeResultListener) listener).onPanoramicDecodeResult(decodeResults, bitmaps);
        }
        // Signalled once, after all listeners have been called.
        signalResultFound(BATCH_PLUGIN_ID);
    }

    private void notifyBatchResult() {
        // Listeners here must implement PanoramicResultsListener, and they receive
        // submitListener's results field rather than this view's lists.
        for (final PluginResultListener listener : getResultListeners()) {
            ((PanoramicResultsListener) listener).onResults(submitListener.results);
        }
        signalResultFound(BATCH_PLUGIN_ID);
    }

    private String joinBarcodes(String separator, List<HSMDecodeResult> results) {
        // Only decoded text is joined; an empty list gives an empty string.
        List<String> items = new ArrayList<>();
        for (HSMDecodeResult result : results) {
            items.add(result.getBarcodeData());
        }
        return TextUtils.join(separator, items);
    }

    /**
     * Hook called after the panel has moved to its expanded position; empty here.
     */
    protected void onPanelExpanded() {
    }

    protected void onPanelCollapsed() {
    }

    /**
     * A barcode outline in view coordinates with its 1-based number.
     */
    static class BarcodeOverlay {
        /**
         * The result decoded in the frame this overlay came from, which may be a filtered copy.
         */
        final HSMDecodeResult result;
        final int index;
        final Point topLeft, topRight, bottomRight, bottomLeft;

        /**
         * Parameters arrive as topLeft, topRight, bottomLeft, bottomRight, an order unlike the
         * field declaration, so callers must pass corners in that order.
         */
        BarcodeOverlay(HSMDecodeResult result, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int index) {
            this.result = result;
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomLeft = bottomLeft;
            this.bottomRight = bottomRight;
            this.index = index;
        }

        /** The centre of the four corners. */
        Point getLabelPosition() {
            // Integer average, so fractions are dropped. Example: corners (0,0), (10,0), (10,10),
            // (0,10) give (5,5).
            return new Point((topLeft.x + topRight.x + bottomRight.x + bottomLeft.x) / 4,
                    (topLeft.y + topRight.y + bottomRight.y + bottomLeft.y) / 4);
        }

        /** Whether the point lies inside the outline (even-odd rule). */
        boolean contains(int x, int y) {
            // Corners in drawing order, so consecutive pairs form the outline's edges.
            Point[] corners = {topLeft, topRight, bottomRight, bottomLeft};
            boolean inside = false;
            // j trails i by one, so each pass checks the edge from corners[j] to corners[i],
            // starting with the closing edge from bottomLeft to topLeft.
            for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
                Point a = corners[i], b = corners[j];
                // The first test passes only when the edge crosses the horizontal line through y,
                // which also keeps b.y - a.y non-zero; the second checks that the crossing lies
                // right of x, and each such crossing flips inside.
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (float) (y - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }
}
