/*
 * Copies a scan profile onto the controller and passes state save, restore and reset to the active
 * plugin. applySettings reads the profile from the controller, then pushes each value back through
 * the controller's own setters. The three colour setters are each guarded, so a failing one is
 * logged and skipped. getSettingsJson, setSettingsJson and reset act only while the controller's
 * current plugin is a BaseScanView; otherwise they do nothing or return null.
 */
package com.torvovia.libs.scanengine;

import org.json.JSONObject;

public class ScanEngineAdapter {

    /**
     * The controller is both where the profile comes from and where every setting goes; subclasses
     * also reach it through this field.
     */
    final DecodeController context;

    public ScanEngineAdapter(DecodeController context) {
        this.context = context;
    }

    void applySettings() {
        final ScanProfile cfg = context.getSettings();
        context.setFlashlightHidden(cfg.isFlashlightHidden());
        context.setVibrate(cfg.isVibrate());
        context.setSymbologies(cfg.getSymbologies());
        context.setSoundEnabled(cfg.isSoundEnabled());
        context.setFlash(cfg.isFlashEnabled());
        context.setLockOrientation(cfg.isLockOrientation());
        context.setAimerEnabled(cfg.isAimerEnabled());
        context.setFrontCamera(cfg.isFrontCamera());
        context.setPluginText(cfg.getOverlayText());
        context.setZoomPercent(cfg.getZoomLevel());
        context.setZoomVisible(cfg.isZoomVisible());
        context.setOcrScanning(cfg.isOcrScanning());
        context.setTriggerMode(cfg.getTriggerScanningType());
        context.setScreenAwakeEnabled(cfg.isScreenAwakeEnabled());
        // Each colour setter has its own try block, so an exception from one colour does not stop
        // the other colours or the settings after them from being applied.
        try {
            context.setAccentColor(cfg.getAccentColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.setPluginTextColor(cfg.getOverlayTextColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.setAimerColor(cfg.getAimerColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.setAutofocusMode(cfg.getFocusMode());
        context.setFilterRules(cfg.getSmartScanConfig());
        context.setRules(cfg.getGs1Config());
        context.setShiftJis(cfg.isShiftJisEnabled());
        context.setShowNonPrintable(cfg.isShowNonPrintableChars());
    }

    /**
     * Callers must handle null, which comes back whenever the plugin is missing or is not a
     * BaseScanView.
     */
    public JSONObject getSettingsJson() {
        if (context.getPlugin() instanceof BaseScanView) {
            return ((BaseScanView) context.getPlugin()).saveState();
        } else {
            return null;
        }
    }

    public void reset() {
        if (context.getPlugin() instanceof BaseScanView) {
            ((BaseScanView) context.getPlugin()).onReset();
        }
    }

    public void setSettingsJson(final JSONObject json) {
        if (context.getPlugin() instanceof BaseScanView) {
            ((BaseScanView) context.getPlugin()).restoreState(json);
        }
    }

}
