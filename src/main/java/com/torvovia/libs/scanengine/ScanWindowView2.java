package com.torvovia.libs.scanengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

/**
 * Camera preview overlay with a user-adjustable decoding window.
 */
class ScanWindowView2 extends BaseScanView implements ScanControl {
    private final Context context;
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Paint for the area around the decoding sub window.
     */
    private Paint dimPaint;

    /**
     * Paint for the instruction label.
     */
    private Paint labelPaint;

    /**
     * Paint for the decoding sub window corners.
     */
    private Paint cornerPaint;

    /**
     * A clear paint is used to clear the prior draw.
     */
    private Paint clearPaint;

    private WindowMode windowMode = WindowMode.CENTERING;


    /**
     * The decoding area of acceptable barcode aspect.
     */
    private Rect scanWindow;

    // The following members are reused in onDraw to avoid garbage collection overhead.
    private Rect topRect, bottomRect, leftRect, rightRect;

    private HSMDecoder decoder;

    public ScanWindowView2(Context cntx) {
        super(cntx);
        this.context = cntx;

        dimPaint = new Paint();
        dimPaint.setAlpha(100); // 0 effect, 255 Full.
        labelPaint = createLabelPaint();
        cornerPaint = createCornerPaint();
        clearPaint = new Paint();
        clearPaint.setAlpha(0);

        topRect = new Rect();
        bottomRect = new Rect();
        leftRect = new Rect();
        rightRect = new Rect();

        this.setText("Place barcode at least partially within box");
        this.setHideAimer(true); // Override BaseScanView.

        this.hideOverlayText = true; // Default label in BaseScanView.

        decoder = HSMDecoder.getInstance(context);
    }

    /**
     * Clamp the decoding window to the drawable area of the view.
     */
    private void clampWindow() {
        if (null == scanWindow) return;

        Rect bounds = new Rect();
        getDrawingRect(bounds);
        final int left = bounds.left;
        final int top = bounds.top;
        final int bottom = bounds.bottom;
        final int right = bounds.right;

        // scanWindow should be on drawable surface and not off the edge.
        if (left < 0 || top < 0 || bottom < 0 || right < 0) return;

        // An edge that lies outside the bounds, on a bound, or past its opposite edge snaps to
        // that bound. Example with bounds 0..1080: left -20 becomes 0, right 1200 becomes 1080.
        final int l = scanWindow.left;
        if ( l <= left || l >= right || l >= scanWindow.right )
            scanWindow.left = left;
        final int t = scanWindow.top;
        if ( t <= top || t >= bottom || t >= scanWindow.bottom )
            scanWindow.top = top;
        final int r = scanWindow.right;
        if (r >= right || r <= bounds.left)
            scanWindow.right = right;
        final int b = scanWindow.bottom;
        if (b >= bottom || b <= bounds.top)
            scanWindow.bottom = bottom;
    }

    /**
     * Find the corner length, scale and density dependent.
     */
    static float cornerLength(final Rect scanWindow, final Context context) {
        final int w = scanWindow.width();
        final int h = scanWindow.height();
        final float d = context.getResources().getDisplayMetrics().densityDpi;
        // Example: densityDpi 160 gives 40; a 90x300 window caps it at 30, so a corner never
        // exceeds a third of the shorter side.
        return Math.min(d / 80.0f * 20.0f, Math.min(w, h) / 3.0f);
    }

    private void NotifyListeners(HSMDecodeResult[] results) {
        // finish() runs before any listener is called.
        finish();

        // Every registered listener must be a DecodeResultListener; a failed cast is caught and
        // logged in onDecode.
        for (PluginResultListener frl : getResultListeners())
            ((DecodeResultListener) frl).onHSMDecodeResult(results);
    }

    /**
     * Convenience helper for touch handling.
     */
    private static float handleRadius(final Context context) {
        // Example: densityDpi 160 gives 30, three quarters of the uncapped corner length.
        return context.getResources().getDisplayMetrics().densityDpi / 80.0f * 20.0f * 0.75f;
    }

    /**
     * Paint for the corners.
     */
    static Paint createCornerPaint() {
        Paint cp = new Paint();
        cp.setStyle(Paint.Style.FILL_AND_STROKE);
        cp.setColor(Color.YELLOW);
        cp.setStrokeWidth(4.0f);
        return cp;
    }

    /**
     * Paint for the label.
     */
    static Paint createLabelPaint() {
        Typeface labelFont = Typeface.create("Arial", Typeface.NORMAL);
        Paint lp = new Paint();
        lp.setStyle(Paint.Style.FILL_AND_STROKE);
        lp.setColor(Color.YELLOW);
        lp.setStrokeWidth(4.0f);
        lp.setTextSize(30.0f);
        lp.setTypeface(labelFont);
        return lp;
    }

    /**
     * The text size for the instruction label.
     */
    static float labelTextSize(final float w, final float h) {
        // Example: a 720x1280 view gives a text size of 24.
        return Math.min(w, h) / 30.0f;
    }

    /**
     * Test if a touch is near a corner or the center of the decoding window.
     */
    static boolean isTouchNearWindow(final int x, final int y, Rect scanWindow, final Context context) {
        // A hit is a square of side 2 * radius around any corner, or around the center when the
        // point is also inside the window.
        final float radius = handleRadius(context);

        // Top left
        if (y >= scanWindow.top - radius && y <= scanWindow.top + radius) {
            if (x >= scanWindow.left - radius && x <= scanWindow.left + radius) {
                return true;
            }
        }

        // Bottom left
        if (y >= scanWindow.bottom - radius && y <= scanWindow.bottom + radius) {
            if (x >= scanWindow.left - radius && x <= scanWindow.left + radius) {
                return true;
            }
        }

        // Top right
        if (y >= scanWindow.top - radius && y <= scanWindow.top + radius) {
            if (x >= scanWindow.right - radius && x <= scanWindow.right + radius) {
                return true;
            }
        }

        // Bottom right
        if (y >= scanWindow.bottom - radius && y <= scanWindow.bottom + radius) {
            if (x >= scanWindow.right - radius && x <= scanWindow.right + radius) {
                return true;
            }
        }

        // Somewhere in the middle of the window, drag it.
        if (scanWindow.contains(x, y) &&
                y >= scanWindow.centerY() - radius && y <= scanWindow.centerY() + radius) {
            if ( x >= scanWindow.centerX() - radius && x <= scanWindow.centerX() + radius ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scale the window to fit the view while retaining its relative position in the view.
     */
    private void rescaleWindow(final int w, final int h, final int oldw, final int oldh) {
        if (null == scanWindow) return;
        // No previous size to scale from.
        if (oldw == 0 || oldh == 0) return;
        // Edges scale by integer math and truncate. Example: left 100 with oldw 400 and w 800
        // becomes 200.
        final int l = scanWindow.left * w / oldw;
        final int t = scanWindow.top * h / oldh;
        final int r = scanWindow.right * w / oldw;
        final int b = scanWindow.bottom * h / oldh;
        scanWindow = new Rect(l, t, r, b);
    }


    /**
     * Handle touch events related to the decoding window.
     */
    static boolean handleWindowTouch(
        Rect scanWindow,
        MotionEvent motionEvent,
        ScanControl scanControl,
        final Context context
    ) {
        boolean isActive = scanControl.isTouchActive();
        // The view's width and height are the bounds that clamp a moved window.
        final int width = scanControl.getViewWidth();
        final int height = scanControl.getViewHeight();

        if (motionEvent.getPointerCount() == 2) {
            // Adjust 2 fingered window.
            final float sx0 = motionEvent.getX(0);
            final float sy0 = motionEvent.getY(0);
            final float sx1 = motionEvent.getX(1);
            final float sy1 = motionEvent.getY(1);
            // min and max keep the window ordered whatever the order of the two fingers.
            scanWindow.bottom = (int)Math.max(sy0, sy1);
            scanWindow.top = (int)Math.min(sy0, sy1);
            scanWindow.right = (int)Math.max(sx0, sx1);
            scanWindow.left = (int)Math.min(sx0, sx1);
        } else if (motionEvent.getPointerCount() == 1) {
            // Adjust window.

            final float sx = motionEvent.getX(0);
            final float sy = motionEvent.getY(0);
            final int x = (int) sx;
            final int y = (int) sy;
            // A touch away from every handle is ignored unless a drag is already under way. Once
            // active, a drag keeps going after the finger leaves the handle radius.
            if (!isTouchNearWindow(x, y, scanWindow, context)) {
                if (!isActive) return false;
            }

            // Lifting the finger ends the drag and does not consume the event.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                scanControl.setTouchActive(false);
                return false;
            }

            // Each entry is the square root of the Manhattan distance to the center and the four
            // corners. The root keeps the order, so the nearest handle is the same as by plain
            // Manhattan distance.
            final double[] dist = {
                Math.sqrt(Math.abs(scanWindow.centerX() - sx) + Math.abs(scanWindow.centerY() - sy)),
                Math.sqrt(Math.abs(scanWindow.left - sx) + Math.abs(scanWindow.top - sy)),
                Math.sqrt(Math.abs(scanWindow.right - sx) + Math.abs(scanWindow.top - sy)),
                Math.sqrt(Math.abs(scanWindow.right - sx) + Math.abs(scanWindow.bottom - sy)),
                Math.sqrt(Math.abs(scanWindow.left - sx) + Math.abs(scanWindow.bottom - sy))
            };

            // Each isMin test puts one candidate first. On a tie the earlier branch wins, so the
            // center beats a corner at equal distance.
            if (isMin(dist[0], dist[1], dist[2], dist[3], dist[4])) {
                // Found center of sub window.
                int dx = (int) (sx - scanWindow.centerX());
                int dy = (int) (sy - scanWindow.centerY());
                final int w = scanWindow.width();
                final int h = scanWindow.height();
                final int l = scanWindow.left;
                final int r = scanWindow.right;
                final int t = scanWindow.top;
                final int b = scanWindow.bottom;
                // Move the window by the finger's offset from its center, clamped to 0..width and
                // 0..height while keeping its size. Example: width 1080, window 800..1000, dx 150
                // puts it at 880..1080.
                if (l + dx < 0) {
                    scanWindow.left = 0;
                    scanWindow.right = w;
                } else if (r + dx > width) {
                    scanWindow.right = width;
                    scanWindow.left = width - w;
                } else {
                    scanWindow.left = Math.max(0, l + dx);
                    scanWindow.right = Math.max(0, r + dx);
                }
                if (t + dy < 0) {
                    scanWindow.top = 0;
                    scanWindow.bottom = h;
                } else if (b + dy > height) {
                    scanWindow.bottom = height;
                    scanWindow.top = height - h;
                } else {
                    scanWindow.top = Math.max(0, t + dy);
                    scanWindow.bottom = Math.max(0, b + dy);
                }
            } else if (isMin(dist[1], dist[0], dist[2], dist[3], dist[4])) {
                // Found top left corner.
                scanWindow.top = y;
                scanWindow.left = x;
            } else if (isMin(dist[2], dist[0], dist[1], dist[3], dist[4])) {
                // Found top right corner.
                scanWindow.top = y;
                scanWindow.right = x;
            } else if (isMin(dist[3], dist[0], dist[1], dist[2], dist[4])) {
                // Found right bottom.
                    scanWindow.bottom = y;
                    scanWindow.right = x;
            } else if (isMin(dist[4], dist[0], dist[1], dist[2], dist[3])) {
                // Found left bottom.
                    scanWindow.bottom = y;
                    scanWindow.left = x;
            }

            isActive = true;
        }

        // Every one- or two-finger event passes the window to the decoder through stop().
        if (motionEvent.getPointerCount() == 1 || motionEvent.getPointerCount() == 2 ) {
            scanControl.setTouchActive(isActive);
            if (scanWindow.bottom <= scanWindow.top || scanWindow.right <= scanWindow.left) {
                scanControl.start();
            }
            scanControl.stop();
        }

        return true;
    }

    /**
     * Record the view size and scale the instruction label accordingly.
     */
    private void adjustGUIScalars(final int w, final int h) {
        viewWidth = w;
        viewHeight = h;
        labelPaint.setTextSize(labelTextSize(w, h));
    }

    static boolean isMin(double dist0, double dist1, double dist2, double dist3, double dist4) {
        return dist0 == Math.min(dist0, Math.min(dist1, Math.min(dist2, Math.min(dist3, dist4))));
    }

    /**
     * Set parameters after the layout has been ready.
     */
    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        setWindow(scanWindow);
        // The stored mode reaches the decoder only through calls like this one.
        decoder.setWindowMode(windowMode);
        stop();
    }

    @Override
    public boolean isTouchActive() {
        return touchInProgress;
    }

    /**
     * Automatically set the decoding sub window.
     */
    @Override
    public void start() {
        final int l = getWidth() / 4, t = getHeight() / 4;
        scanWindow = new Rect();
        scanWindow.left = l;
        scanWindow.right = getWidth() - scanWindow.left;
        scanWindow.top = t;
        scanWindow.bottom = getHeight() - scanWindow.top;
    }

    /**
     * Adjust the camera parameters to the current view-window.
     */
    @Override
    public void stop() {
        if (null == scanWindow) return; // no window, no point
        if (null == decoder || decoder.getCamera() == null) return; // no camera, no point

        final int degrees = SwiftPluginHelper.getScreenRotation(context);
        final Camera.Parameters cameraParameters = decoder.getCamera().getParameters();

        // Convert the window corners into image plane coordinates.
        Point ul = new Point(scanWindow.left, scanWindow.top);
        Point ur = new Point(scanWindow.right, scanWindow.top);
        Point br = new Point(scanWindow.right, scanWindow.bottom);
        Point bl = new Point(scanWindow.left, scanWindow.bottom);

        final Camera.Size previewSize = cameraParameters.getPreviewSize();

        // viewWidth and viewHeight must already hold the current view size; adjustGUIScalars sets
        // them.
        ul = SwiftPluginHelper.convertScreenToImage(ul, viewWidth, viewHeight, previewSize.width, previewSize.height, degrees);
        ur = SwiftPluginHelper.convertScreenToImage(ur, viewWidth, viewHeight, previewSize.width, previewSize.height, degrees);
        br = SwiftPluginHelper.convertScreenToImage(br, viewWidth, viewHeight, previewSize.width, previewSize.height, degrees);
        bl = SwiftPluginHelper.convertScreenToImage(bl, viewWidth, viewHeight, previewSize.width, previewSize.height, degrees);

        final int imgWidth = previewSize.width;
        final int imgHeight = previewSize.height;

        // Horizontal extent in image coordinates.
        final int leftOld = Math.min(ul.x, Math.min(ur.x, Math.min(br.x, bl.x)));
        final int rightOld = Math.max(ul.x, Math.max(ur.x, Math.max(br.x, bl.x)));

        // Vertical extent in image coordinates.
        final int topOld = Math.min(ul.y, Math.min(ur.y, Math.min(br.y, bl.y)));
        final int bottomOld = Math.max(ul.y, Math.max(ur.y, Math.max(br.y, bl.y)));

        // Convert the window range to percentages of the preview size.
        final int left = (int) (((float) leftOld / (float) imgWidth) * 100.0f);
        final int right = (int) (((float) rightOld / (float) imgWidth) * 100.0f);
        final int top = (int) (((float) topOld / (float) imgHeight) * 100.0f);
        final int bottom = (int) (((float) bottomOld / (float) imgHeight) * 100.0f);

        // When the range collapses the decoder keeps its previous window.
        if (right <= left || bottom <= top) return; // empty window
        decoder.setWindow(left, right, top, bottom);
    }

    @Override
    public void setTouchActive(boolean enabled) {
        touchInProgress = enabled;
    }

    @Override
    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Enable or disable "user interaction."
     * The default is enabled.
     */
    public void enableTouchResizing(Boolean enabled) {
        touchResizingEnabled = enabled;
    }
    private Boolean touchResizingEnabled = true;
    /**
     * isTouchActive reports this flag; handleWindowTouch sets it through setTouchActive.
     */
    private boolean touchInProgress = false;

    @Override
    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Get the current decoding sub window.
     */
    public Rect getWindowRect() {
        return scanWindow;
    }

    /**
     * One or more results have been decoded.
     * Notify {@link PluginResultListener}s.
     */
    @Override
    protected void onDecode(HSMDecodeResult[] result) {

        // Results are dropped while paused or before a window exists.
        if (isPaused()) return;

        // Exceptions from listeners are logged and never reach the decoding callback.
        try {
            if (null == scanWindow) return;

            NotifyListeners(result);

        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Called when decoding fails.
     */
    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
    }

    /**
     * Destroy the view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called to draw the window view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        setHideAimer(true);
        super.onDraw(canvas);

        final int w = getWidth(), h = getHeight();
        // The view size is refreshed on every frame before the window and label use it.
        adjustGUIScalars(w, h);

        // Default window.
        if (null == scanWindow) {
            // start() builds a window inset by a quarter of each side, then stop() sends it to the
            // decoder. Example: 1080x1920 gives 270, 480, 810, 1440.
            start();
            stop();
        }

        // Areas outside the window.
        topRect.set(0, 0, getWidth(), scanWindow.top);
        bottomRect.set(0, scanWindow.bottom, getWidth(), getHeight());
        leftRect.set(0, scanWindow.top, scanWindow.left, scanWindow.bottom);
        rightRect.set(scanWindow.right, scanWindow.top, getWidth(), scanWindow.bottom);
        // WINDOWING dims the area around the window; any other mode dims the window itself.
        if ( WindowMode.WINDOWING == windowMode ) {
            canvas.drawRect(topRect,dimPaint);
            canvas.drawRect(bottomRect,dimPaint);
            canvas.drawRect(leftRect,dimPaint);
            canvas.drawRect(rightRect,dimPaint);
            canvas.drawRect(scanWindow, clearPaint);
        } else {
            canvas.drawRect(topRect , clearPaint);
            canvas.drawRect(bottomRect, clearPaint);
            canvas.drawRect(leftRect, clearPaint);
            canvas.drawRect(rightRect, clearPaint);
            canvas.drawRect(scanWindow, dimPaint);
        }

        // Decorate the window with corners.
        final float cornerLength = cornerLength(scanWindow, context);

        canvas.drawLine(scanWindow.left, scanWindow.top, scanWindow.left + cornerLength, scanWindow.top, cornerPaint);
        canvas.drawLine(scanWindow.left, scanWindow.top, scanWindow.left, scanWindow.top + cornerLength, cornerPaint);

        canvas.drawLine(scanWindow.right, scanWindow.top, scanWindow.right - cornerLength, scanWindow.top, cornerPaint);
        canvas.drawLine(scanWindow.right, scanWindow.top, scanWindow.right, scanWindow.top + cornerLength, cornerPaint);

        canvas.drawLine(scanWindow.left, scanWindow.bottom, scanWindow.left + cornerLength, scanWindow.bottom, cornerPaint);
        canvas.drawLine(scanWindow.left, scanWindow.bottom, scanWindow.left, scanWindow.bottom - cornerLength, cornerPaint);

        canvas.drawLine(scanWindow.right, scanWindow.bottom, scanWindow.right - cornerLength, scanWindow.bottom, cornerPaint);
        canvas.drawLine(scanWindow.right, scanWindow.bottom, scanWindow.right, scanWindow.bottom - cornerLength, cornerPaint);

        final float centerX = scanWindow.left + scanWindow.width() / 2.0f;
        final float centerY = scanWindow.top + scanWindow.height() / 2.0f;

        // Crosshair
        int reticleLength = Math.min(scanWindow.height(), scanWindow.width()) / 11;
        if (enableAimer) {
            SwiftPluginHelper.drawAimer(canvas, (int) centerX, (int) centerY, reticleLength, cornerPaint);
        }

        // User prompts
        final int w2 = (int) labelPaint.measureText(overlayText);
        // The label is centered under the window, its baseline one text size below the bottom
        // edge.
        canvas.drawText(overlayText, centerX - w2 / 2.0f, scanWindow.bottom + labelPaint.getTextSize(), labelPaint);

        // Requesting another draw here keeps the overlay redrawing continuously.
        invalidate();
    }

    /**
     * Raw image callback.
     */
    @Override
    protected void onImage(byte[] bytes, int width, int height) {
        super.onImage(bytes, width, height);
    }

    /**
     * The size is changing; keep the window scaled accordingly.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is recorded first so stop() converts corners with the new view size.
        adjustGUIScalars(w, h);

        rescaleWindow(w, h, oldw, oldh);
        setWindow(scanWindow);
        decoder.setWindowMode(windowMode);
        stop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restore the window mode.
        decoder.setWindowMode(windowMode);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Turn windowing off.
        decoder.setWindowMode(WindowMode.OFF);
    }

     /**
     * Handle different cases for touch events:
     * Drag near the center of the window to move it without changing its size.
     * Drag near a corner of the window to resize it.
     * Two fingers span the window between them.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean retVal = super.onTouchEvent(motionEvent);
        // Window handling runs only when resizing is enabled and the base view did not consume the
        // event.
        if ( !touchResizingEnabled || retVal ) return retVal;
        return handleWindowTouch(scanWindow, motionEvent, this, context);
    }

    /**
     * GUI app theming.
     */
    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        cornerPaint.setColor(color);
    }

    /**
     * GUI app theming.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        labelPaint.setColor(color);
    }

    /**
     * Test and refine, as necessary,  a new location and size for the scanWindow.
     */
    public void setWindow(Rect bounds) {
        // The caller's Rect is kept, not copied, and is clamped in place; later edits to it move
        // the window.
        scanWindow = bounds;
        clampWindow();
        stop();
    }

    /**
     * Only stores the mode; the decoder receives it at the next layout, size change or onStart.
     */
    public void setWindowMode(WindowMode windowMode) {
        this.windowMode = windowMode;
    }
}
