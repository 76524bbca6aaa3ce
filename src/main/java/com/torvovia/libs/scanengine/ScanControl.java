package com.torvovia.libs.scanengine;

/**
 * Status and count are plain ints; their meaning is left to implementations.
 */
interface ScanControl {
    boolean isActive();
    void start();
    void stop();
    void setEnabled(boolean isEnabled);
    int getStatus();
    int getCount();
}
