package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.torvovia.libs.scanengine.ScanEngine;

import com.torvovia.libs.scanengine.ScanEngine.TriggerMode;

/**
 * The TriggerTypePicker class provides functionality for managing and displaying
 * trigger scanning mode options in a dialog. It allows users to select a trigger
 * mode (e.g., HOLD, TOGGLE, or DISABLED), and provides descriptive text for
 * the selected mode.
 */
class TriggerTypePicker {

    /**
     * Reverse of labelOf for HOLD and TOGGLE only. Any other label, including the literal
     * "DISABLED" entry, yields null, which stands for disabled.
     */
    private static TriggerMode modeFromLabel(String label, Context context) {
        if (context.getString(R.string.global_se_trigger_hold).equals(label)) {
            return TriggerMode.HOLD;
        } else if (context.getString(R.string.global_se_trigger_toggle).equals(label)) {
            return TriggerMode.TOGGLE;
        } else {
            return null;
        }
    }

    /**
     * Generates a descriptive string for the given TriggerMode based on the application context.
     *
     * @param mode the TriggerMode instance for which the description is needed; null means disabled.
     * @param context the application context used for resolving string resources.
     * @return a String containing the descriptive text corresponding to the provided TriggerMode.
     */
    static String descriptionOf(TriggerMode mode, Context context) {
        int id;
        if (mode == null) {
            id = R.string.global_se_trigger_disabled_descrip;
        } else {
            switch (mode) {
                case HOLD:
                    id = R.string.global_se_trigger_hold_descrip;
                    break;
                case TOGGLE:
                    id = R.string.global_se_trigger_toggle_descrip;
                    break;
                // Any mode other than HOLD and TOGGLE is described as disabled.
                default:
                    id = R.string.global_se_trigger_disabled_descrip;
                    break;
            }
        }
        return context.getString(id);
    }

    /**
     * Retrieves the label of the provided {@code TriggerMode} based on the application context.
     * The label corresponds to a user-readable string representation of the trigger mode.
     *
     * @param mode the trigger mode for which the label is required; null means disabled
     * @param context the application context used for retrieving string resources
     * @return a string representation of the given trigger mode label
     */
    static String labelOf(TriggerMode mode, Context context) {
        int id;
        if (mode == null) {
            id = R.string.global_se_trigger_disabled;
        } else {
            switch (mode) {
                case HOLD:
                    id = R.string.global_se_trigger_hold;
                    break;
                case TOGGLE:
                    id = R.string.global_se_trigger_toggle;
                    break;
                // Same fallback as descriptionOf: any other mode gets the disabled label.
                default:
                    id = R.string.global_se_trigger_disabled;
                    break;
            }
        }
        return context.getString(id);
    }

    /**
     * Displays a dialog allowing the user to select a trigger scanning type.
     *
     * @param context the context in which the dialog is displayed, used for resolving
     * resources and creating the dialog UI.
     */
    void showTriggerDialog(Context context) {
        // The order here defines the dialog index "which". The first entry is a fixed string, not
        // a resource, and maps to a null mode.
        final String[] labels = {
                "DISABLED",
                labelOf(TriggerMode.HOLD, context),
                labelOf(TriggerMode.TOGGLE, context)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.global_se_trigger_label);

        dialog.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ScanEngine scanEngine = ScanEngine2.getScanEngine(context);

                // With no scan engine available, the selection is dropped without any message.
                if (scanEngine != null && which >= 0 && which < labels.length) {
                    try {
                        TriggerMode triggerMode = modeFromLabel(labels[which], context);

                        // For the disabled choice, a null mode is passed to the engine as is.
                        scanEngine.setTriggerScanningType(triggerMode);
                        // Runs only after the engine accepted the mode. An exception from either
                        // call is logged below and not rethrown.
                        onModeChanged(triggerMode, labels[which], descriptionOf(triggerMode, context));

                    } catch (Exception e) {
                        Log.e("readr", "Unknown SETriggerScanningType value '" + labels[which] + "'", e);
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Invoked when the trigger mode is changed.
     *
     * @param mode the new {@code TriggerMode} selected by the user, or null when disabled
     * @param label the string label representing the selected mode
     * @param description a detailed description of the selected mode
     */
    void onModeChanged(TriggerMode mode, String label, String description) {
        throw null;
    }
}
