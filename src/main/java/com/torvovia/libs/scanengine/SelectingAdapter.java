/*
 * Adds batch-selection setup to the base adapter. When built while the controller is in SELECTING
 * mode with a ResultOverlayView plugin, it copies the batch options onto that view.
 */
package com.torvovia.libs.scanengine;

import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;
import com.honeywell.plugins.DecodeBasePlugin;

public class SelectingAdapter extends ScanEngineAdapter {

    static final String tag = null;
    private DecodeController context3;

    SelectingAdapter(DecodeController context) {
        super(context);
        this.context3 = context;
        // The batch options come from ScanProfile.create for SELECTING mode, not from the
        // controller's current settings.
        if (getSelectingPlugin() != null) {
            final ScanProfile profile = ScanProfile.create(ScannerMode.SELECTING);
            getSelectingPlugin().setManualRequired(profile.isBatchConfirmRequired());
            getSelectingPlugin().setEarlySubmitAllowed(profile.isBatchLessThanAllowed());
            getSelectingPlugin().setScanCount(profile.getBatchCount());
            getSelectingPlugin().setBatchGlue(profile.getBatchGlue());
            getSelectingPlugin().setSkipExclude(profile.isBatchDefaultSelection());
        }
    }

    /**
     * Mode and plugin type are checked again on every call, so this returns null once either no
     * longer fits.
     */
    ResultOverlayView getSelectingPlugin() {
        ScannerMode mode = context3.getMode();
        DecodeBasePlugin plugin = context3.getPlugin();
        if (mode == ScannerMode.SELECTING && plugin instanceof ResultOverlayView) {
            return (ResultOverlayView) plugin;
        } else {
            return null;
        }
    }

}
