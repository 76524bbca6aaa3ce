package com.torvovia.libs.scanengine;

/**
 * Status and count are plain ints; their meaning is left to implementations.
 */
interface ScanControl {
    boolean isActive();
    void start();
    void stop();
    void setTouchActive(boolean isActive);
    int getStatus();
    int getCount();
}
