/*
 * Lets the user pick a scan engine mode from a dialog of localized mode names, either the two
 * basic ones or five. A tapped label is turned back into its enum by parseMode, set on the engine
 * from ScanEngine2.getScanEngine, and passed with its label and describeMode text to
 * onModeChanged. getModeName and describeMode each map a mode to a string resource and fall back
 * to the unknown-mode string. FUSION has a name and a description, but the dialog never offers it
 * and parseMode never returns it.
 */
package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.torvovia.libs.scanengine.ScanEngine;

class ScannerModePicker {

    void onModeChanged(ScanEngine.ScannerMode mode, String modeName, String modeDescription){
        throw null;
    }

    void showModeDialog(Context context, boolean basicOnly) {
        String[] modes;
        // The basic list is the same as the first two entries of the full list, in the same order.
        String[] basicModes = new String[]{getModeName(ScanEngine.ScannerMode.DEFAULT, context), getModeName(ScanEngine.ScannerMode.FRAMING, context)};
        if (basicOnly) {
            modes = basicModes;
        } else {
            modes = new String[]{getModeName(ScanEngine.ScannerMode.DEFAULT, context), getModeName(ScanEngine.ScannerMode.FRAMING, context), getModeName(ScanEngine.ScannerMode.TARGETING, context), getModeName(ScanEngine.ScannerMode.SELECTING, context), getModeName(ScanEngine.ScannerMode.BATCH, context)};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.global_se_mode_label);
        // A separate final copy is needed because modes is assigned in two branches, so the
        // anonymous listener cannot capture it directly.
        final String[] finalModes = modes;
        builder.setItems(modes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ScanEngine engine = ScanEngine2.getScanEngine(context);
                // With no engine or an index out of range, the dialog still closes and nothing
                // changes.
                if (engine != null && which >= 0 && which < finalModes.length) {
                    try {
                        // The mode is found again from the label rather than from the index, so it
                        // follows whichever list was shown.
                        ScanEngine.ScannerMode selectedMode = ScannerModePicker.parseMode(finalModes[which], context);
                        if (selectedMode != null) {
                            engine.setScannerMode(selectedMode);
                            ScannerModePicker.this.onModeChanged(selectedMode, finalModes[which], ScannerModePicker.describeMode(selectedMode, context));
                        }
                    } catch (Exception ex) {
                        // Any exception from setting the mode or from onModeChanged ends here and
                        // is logged with the tapped label.
                        Log.e("readr", "Unknown SEScannerMode value '" + finalModes[which] + "'", ex);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Compares the label with each mode's name in turn, so if two names were equal the first mode
     * in this order would win; no match gives null.
     */
    private static ScanEngine.ScannerMode parseMode(String modeStr, Context context) {
        // The dialog items are the localized mode names, so the label is matched against them.
        if (getModeName(ScanEngine.ScannerMode.DEFAULT, context).equals(modeStr)) {
            return ScanEngine.ScannerMode.DEFAULT;
        }
        if (getModeName(ScanEngine.ScannerMode.FRAMING, context).equals(modeStr)) {
            return ScanEngine.ScannerMode.FRAMING;
        }
        if (getModeName(ScanEngine.ScannerMode.TARGETING, context).equals(modeStr)) {
            return ScanEngine.ScannerMode.TARGETING;
        }
        if (getModeName(ScanEngine.ScannerMode.SELECTING, context).equals(modeStr)) {
            return ScanEngine.ScannerMode.SELECTING;
        }
        if (getModeName(ScanEngine.ScannerMode.BATCH, context).equals(modeStr)) {
            return ScanEngine.ScannerMode.BATCH;
        }
        return null;
    }

    static String getModeName(ScanEngine.ScannerMode mode, Context context) {
        if (mode == null) {
            return context.getString(R.string.global_se_mode_unknown);
        }
        switch (mode) {
            case DEFAULT:
                return context.getString(R.string.global_se_mode_basic);
            case FRAMING:
                return context.getString(R.string.global_se_mode_frame);
            case TARGETING:
                return context.getString(R.string.global_se_mode_target);
            case SELECTING:
                return context.getString(R.string.global_se_mode_select);
            case BATCH:
                return context.getString(R.string.global_se_mode_batch);
            case FUSION:
                return context.getString(R.string.global_se_mode_fusion);
        }
        // Reached only for a mode that the switch does not list.
        return context.getString(R.string.global_se_mode_unknown);
    }

    static String describeMode(ScanEngine.ScannerMode mode, Context context) {
        if (mode == null) {
            return context.getString(R.string.global_se_mode_unknown);
        }
        switch (mode) {
            case DEFAULT:
                return context.getString(R.string.global_se_mode_basic_descrip);
            case FRAMING:
                return context.getString(R.string.global_se_mode_frame_descrip);
            case TARGETING:
                return context.getString(R.string.global_se_mode_target_descrip);
            case SELECTING:
                return context.getString(R.string.global_se_mode_select_descrip);
            case BATCH:
                return context.getString(R.string.global_se_mode_batch_descrip);
            case FUSION:
                return context.getString(R.string.global_se_mode_fusion_descrip);
        }
        return context.getString(R.string.global_se_mode_unknown);
    }
}
