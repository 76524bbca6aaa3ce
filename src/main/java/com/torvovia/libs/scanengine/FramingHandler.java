/*
 * Places the scanning frame on a scan view and records it in the controller's settings. Absolute,
 * centered, percent-sized and percent-positioned requests are each turned into view coordinates
 * and passed to setFrame. setFrame clamps the rect to the view, hands it to whichever window view
 * type the plugin is and saves it. If the view has no width yet, the request waits on a one-shot
 * layout listener that replays the same call once the view has a size.
 */
package com.torvovia.libs.scanengine;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.honeywell.barcode.WindowMode;

class FramingHandler {
    private final DecodeController controller;
    private BaseScanView plugin;
    /**
     * This is the single pending layout listener; installing a new one removes the old one, so
     * only the latest deferred request runs.
     */
    private View.OnLayoutChangeListener layoutListener;

    FramingHandler(BaseScanView baseScanView, DecodeController decodeController) {
        this.plugin = baseScanView;
        this.controller = decodeController;
    }

    // Converts a rect given in percent of the view into view coordinates.
    private Rect scaleRect(Rect rect) {
        int width = this.plugin.getWidth();
        int height = this.plugin.getHeight();
        // For a 400x800 view at left 10 and top 20, the percent rect (10,25,90,75) becomes
        // (50,220,370,620); integer division truncates any fractions.
        return new Rect(this.plugin.getLeft() + ((rect.left * width) / 100), this.plugin.getTop() + ((rect.top * height) / 100), this.plugin.getLeft() + ((rect.right * width) / 100), this.plugin.getTop() + ((rect.bottom * height) / 100));
    }

    /**
     * Centers a frame of the given size in the view: for a 400x800 view and a 200x100 frame, left
     * is 200-100=100 and top is 400-50=350, giving (100,350,300,450). A frame larger than the view
     * gets a negative left and top.
     */
    private Rect centeredRect(int frameWidth, int frameHeight) {
        int width = this.plugin.getWidth();
        int height = this.plugin.getHeight();
        int left = (width / 2) - (frameWidth / 2);
        int top = (height / 2) - (frameHeight / 2);
        return new Rect(left, top, frameWidth + left, frameHeight + top);
    }

    // Defers the frame until the view has been laid out; returns true if it was deferred or there is no view.
    private boolean applyFrameWhenReady(final Rect frame, final int sizeX, final int sizeY, final boolean percent, final BaseScanView target) {
        // A view with a non-zero width returns false here, so the caller applies the frame right
        // away.
        if (target != null && target.getWidth() != 0) {
            return false;
        }
        if (target == null) {
            Log.e("SEFramingHandler", "WARNING!!! getPlugin is null in setFrame");
            return true;
        }
        // Any earlier pending listener is dropped, so only the most recent request survives.
        target.removeOnLayoutChangeListener(this.layoutListener);
        this.layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself after the first layout pass and clears the field
                // only if it is still the current one, so a newer listener is kept.
                target.removeOnLayoutChangeListener(this);
                if (FramingHandler.this.layoutListener == this) {
                    FramingHandler.this.layoutListener = null;
                }
                // The percent flag, together with whether a rect was given, picks which setter to
                // re-run, so the request is replayed in its original form.
                if (percent) {
                    if (frame != null) {
                        FramingHandler.this.setFrameRelative(frame);
                    } else {
                        FramingHandler.this.setFramePercent(sizeX, sizeY);
                    }
                } else if (frame != null) {
                    FramingHandler.this.setFrame(frame);
                } else {
                    FramingHandler.this.setCenteredSize(sizeX, sizeY);
                }
            }
        };
        target.addOnLayoutChangeListener(this.layoutListener);
        return true;
    }

    void setFrame(Rect rect) {
        // This mutates the caller's Rect in place when it clamps.
        if (!applyFrameWhenReady(rect, 0, 0, false, this.plugin)) {
            Rect bounds = new Rect();
            this.plugin.getDrawingRect(bounds);
            int left = bounds.left;
            int top = bounds.top;
            int right = bounds.right;
            int bottom = bounds.bottom;
            // Sides outside the view or crossing each other fall back to the view's edges.
            if (left >= 0 && top >= 0 && bottom >= 0 && right >= 0) {
                // With bounds (0,0,400,800), the rect (-10,100,500,300) becomes (0,100,400,300),
                // because left lies below the view and right lies past it. Clamping is skipped
                // entirely when any bound is negative.
                if (rect.left <= left || rect.left >= right || rect.left >= rect.right) {
                    rect.left = left;
                }
                if (rect.top <= top || rect.top >= bottom || rect.top >= rect.bottom) {
                    rect.top = top;
                }
                if (rect.right >= right || rect.right <= bounds.left) {
                    rect.right = right;
                }
                if (rect.bottom >= bottom || rect.bottom <= bounds.top) {
                    rect.bottom = bottom;
                }
            }
            // Only the two window view types receive the rect; for any other view it is only
            // recorded in settings.
            if (this.plugin instanceof ScanWindowView2) {
                ((ScanWindowView2) this.plugin).setWindow(rect);
            } else if (this.plugin instanceof ScanWindowView) {
                ((ScanWindowView) this.plugin).setWindow(rect);
            }
            this.controller.getSettings().setFrame(rect);
        }
    }

    void setCenteredSize(int frameWidth, int frameHeight) {
        if (!applyFrameWhenReady(null, frameWidth, frameHeight, false, this.plugin)) {
            setFrame(centeredRect(frameWidth, frameHeight));
        }
    }

    /**
     * For a 400x800 view, 50 and 25 percent give a 200x200 frame, which centeredRect then places
     * in the middle.
     */
    void setFramePercent(int widthPercent, int heightPercent) {
        if (!applyFrameWhenReady(null, widthPercent, heightPercent, true, this.plugin)) {
            int width = this.plugin.getWidth();
            int height = this.plugin.getHeight();
            setFrame(centeredRect((widthPercent * width) / 100, (heightPercent * height) / 100));
        }
    }

    void setFrameRelative(Rect rect) {
        if (!applyFrameWhenReady(rect, 0, 0, true, this.plugin)) {
            setFrame(scaleRect(rect));
        }
    }

    void setTouchResizing(boolean z) {
        if (this.plugin instanceof ScanWindowView2) {
            ((ScanWindowView2) this.plugin).enableTouchResizing(z);
        } else if (this.plugin instanceof ScanWindowView) {
            ((ScanWindowView) this.plugin).setTouchAdjustable(z);
        }
        // The flag is stored even when the view is neither window type, and isTouchResizing reads
        // it from the settings, not from the view.
        this.controller.getSettings().setFrameResizable(z);
    }

    Rect getWindow() {
        if (this.plugin instanceof ScanWindowView2) {
            return ((ScanWindowView2) this.plugin).getWindowRect();
        }
        if (this.plugin instanceof ScanWindowView) {
            return ((ScanWindowView) this.plugin).getWindowRect();
        }
        // This is reached when the view is neither window type.
        return null;
    }

    boolean isTouchResizing() {
        return this.controller.getSettings().isFrameResizable();
    }

    /**
     * The window mode goes to the view only and is not recorded in the settings.
     */
    void setWindowMode2(WindowMode windowMode) {
        if (this.plugin instanceof ScanWindowView2) {
            ((ScanWindowView2) this.plugin).setWindowMode(windowMode);
        } else if (this.plugin instanceof ScanWindowView) {
            ((ScanWindowView) this.plugin).setWindowMode(windowMode);
        }
    }
}
