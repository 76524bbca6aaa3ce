/*
 * Ties the framing handler to TARGETING mode. findWindow returns the controller's plugin as a
 * ScanWindowView2 only while in that mode with that plugin type, and null otherwise.
 */
package com.torvovia.libs.scanengine;

import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;
import com.honeywell.plugins.DecodeBasePlugin;

public class TargetingAdapter extends FramingHandler2 {

    TargetingAdapter(DecodeController context) {
        super(context);
    }

    /**
     * Mode and plugin are read on each call, so a later mode switch makes this return null.
     */
    @Override
    protected ScanWindowView2 findWindow() {
        ScannerMode mode = controller.getMode();
        DecodeBasePlugin plugin = controller.getPlugin();
        if (mode == ScannerMode.TARGETING && plugin instanceof ScanWindowView2) {
            return (ScanWindowView2) plugin;
        } else {
            return null;
        }
    }

    @Override
    ScannerMode getScanMode() {
        return ScannerMode.TARGETING;
    }

}
