package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.ar.ARFrame;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PanoramicDecodePlugin
        extends DecodeBasePlugin {

    private int iFailures;
    private int viewWidth;
    private int viewHeight;
    private List<ARFrame> arFrames;
    private Paint paintFrame;
    private Paint paintText;
    private Paint paintSelected;
    private Paint paintTextWhite;
    private boolean done;
    private int requiredScanCount = 1;
    private List<HSMDecodeResult> uniqueResults;
    private List<Bitmap> barcodeImages;
    private HSMDecoder decoder;
    private Hashtable<String, String> frameNumHashTable;
    private Context appContext;

    /**
     * PanoramicDecode constructor.
     *
     * @param context Application context.
     * @param iCount  Number of distinct barcodes required before listeners are notified.
     */
    public PanoramicDecodePlugin(Context context, int iCount) {
        super(context);

        this.appContext = context;

        paintFrame = new Paint();
        paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFrame.setColor(Color.GREEN);
        paintFrame.setStrokeWidth(4);
        paintFrame.setMaskFilter(new BlurMaskFilter(6.0f, BlurMaskFilter.Blur.SOLID));

        paintTextWhite = new Paint();
        paintTextWhite.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTextWhite.setColor(Color.WHITE);
        paintTextWhite.setTextSize(45);

        paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setColor(Color.GREEN);
        paintText.setStrokeWidth(4);
        paintText.setTextSize(60);

        paintSelected = new Paint();
        paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSelected.setColor(Color.GREEN);
        paintSelected.setStrokeWidth(1);
        paintSelected.setAlpha(100);

        decoder = HSMDecoder.getInstance(appContext);

        setDecodeResultRequirement(iCount);

    }

    /**
     * Numbers are given in first-seen order per data-plus-symbology key, e.g. first barcode 1, a
     * new one 2, the first again 1.
     */
    private int AssignFrameNumber(HSMDecodeResult hsmResult) {
        String sKey = hsmResult.getBarcodeData() + hsmResult.getSymbology();
        String sValue = frameNumHashTable.get(sKey);
        if (sValue != null) {
            int i = Integer.parseInt(sValue);
            return i;
        } else {
            Integer i = frameNumHashTable.size() + 1;
            frameNumHashTable.put(sKey, i.toString());
            return i;
        }
    }

    private void NotifyListeners() {
// send results to listeners
        HSMDecodeResult[] hsmResults = new HSMDecodeResult[uniqueResults.size()];
        for (int i = 0; i < uniqueResults.size(); i++) {
            hsmResults[i] = uniqueResults.get(i);
        }

        Bitmap[] bmpImages = new Bitmap[barcodeImages.size()];
        for (int i = 0; i < barcodeImages.size(); i++) {
            bmpImages[i] = barcodeImages.get(i);
        }
        // Each listener is cast to PanoramicDecodeResultListener; one of another type throws, and
        // the rest are skipped.
        for (PluginResultListener listener : getResultListeners()) {
            ((PanoramicDecodeResultListener) listener).onPanoramicDecodeResult(hsmResults, bmpImages);
        }
        // onStart runs only after every listener has returned, so the arrays they get hold the
        // completed set.
        signalResultFound(20);

// start the scan again
        onStart();
    }

    private void adjustGUIScalars(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public int getDecodeResultRequirement() {
        return requiredScanCount;
    }

    public void setDecodeResultRequirement(int requiredScanCount) {
        this.requiredScanCount = requiredScanCount;
    }

    /**
     * Returns the live list; after a notification it is the new, empty list.
     */
    public List<Bitmap> getLastBarcodeImages() {
        return barcodeImages;
    }

    /**
     * Invoked when a barcode is successfully decoded in an image.
     * Builds AR frames around the decoded barcodes and, for each barcode
     * not seen before, beeps (if enabled) and stores the result and its image
     * until the required number of barcodes is reached.
     *
     * @param results The barcodes decoded in the last image.
     */
    @Override
    protected void onDecode(HSMDecodeResult[] results) {
        try {
            super.onDecode(results);

// if we already have the number of barcodes we require, then ignore this one
            if (uniqueResults.size() >= requiredScanCount)
                return;

// create AR frames around each barcode
            List<ARFrame> tempARFrames = new ArrayList<ARFrame>();
            // Frames are built for every result in the image, even after the quota fills partway
            // through, so a later barcode can show a label above the requirement, e.g. 3/2.
            for (int nIndex = 0; nIndex < results.length; nIndex++) {
                HSMDecodeResult result = results[nIndex];
                BarcodeBounds bbBounds = result.getBarcodeBounds();

                int iBarcodeImageWidth = bbBounds.getOriginalImageWidth();
                int iBarcodeImageHeight = bbBounds.getOriginalImageHeight();

                int iOrientation = SwiftPluginHelper.getScreenRotation(appContext);

                // get corners of original point
                Point pt1 = bbBounds.getTopLeft();
                // Corners are mapped with the view size last recorded by adjustGUIScalars; both
                // are zero until a draw or size change sets them.
                Point pt2 = bbBounds.getTopRight();
                Point pt3 = bbBounds.getBottomLeft();
                Point pt4 = bbBounds.getBottomRight();

                // rotate if necessary
                pt1 = SwiftPluginHelper.imgCoordToViewCoord(pt1, viewWidth, viewHeight, iBarcodeImageWidth, iBarcodeImageHeight, iOrientation);
                pt2 = SwiftPluginHelper.imgCoordToViewCoord(pt2, viewWidth, viewHeight, iBarcodeImageWidth, iBarcodeImageHeight, iOrientation);
                pt3 = SwiftPluginHelper.imgCoordToViewCoord(pt3, viewWidth, viewHeight, iBarcodeImageWidth, iBarcodeImageHeight, iOrientation);
                pt4 = SwiftPluginHelper.imgCoordToViewCoord(pt4, viewWidth, viewHeight, iBarcodeImageWidth, iBarcodeImageHeight, iOrientation);

// assign a number to the barcode type
                int iFrameNumber = AssignFrameNumber(result);
                ARFrame frame = new ARFrame(result, pt1, pt2, pt3, pt4, iFrameNumber);
                tempARFrames.add(frame);

// is this a barcode I've seen before?
                String sDecodeText = result.getBarcodeData();
                String sDecodeType = result.getSymbology();
                Boolean bFound = false;
                for (HSMDecodeResult r : uniqueResults) {
                    // A match needs both symbology and data, and the first result seen is the one
                    // kept.
                    if (r.getSymbology().equals(sDecodeType) && r.getBarcodeData().equals(sDecodeText)) {
                        bFound = true;
                        break;
                    }
                }

                // The size check caps storage within a single image: with a requirement of 2 and
                // three new barcodes in one image, only the first two are kept.
                if ((bFound == false) && (uniqueResults.size() < requiredScanCount)) {
                    beepIfSoundEnabled();
                    uniqueResults.add(result);
                    Bitmap b = decoder.getLastBarcodeImage(result.getBarcodeBounds());
                    barcodeImages.add(b);
                }
            }
            // The whole frame list is swapped at once; if an exception occurs partway, the
            // previous frames stay on screen.
            arFrames = tempARFrames;
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Invoked when a barcode is not successfully decoded in an image.
     * Clears the AR frames after more than five consecutive failures.
     */
    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();

// erase arFrames after x number of failures
        iFailures++;
        // iFailures is not reset by a successful decode, so frames are cleared on every sixth
        // failure since the last clear or start, even if decodes happen in between.
        if (iFailures > 5) {
            arFrames = new ArrayList<ARFrame>();
            iFailures = 0;
        }
    }

    /**
     * Invoked when the plugin is being destroyed.
     * By default, no action is performed (empty method body).
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Draws the barcode frames with their numbers and the list of scanned barcodes,
     * and notifies listeners once the required number of barcodes has been scanned.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // 0. adjust scales for different devices and orientations
            adjustGUIScalars(getWidth(), getHeight());

            // 1. display the barcode frames to the user
            for (ARFrame frame : arFrames) {
                // draw frame colour
                Path fillpath = new Path();
                fillpath.moveTo(frame.tl.x, frame.tl.y);
                fillpath.lineTo(frame.tr.x, frame.tr.y);
                fillpath.lineTo(frame.br.x, frame.br.y);
                fillpath.lineTo(frame.bl.x, frame.bl.y);
                fillpath.lineTo(frame.tl.x, frame.tl.y);
                canvas.drawPath(fillpath, paintSelected);

                // draw rectangle boundary
                canvas.drawLine(frame.tl.x, frame.tl.y, frame.tr.x, frame.tr.y, paintFrame);
                canvas.drawLine(frame.tr.x, frame.tr.y, frame.br.x, frame.br.y, paintFrame);
                canvas.drawLine(frame.br.x, frame.br.y, frame.bl.x, frame.bl.y, paintFrame);
                canvas.drawLine(frame.bl.x, frame.bl.y, frame.tl.x, frame.tl.y, paintFrame);

                // draw frame number
                Point bullseyePt = frame.GetCentroid();
                String sText = frame.number + "/" + requiredScanCount;
                float textWidth = paintText.measureText(sText);
                // The label is centred horizontally on the centroid, with its baseline at the
                // centroid's y.
                float textPosX = bullseyePt.x - textWidth / 2;
                float textPosY = bullseyePt.y;
                canvas.drawText(sText, textPosX, textPosY, paintText);
            }

            // 2. display the scanned barcodes
            int yPos = 45;
            // List lines start at y 45 and step 55, so entry 3 sits at 155.
            for (int nIndex = 0; nIndex < uniqueResults.size(); nIndex++) {
                HSMDecodeResult result = uniqueResults.get(nIndex);
                canvas.drawText((nIndex + 1) + ": " + result.getBarcodeData(), 10, yPos, paintTextWhite);
                yPos += 55;
            }

            // 3. invoke the listeners i.e. the app if we got all the barcodes
            if ((!done) && (uniqueResults.size() == requiredScanCount)) {
                // done makes this fire once per collection; equality is enough because onDecode
                // never stores more than requiredScanCount results. A count of zero notifies with
                // empty arrays on the first draw, and a negative count never notifies.
                done = true;
                NotifyListeners();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        // 4 - force the view to be redrawn
        invalidate();
    }

    /**
     * Invoked when an image is captured. This method is
     * called before onDecode(HSMDecodeResult[]) and onDecodeFailed().
     * By default, no action is performed (empty method body).
     *
     * @param image  A byte array representing the captured image.
     * @param width  The width of the image in pixels.
     * @param height The height of the image in pixels.
     */
    @Override
    protected void onImage(byte[] image, int width, int height) {
        super.onImage(image, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w, h);
    }

    /**
     * Invoked when the plugin is being enabled.
     * Resets the scan state.
     */
    @Override
    protected void onStart() {
        // The lists are replaced rather than cleared. This also runs after each notification, so
        // numbering, frames and results restart for the next collection.
        super.onStart();
        frameNumHashTable = new Hashtable<String, String>();
        arFrames = new ArrayList<ARFrame>();
        uniqueResults = new ArrayList<HSMDecodeResult>();
        barcodeImages = new ArrayList<Bitmap>();
        done = false;
        iFailures = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Change the selection color of the plugin.
     *
     * @param color The color to apply to the selection area of plugin.
     */
    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        // Only outlines and numbers follow the accent color; the fill and list text keep their own
        // colors.
        paintFrame.setColor(color);
// colour the frame numbers too
        paintText.setColor(color);
    }

}
