package com.torvovia.libs.scanengine;

/**
 * A view whose decoding window is moved by touch, within the view's size.
 */
interface ScanControl {
    boolean isTouchActive();
    void start();
    void stop();
    void setTouchActive(boolean isActive);
    int getViewHeight();
    int getViewWidth();
}
