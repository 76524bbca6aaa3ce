/*
 * Draws an adjustable scan window over the camera preview and keeps the HSMDecoder's decode window
 * in step with it. setWindowing and setCentering pick one of two mutually exclusive modes and
 * clear the window. onDraw then creates a centered default window, shades either its outside
 * (windowing) or its inside, and draws corner marks, an aimer and a label. stop converts the
 * window from screen pixels to percentages of the camera preview and sends them to the decoder;
 * setWindow, onReset and onSizeChanged each call it after changing the window, and the start and
 * stop hooks switch the decoder's window mode on and off.
 */
package com.torvovia.libs.scanengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.plugins.SwiftPluginHelper;

/*package local*/ class ScanWindowView extends ResultOverlayView implements ScanControl {

    /**
     * Only stored and returned by isActive/setTouchActive; nothing else in this view reads it.
     */
    private boolean touchActive = false;
    private boolean windowingEnabled;
    private boolean centeringEnabled;
    /**
     * Whether touches go to the window handler; reset to the windowing flag whenever the mode
     * changes.
     */
    private boolean touchAdjustable = false;
    /**
     * Decoder window mode applied in onReset, onSizeChanged and onStart; setWindowMode only stores
     * it.
     */
    private WindowMode windowMode = WindowMode.OFF;
    private boolean autoCenter;
    private HSMDecoder decoder;
    private Context context2;
    /**
     * Scan window in view pixels; null until the first draw or after a mode change, when onDraw
     * recreates the default.
     */
    private Rect window;
    private Paint linePaint;
    private Paint textPaint2;
    private Paint dimPaint;
    private Paint clearPaint;
    private Rect topShade;
    private Rect bottomShade;
    private Rect leftShade;
    private Rect rightShade;

    /**
     * autoCenter picks the same manual and early-submit flags as applyCenteredMode or
     * applyFramingMode, but keeps the given scan count instead of zero.
     */
    public ScanWindowView(Context context, int scanCount, boolean autoCenter, boolean windowEnabled, boolean centerEnabled) {
        super(context, scanCount);
        this.context2 = context;
        this.decoder = HSMDecoder.getInstance(context);
        this.autoCenter = autoCenter;
        this.windowingEnabled = windowEnabled;
        this.centeringEnabled = centerEnabled;
        linePaint = ScanWindowView2.createCornerPaint();
        textPaint2 = ScanWindowView2.createLabelPaint();
        setSkipExclude(true);
        if (this.autoCenter) {
            setManualRequired(true);
            setEarlySubmitAllowed(true);
        } else {
            setManualRequired(false);
            setEarlySubmitAllowed(false);
        }
        setScanCount(scanCount);
        topShade = new Rect();
        bottomShade = new Rect();
        leftShade = new Rect();
        rightShade = new Rect();
        dimPaint = new Paint();
        // Paint's default colour is black, so alpha 100 of 255 gives a translucent dark shade,
        // while clearPaint at alpha 0 leaves its area visually unchanged.
        dimPaint.setAlpha(100);
        clearPaint = new Paint();
        clearPaint.setAlpha(0);
    }

    /**
     * Snaps each edge that lies outside the view's drawing rect, or would invert the window, to
     * the matching view edge: in a 1080-wide view a left of -20, or a left of 900 with right 800,
     * becomes 0. Nothing changes while any drawing-rect coordinate is negative.
     */
    private void clampWindow() {
        if (window == null) return;
        Rect canvas = new Rect();
        getDrawingRect(canvas);
        int minX = canvas.left;
        int maxX = canvas.right;
        int minY = canvas.top;
        int maxY = canvas.bottom;
        if (minX >= 0 && minY >= 0 && maxX >= 0 && maxY >= 0) {
            if (window.left <= minX || window.left >= maxX || window.left >= window.right) {
                window.left = minX;
            }
            if (window.top <= minY || window.top >= maxY || window.top >= window.bottom) {
                window.top = minY;
            }
            if (window.right >= maxX || window.right <= canvas.left) {
                window.right = maxX;
            }
            if (window.bottom >= maxY || window.bottom <= canvas.top) {
                window.bottom = maxY;
            }
        }
    }

    /**
     * Centered and framing modes differ only in the manual-required and early-submit flags; both
     * reset the scan count to zero.
     */
    private void applyCenteredMode() {
        setSkipExclude(true);
        setManualRequired(true);
        setEarlySubmitAllowed(true);
        setScanCount(0);
    }

    private void applyFramingMode() {
        setSkipExclude(true);
        setManualRequired(false);
        setEarlySubmitAllowed(false);
        setScanCount(0);
    }

    private boolean isWindowActive() {
        return windowingEnabled || centeringEnabled;
    }

    /**
     * Dropping the window makes the next onDraw build and push a fresh default; stop() does
     * nothing while the window is null.
     */
    private void resetWindow() {
        window = null;
        touchAdjustable = windowingEnabled;
        stop();
    }

    /**
     * Reapplies the clamped window and the mode to the decoder after a reset when either window
     * mode is active.
     */
    @Override
    protected void onReset() {
        super.onReset();
        if (isWindowActive()) {
            setWindow(window);
            decoder.setWindowMode(windowMode);
            stop();
        }
    }

    @Override
    protected boolean isOverlayEnabled() {
        return true;
    }

    /*package*/ void setTouchAdjustable(boolean touchAdjustable) {
        this.touchAdjustable = touchAdjustable;
    }

    public void setAutoCenter(boolean autoCenterEnabled) {
        autoCenter = autoCenterEnabled;
        if (autoCenter) {
            applyCenteredMode();
        } else {
            applyFramingMode();
        }
    }

    /**
     * Enabling windowing turns centering off, while disabling it sets the mode to OFF only if
     * centering is also off; setCentering mirrors this.
     */
    public void setWindowing(boolean enabled) {
        windowingEnabled = enabled;
        if (enabled) {
            centeringEnabled = false;
            windowMode = WindowMode.WINDOWING;
        } else if (!centeringEnabled) {
            windowMode = WindowMode.OFF;
        }
        resetWindow();
    }

    public void setCentering(boolean enabled) {
        centeringEnabled = enabled;
        if (enabled) {
            windowingEnabled = false;
            windowMode = WindowMode.CENTERING;
        } else if (!windowingEnabled) {
            windowMode = WindowMode.OFF;
        }
        resetWindow();
    }

    @Override
    public boolean isTouchActive() {
        return touchActive;
    }

    /**
     * Sets a default window inset by a quarter of the view on each side: a 1080x1920 view gives
     * left 270, right 810, top 480, bottom 1440. It only sets the rectangle; stop() sends it to
     * the decoder.
     */
    @Override
    public void start() {
        int paddingX = getWidth() / 4;
        int paddingY = getHeight() / 4;
        window = new Rect();
        window.left = paddingX;
        window.right = getWidth() - window.left;
        window.top = paddingY;
        window.bottom = getHeight() - window.top;
    }

    /**
     * Maps the four window corners from screen to camera-image coordinates for the current
     * rotation and takes their bounding box, since rotation changes which corner ends up where.
     * Edges become truncated percentages of the preview size, so x 320 in a 1280-wide preview
     * gives 25. Nothing is sent without a window, decoder or camera, or when the result has no
     * area.
     */
    @Override
    public void stop() {
        if (window != null && decoder != null && decoder.getCamera() != null) {
            int rotation = SwiftPluginHelper.getScreenRotation(context2);
            Camera.Size cameraSize = decoder.getCamera().getParameters().getPreviewSize();
            Point topLeftScreen = new Point(window.left, window.top);
            Point topRightScreen = new Point(window.right, window.top);
            Point bottomRightScreen = new Point(window.right, window.bottom);
            Point bottomLeftScreen = new Point(window.left, window.bottom);
            Point topLeftImage = SwiftPluginHelper.convertScreenToImage(topLeftScreen, viewWidth, viewHeight, cameraSize.width, cameraSize.height, rotation);
            Point topRightImage = SwiftPluginHelper.convertScreenToImage(topRightScreen, viewWidth, viewHeight, cameraSize.width, cameraSize.height, rotation);
            Point bottomRightImage = SwiftPluginHelper.convertScreenToImage(bottomRightScreen, viewWidth, viewHeight, cameraSize.width, cameraSize.height, rotation);
            Point bottomLeftImage = SwiftPluginHelper.convertScreenToImage(bottomLeftScreen, viewWidth, viewHeight, cameraSize.width, cameraSize.height, rotation);
            int minX = Math.min(topLeftImage.x, Math.min(topRightImage.x, Math.min(bottomRightImage.x, bottomLeftImage.x)));
            int maxX = Math.max(topLeftImage.x, Math.max(topRightImage.x, Math.max(bottomRightImage.x, bottomLeftImage.x)));
            int minY = Math.min(topLeftImage.y, Math.min(topRightImage.y, Math.min(bottomRightImage.y, bottomLeftImage.y)));
            int maxY = Math.max(topLeftImage.y, Math.max(topRightImage.y, Math.max(bottomRightImage.y, bottomLeftImage.y)));
            int windowLeft = (int) (minX / (float) cameraSize.width * 100);
            int windowRight = (int) (maxX / (float) cameraSize.width * 100);
            int windowTop = (int) (minY / (float) cameraSize.height * 100);
            int windowBottom = (int) (maxY / (float) cameraSize.height * 100);
            if (windowRight > windowLeft && windowBottom > windowTop) {
                decoder.setWindow(windowLeft, windowRight, windowTop, windowBottom);
            }
        }
    }

    @Override
    public void setTouchActive(boolean enabled) {
        touchActive = enabled;
    }

    @Override
    public int getViewHeight() {
        return viewHeight;
    }

    @Override
    public int getViewWidth() {
        return viewWidth;
    }

    public Rect getWindowRect() {
        return window;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isWindowActive()) {
            super.onDraw(canvas);
            return;
        }
        // The base aimer is hidden before the base draw; this method draws its own aimer at the
        // window centre when enableAimer is set.
        setHideAimer(true);
        super.onDraw(canvas);
        // The first draw after a reset creates the default window and pushes it to the decoder;
        // the shading below needs a non-null window.
        if (window == null) {
            start();
            stop();
        }
        topShade.set(0, 0, getWidth(), window.top);
        bottomShade.set(0, window.bottom, getWidth(), getHeight());
        leftShade.set(0, window.top, window.left, window.bottom);
        rightShade.set(window.right, window.top, getWidth(), window.bottom);

        if (windowMode == WindowMode.WINDOWING) {
            // dim everything outside the window
            canvas.drawRect(topShade, dimPaint);
            canvas.drawRect(bottomShade, dimPaint);
            canvas.drawRect(leftShade, dimPaint);
            canvas.drawRect(rightShade, dimPaint);
            canvas.drawRect(window, clearPaint);
        } else {
            // dim the window itself instead
            canvas.drawRect(topShade, clearPaint);
            canvas.drawRect(bottomShade, clearPaint);
            canvas.drawRect(leftShade, clearPaint);
            canvas.drawRect(rightShade, clearPaint);
            canvas.drawRect(window, dimPaint);
        }

        float cornerLength = ScanWindowView2.cornerLength(window, context2);
        int left = window.left;
        int top = window.top;
        int right = window.right;
        int bottom = window.bottom;
        canvas.drawLine(left, top, left + cornerLength, top, linePaint);
        canvas.drawLine(left, top, left, top + cornerLength, linePaint);
        canvas.drawLine(right, top, right - cornerLength, top, linePaint);
        canvas.drawLine(right, top, right, top + cornerLength, linePaint);
        canvas.drawLine(left, bottom, left + cornerLength, bottom, linePaint);
        canvas.drawLine(left, bottom, left, bottom - cornerLength, linePaint);
        canvas.drawLine(right, bottom, right - cornerLength, bottom, linePaint);
        canvas.drawLine(right, bottom, right, bottom - cornerLength, linePaint);

        float centerX = (window.width() / 2f) + window.left;
        float centerY = (window.height() / 2f) + window.top;
        // Aimer size is one eleventh of the window's shorter side, e.g. 540 px gives 49.
        int aimerSize = Math.min(window.height(), window.width());
        aimerSize /= 11;
        if (enableAimer) {
            SwiftPluginHelper.drawAimer(canvas, (int) centerX, (int) centerY, aimerSize, linePaint);
        }
        textPaint2.setTextSize(ScanWindowView2.labelTextSize(viewWidth, viewHeight));
        int textWidth = (int) textPaint2.measureText(overlayText);
        // The label is centred under the window, with its baseline one text height below the
        // bottom edge.
        canvas.drawText(overlayText, centerX - (textWidth / 2f), window.bottom + textPaint2.getTextSize(), textPaint2);
    }

    /**
     * Re-clamps the existing window to the new size and pushes it and the mode again; with no
     * window yet, only the mode is applied.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isWindowActive()) {
            setWindow(window);
            decoder.setWindowMode(windowMode);
            stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isWindowActive()) {
            decoder.setWindowMode(windowMode);
        }
    }

    /**
     * Window mode is turned off on stop, so the decoder does not keep a window while this view is
     * stopped; onStart restores it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isWindowActive()) {
            decoder.setWindowMode(WindowMode.OFF);
        }
    }

    /**
     * Returns true when the base view handled the event or no window mode is active, and false
     * when the window is not adjustable so the event passes on. Otherwise it returns
     * ScanWindowView2.handleWindowTouch's result for this window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (!isWindowActive() || handled) {
            return true;
        } else if (!touchAdjustable) {
            return false;
        }
        return ScanWindowView2.handleWindowTouch(window, event, this, context2);
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        linePaint.setColor(color);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textPaint2.setColor(color);
    }

    /*package*/ void setWindow(Rect windowRect) {
        // Takes the given rect itself rather than a copy, clamps it in place and pushes it to the
        // decoder; a null rect just clears the window.
        window = windowRect;
        clampWindow();
        stop();
    }

    /**
     * Only stores the mode; it reaches the decoder on the next onReset, onSizeChanged or onStart
     * and picks the shading in onDraw.
     */
    public void setWindowMode(WindowMode windowMode) {
        this.windowMode = windowMode;
    }
}
