/*
 * Draws a dimmed mask with a framed rectangle over the camera view, lets the user move or resize
 * that rectangle by touch, and limits the decoder's search to it. The rectangle lives in view
 * pixels in rect, and SetDecodeWindow maps it into preview-image percentages each time it changes:
 * on the first onDraw, after touch edits, from setWindow and in onStart. onStart sends the chosen
 * mode to the decoder, and onStop turns windowing off. When a decode arrives in WINDOWING mode,
 * onDecode shifts each result's corners by the window's image-space origin before beeping and
 * handing results to listeners. viewWidth and viewHeight, refreshed by adjustGUIScalars, are the
 * screen size every coordinate conversion relies on.
 */
package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;

public class WindowingPlugin extends DecodeBasePlugin {
    /**
     * Builds all paints and mask rectangles once so that onDraw, which runs every frame, reuses
     * them; the decoder reference obtained here is used by every later window and mode call.
     */
    public WindowingPlugin(Context context) {
        super(context);
        appContext = context;

        paintBlack = new Paint();
        paintBlack.setStyle(Paint.Style.STROKE);
        paintBlack.setColor(Color.BLACK);
        paintBlack.setStrokeWidth(5);
        paintBlack.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));

        Typeface font = Typeface.create("Arial", Typeface.NORMAL);
        paintRed = new Paint();
        paintRed.setStyle(Paint.Style.FILL_AND_STROKE);
        paintRed.setColor(Color.argb(255, 238, 49, 36));
        paintRed.setStrokeWidth(3);
        paintRed.setTextSize(30);
        paintRed.setTypeface(font);
        paintFrame = new Paint();
        paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFrame.setColor(Color.argb(255, 238, 49, 36));
        paintFrame.setStrokeWidth(3);
        paintFrame.setTextSize(30);
        paintFrame.setTypeface(font);
        paintAlpha = new Paint();
        // Only the alpha is changed, so this paint stays the default black at alpha 100 and gives
        // a translucent dimming outside the window.
        paintAlpha.setAlpha(100);

        // The four strips around the window are recomputed in place on each draw.
        top = new Rect();
        bottom = new Rect();
        left = new Rect();
        right = new Rect();

        hideAimer = true;
        setText("Place barcode at least partially within box");

        decoder = HSMDecoder.getInstance(appContext);
    }

    private Context appContext;
    private HSMDecoder decoder;
    /**
     * Derived from the view size in adjustGUIScalars and passed to drawAimer.
     */
    private int aimerSize;

    private Paint paintAlpha;
    private Paint paintRed;
    private Paint paintFrame;
    private Paint paintBlack;

    private Rect top;
    private Rect bottom;
    private Rect left;
    private Rect right;

    /**
     * The window in view pixels. It stays null until the first onDraw builds a default or
     * setWindow supplies one.
     */
    private Rect rect;

    /**
     * These stay zero until adjustGUIScalars runs from onDraw or onSizeChanged.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * onDecode reads this field directly, but the decoder only receives it in onStart, so
     * setWindowMode while running affects the decoder at the next start.
     */
    private WindowMode mode = WindowMode.CENTERING;
    private Boolean touchResizingEnabled = true;

    /**
     * Calls finish() before delivery, then casts each registered listener to DecodeResultListener
     * and passes it the same result array.
     */
    private void NotifyListeners(HSMDecodeResult[] result) {
        finish();

        for (PluginResultListener listener : getResultListeners()) {
            DecodeResultListener l = (DecodeResultListener) listener;
            l.onHSMDecodeResult(result);
        }
    }

    /**
     * Does nothing while decoder or rect is null. Each window corner goes through
     * convertScreenToImage with the current screen rotation and preview size, and the bounding box
     * of the mapped corners is sent as integer percentages.
     */
    private void SetDecodeWindow() {
        if (decoder != null && rect != null) {
            int needed_preview_rotation = SwiftPluginHelper.getScreenRotation(appContext);
            Camera.Size previewResolution = decoder.getCamera().getParameters().getPreviewSize();

            Point tl = new Point(rect.left, rect.top);
            Point tr = new Point(rect.right, rect.top);
            Point br = new Point(rect.right, rect.bottom);
            Point bl = new Point(rect.left, rect.bottom);

            tl = SwiftPluginHelper.convertScreenToImage(tl, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);
            tr = SwiftPluginHelper.convertScreenToImage(tr, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);
            br = SwiftPluginHelper.convertScreenToImage(br, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);
            bl = SwiftPluginHelper.convertScreenToImage(bl, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);

            // A rotation can move any screen corner to any image corner, so the extremes are taken
            // over all four mapped points instead of trusting tl and br.
            int lowerX = Math.min(tl.x, Math.min(tr.x, Math.min(br.x, bl.x)));
            int upperX = Math.max(tl.x, Math.max(tr.x, Math.max(br.x, bl.x)));
            int lowerY = Math.min(tl.y, Math.min(tr.y, Math.min(br.y, bl.y)));
            int upperY = Math.max(tl.y, Math.max(tr.y, Math.max(br.y, bl.y)));
            // The decoder expects the window as percentages of the preview image
            lowerX = (int)(((float)lowerX / (float)previewResolution.width) * 100);
            // The cast truncates: for a 1280-wide preview, x = 959 gives 74.92, which becomes 74.
            upperX = (int)(((float)upperX / (float)previewResolution.width) * 100);
            lowerY = (int)(((float)lowerY / (float)previewResolution.height) * 100);
            upperY = (int)(((float)upperY / (float)previewResolution.height) * 100);

            // A very thin window can truncate to equal percentages; it is then not sent, and the
            // decoder keeps its previous window.
            if (upperX > lowerX && upperY > lowerY) {
                decoder.setWindow(lowerX, upperX, lowerY, upperY);
            }
        }
    }

    /**
     * For a 1080x1920 view the smaller side is 1080, so aimerSize is 98 and the text size is 36.
     */
    private void adjustGUIScalars(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        aimerSize = Math.min(height, width) / 11;
        paintRed.setTextSize(Math.min(height, width) / 30);
    }

    /**
     * Returns true when test is no larger than any reference. Ties make several calls true, so the
     * order of the else-if chain in onTouchEvent decides them: center first, then top-left,
     * top-right, bottom-right, bottom-left.
     */
    private boolean isMin(double test, double ref1, double ref2, double ref3, double ref4) {
        double min = test;
        min = Math.min(min, ref1);
        min = Math.min(min, ref2);
        min = Math.min(min, ref3);
        min = Math.min(min, ref4);
        return (test == min);
    }

    public void enableTouchResizing(Boolean enable) {
        touchResizingEnabled = enable;
    }
    /**
     * Returns the live Rect, so a caller that edits it changes the drawn window without calling
     * SetDecodeWindow.
     */
    public Rect getWindow_2() {
        return rect;
    }

    public WindowMode getWindowMode() {
        return mode;
    }

    public Boolean isTouchResizingEnabled() {
        return touchResizingEnabled;
    }

    /**
     * Results are dropped without beeping or notifying when rect is null. Any exception along the
     * way, including one from a listener, is logged through HSMLog and not rethrown.
     */
    @Override
    protected void onDecode(HSMDecodeResult[] result) {
        try {
            super.onDecode(result);

            if (rect != null) {
                beepIfSoundEnabled();
                if (mode == WindowMode.WINDOWING) {
                    // Repeats the corner mapping from SetDecodeWindow, but keeps image pixels
                    // instead of percentages, because the offset must be in the same units as the
                    // barcode bounds.
                    int needed_preview_rotation = SwiftPluginHelper.getScreenRotation(appContext);
                    Camera.Size previewResolution = decoder.getCamera().getParameters().getPreviewSize();
                    Log.d("DEVTAG", "LastImage: " + previewResolution.width + "x" + previewResolution.height);

                    for (HSMDecodeResult decodeResult : result) {
                        BarcodeBounds bounds = decodeResult.getBarcodeBounds();
                        Log.d("DEVTAG", "Orig Bounds: TL:" + bounds.getTopLeft().x + "x" + bounds.getTopLeft().y + " TR:" + bounds.getTopRight().x + "x" + bounds.getTopRight().y + " BR:" + bounds.getBottomRight().x + "x" + bounds.getBottomRight().y + " BL:" + bounds.getBottomLeft().x + "x" + bounds.getBottomLeft().y);

                        Point tl = new Point(rect.left, rect.top);
                        Point tr = new Point(rect.right, rect.top);
                        Point br = new Point(rect.right, rect.bottom);
                        Point bl = new Point(rect.left, rect.bottom);

                        tl = SwiftPluginHelper.convertScreenToImage(tl, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);
                        tr = SwiftPluginHelper.convertScreenToImage(tr, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);
                        br = SwiftPluginHelper.convertScreenToImage(br, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);
                        bl = SwiftPluginHelper.convertScreenToImage(bl, viewWidth, viewHeight, previewResolution.width, previewResolution.height, needed_preview_rotation);

                        // Only the minimum corner is needed because it is the window's origin in
                        // the image. With an origin of (320,180), a top-left bound of (10,20)
                        // becomes (330,200).
                        int lowerX = Math.min(tl.x, Math.min(tr.x, Math.min(br.x, bl.x)));
                        int lowerY = Math.min(tl.y, Math.min(tr.y, Math.min(br.y, bl.y)));

                        // Shift the bounds from window-relative to full-image coordinates
                        tl = new Point(bounds.getTopLeft().x + lowerX, bounds.getTopLeft().y + lowerY);
                        tr = new Point(bounds.getTopRight().x + lowerX, bounds.getTopRight().y + lowerY);
                        br = new Point(bounds.getBottomRight().x + lowerX, bounds.getBottomRight().y + lowerY);
                        bl = new Point(bounds.getBottomLeft().x + lowerX, bounds.getBottomLeft().y + lowerY);

                        // Flattened x,y pairs in top-left, top-right, bottom-right, bottom-left
                        // order, built with the full preview dimensions.
                        int[] pointXYArray = new int[]{
                                tl.x, tl.y,
                                tr.x, tr.y,
                                br.x, br.y,
                                bl.x, bl.y};
                        BarcodeBounds newBounds = new BarcodeBounds(pointXYArray, previewResolution.width, previewResolution.height);
                        Log.d("DEVTAG", "Orig Bounds: TL:" + newBounds.getTopLeft().x + "x" + newBounds.getTopLeft().y + " TR:" + newBounds.getTopRight().x + "x" + newBounds.getTopRight().y + " BR:" + newBounds.getBottomRight().x + "x" + newBounds.getBottomRight().y + " BL:" + newBounds.getBottomLeft().x + "x" + newBounds.getBottomLeft().y);
                        // Replaces the bounds on the result object itself, so the listeners see
                        // the shifted corners.
                        decodeResult.setBarcodeBounds(newBounds);
                    }
                }

                NotifyListeners(result);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * On the first draw with no window, rect defaults to the middle half of the view: a 1080x1920
     * view gives left 270, right 810, top 480, bottom 1440. The decoder window is then set to
     * match.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        adjustGUIScalars(getWidth(), getHeight());

        if (rect == null) {
            int horizontalMargin = getWidth() / 4;
            int verticalMargin = getHeight() / 4;
            rect = new Rect();
            rect.left = horizontalMargin;
            rect.right = getWidth() - rect.left;
            rect.top = verticalMargin;
            rect.bottom = getHeight() - rect.top;
            SetDecodeWindow();
        }

        // Top and bottom strips span the full width, while left and right cover only the window's
        // height, so no area is dimmed twice.
        top.set(0, 0, getWidth(), rect.top);
        bottom.set(0, rect.bottom, getWidth(), getHeight());
        left.set(0, rect.top, rect.left, rect.bottom);
        right.set(rect.right, rect.top, getWidth(), rect.bottom);

        canvas.drawRect(top, paintAlpha);
        canvas.drawRect(bottom, paintAlpha);
        canvas.drawRect(left, paintAlpha);
        canvas.drawRect(right, paintAlpha);
        canvas.drawRect(rect, paintBlack);

        // Corner brackets are 100 px long, shortened to the window's smaller side: a 60x300 window
        // gets 60 px brackets.
        int lineWidth = 100;
        lineWidth = (rect.right - rect.left) < lineWidth ? rect.right - rect.left : lineWidth;
        lineWidth = (rect.bottom - rect.top) < lineWidth ? rect.bottom - rect.top : lineWidth;

        canvas.drawLine(rect.left, rect.top, rect.left + lineWidth, rect.top, paintFrame);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + lineWidth, paintFrame);

        canvas.drawLine(rect.right, rect.top, rect.right - lineWidth, rect.top, paintFrame);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + lineWidth, paintFrame);

        canvas.drawLine(rect.left, rect.bottom, rect.left + lineWidth, rect.bottom, paintFrame);
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - lineWidth, paintFrame);

        canvas.drawLine(rect.right, rect.bottom, rect.right - lineWidth, rect.bottom, paintFrame);
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - lineWidth, paintFrame);

        // width() / 2 is integer division, done before the value becomes a float.
        float x = rect.width() / 2 + rect.left;
        float y = rect.height() / 2 + rect.top;
        // enableAimer comes from the base plugin; the aimer is centered in the window.
        if (enableAimer)
            SwiftPluginHelper.drawAimer(canvas, (int) x, (int) y, aimerSize);

        int textWidth = (int) paintRed.measureText(overlayText);
        // Text is centered under the window, with its baseline one text height below the bottom
        // edge.
        canvas.drawText(overlayText, x - textWidth / 2, rect.bottom + paintRed.getTextSize(), paintRed);

        // Asks for another frame right away, so the overlay keeps redrawing and shows touch edits
        // without any other trigger.
        invalidate();
    }

    @Override
    protected void onImage(byte[] image, int width, int height) {
        super.onImage(image, width, height);
    }

    /**
     * Only the scalars are refreshed; an existing rect keeps its pixel coordinates at the new
     * size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustGUIScalars(w, h);
    }

    /**
     * The mode goes to the decoder before the window is sent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        decoder.setWindowMode(mode);
        SetDecodeWindow();
    }

    /**
     * Windowing is turned off on stop whatever mode was chosen, and onStart sends it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        decoder.setWindowMode(WindowMode.OFF);
    }

    /**
     * Returns false only when touch resizing is disabled; every other event is consumed. Two
     * pointers make the window span both fingers. One pointer moves the window or drags the
     * nearest corner.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!touchResizingEnabled) return false;

        if (event.getPointerCount() == 2) {
            float positionX = event.getX(0);
            float positionY = event.getY(0);
            float secondPositionX = event.getX(1);
            float secondPositionY = event.getY(1);

            rect.bottom = (int) Math.max(positionY, secondPositionY);
            rect.top = (int) Math.min(positionY, secondPositionY);
            rect.right = (int) Math.max(positionX, secondPositionX);
            rect.left = (int) Math.min(positionX, secondPositionX);

            // An inverted or empty window is still kept and drawn, but it is not sent to the
            // decoder until a later touch makes it valid.
            if (rect.bottom > rect.top && rect.right > rect.left) {
                SetDecodeWindow();
                return true;
            } else {
                return true;
            }
        } else if (event.getPointerCount() == 1) {
            float positionX = event.getX(0);
            float positionY = event.getY(0);

            // Because the square root preserves order, comparing these values ranks candidates by
            // Manhattan distance. A touch at (500,500) with center (540,960) gives 40+460 = 500,
            // which becomes about 22.4.
            double distance_from_center = Math.sqrt(Math.abs(rect.centerX() - positionX) + Math.abs(rect.centerY() - positionY));
            double distance_from_topleft = Math.sqrt(Math.abs(rect.left - positionX) + Math.abs(rect.top - positionY));
            double distance_from_topright = Math.sqrt(Math.abs(rect.right - positionX) + Math.abs(rect.top - positionY));
            double distance_from_bottomright = Math.sqrt(Math.abs(rect.right - positionX) + Math.abs(rect.bottom - positionY));
            double distance_from_bottomleft = Math.sqrt(Math.abs(rect.left - positionX) + Math.abs(rect.bottom - positionY));

            if (isMin(distance_from_center, distance_from_topleft, distance_from_topright, distance_from_bottomright, distance_from_bottomleft)) {
                // The window's center jumps to the finger by shifting all four edges by the same
                // amount.
                int deltaX = (int) (positionX - rect.centerX());
                int deltaY = (int) (positionY - rect.centerY());

                // Each edge is clamped to 0 to view size on its own, so pushing against a border
                // narrows the window: in a 1080-wide view, right 810 shifted by 400 becomes 1080
                // while left becomes 670.
                rect.left = (rect.left + deltaX <= viewWidth) ? Math.max(0, rect.left + deltaX) : viewWidth;
                rect.right = (rect.right + deltaX <= viewWidth) ? Math.max(0, rect.right + deltaX) : viewWidth;
                rect.top = (rect.top + deltaY <= viewHeight) ? Math.max(0, rect.top + deltaY) : viewHeight;
                rect.bottom = (rect.bottom + deltaY <= viewHeight) ? Math.max(0, rect.bottom + deltaY) : viewHeight;

            } else if (isMin(distance_from_topleft, distance_from_center, distance_from_topright, distance_from_bottomright, distance_from_bottomleft)) {
                rect.top = (int) positionY;
                rect.left = (int) positionX;
            } else if (isMin(distance_from_topright, distance_from_center, distance_from_topleft, distance_from_bottomright, distance_from_bottomleft)) {
                rect.top = (int) positionY;
                rect.right = (int) positionX;
            } else if (isMin(distance_from_bottomright, distance_from_center, distance_from_topleft, distance_from_topright, distance_from_bottomleft)) {
                rect.bottom = (int) positionY;
                rect.right = (int) positionX;
            } else if (isMin(distance_from_bottomleft, distance_from_center, distance_from_topleft, distance_from_topright, distance_from_bottomright)) {
                rect.bottom = (int) positionY;
                rect.left = (int) positionX;
            }

            if (rect.bottom > rect.top && rect.right > rect.left) {
                SetDecodeWindow();
                return true;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * The accent color is applied to the corner brackets.
     */
    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        paintFrame.setColor(color);
    }

    /**
     * The text color is applied to paintRed, which draws the overlay text.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        paintRed.setColor(color);
    }

    /**
     * Keeps the caller's Rect object, so later touch edits change that same object. The window
     * goes to the decoder immediately when a decoder exists and the rect is non-null.
     */
    public void setWindow(Rect rect) {
        this.rect = rect;
        SetDecodeWindow();
    }

    /**
     * Stores the mode only; onStart sends it to the decoder.
     */
    public void setWindowMode(WindowMode mode) {
        this.mode = mode;
    }
}
