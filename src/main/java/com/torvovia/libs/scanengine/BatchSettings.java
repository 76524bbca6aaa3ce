/*
 * Keeps batch scanning options in step between the live decode plugin and the controller's stored
 * settings. The constructor seeds the plugin from a fresh profile for BATCH mode, but only when a
 * batch plugin is present. applySettings reads the stored settings and sends each value through
 * the public setters, which write it both to the plugin and back into the settings.
 */
package com.torvovia.libs.scanengine;

import com.honeywell.plugins.DecodeBasePlugin;

public class BatchSettings extends ScanEngineAdapter {
    static final String unusedTag = null;
    final DecodeController controller;

    BatchSettings(DecodeController decodeController) {
        super(decodeController);
        this.controller = decodeController;
        if (getBatchPlugin() != null) {
            // The defaults come from ScanProfile.create for getMode(), which always gives BATCH,
            // not from the controller's stored settings, so the settings object is left untouched
            // here.
            ScanProfile profile = ScanProfile.create(getMode());
            getBatchPlugin().setManualRequired(profile.isBatchConfirmRequired());
            getBatchPlugin().setEarlySubmitAllowed(profile.isBatchLessThanAllowed());
            getBatchPlugin().setScanCount(profile.getBatchCount());
            getBatchPlugin().setBatchGlue(profile.getBatchGlue());
            getBatchPlugin().setSkipExclude(profile.isBatchDefaultSelection());
        }
    }

    @Override // com.torvovia.libs.scanengine.ScanEngineAdapter
    void applySettings() {
        // The superclass applies its own settings first, and then the batch values below overwrite
        // the plugin's state from the stored profile.
        super.applySettings();
        ScanProfile settings = this.controller.getSettings();
        setBatchConfirmRequired(settings.isBatchConfirmRequired());
        setBatchLessThanAllowed(settings.isBatchLessThanAllowed());
        setBatchCount(settings.getBatchCount());
        setBatchGlue(settings.getBatchGlue());
        setBatchDefaultSelection(settings.isBatchDefaultSelection());
    }

    public String getBatchGlue() {
        return getBatchPlugin().getBatchGlue();
    }

    /**
     * Returns null unless the mode is BATCH and the plugin is a ResultOverlayView. The setters and
     * getBatchGlue need a non-null result.
     */
    ResultOverlayView getBatchPlugin() {
        ScanEngine.ScannerMode mode = this.controller.getMode();
        DecodeBasePlugin plugin = this.controller.getPlugin();
        if (mode == ScanEngine.ScannerMode.BATCH && (plugin instanceof ResultOverlayView)) {
            return (ResultOverlayView) plugin;
        }
        return null;
    }

    /**
     * This is fixed to BATCH, and the constructor passes it to ScanProfile.create.
     */
    ScanEngine.ScannerMode getMode() {
        return ScanEngine.ScannerMode.BATCH;
    }

    /**
     * Each setter updates the live plugin first and then the stored settings, so a later
     * applySettings restores the same value.
     */
    public void setBatchCount(int i) {
        getBatchPlugin().setScanCount(i);
        this.controller.getSettings().setBatchCount(i);
    }

    public void setBatchGlue(String str) {
        getBatchPlugin().setBatchGlue(str);
        this.controller.getSettings().setBatchGlue(str);
    }

    public void setBatchConfirmRequired(boolean z) {
        getBatchPlugin().setManualRequired(z);
        this.controller.getSettings().setBatchConfirmRequired(z);
    }

    public void setBatchDefaultSelection(boolean z) {
        getBatchPlugin().setSkipExclude(z);
        this.controller.getSettings().setBatchDefaultSelection(z);
    }

    public void setBatchLessThanAllowed(boolean z) {
        getBatchPlugin().setEarlySubmitAllowed(z);
        this.controller.getSettings().setBatchLessThanAllowed(z);
    }
}
