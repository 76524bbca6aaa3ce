/*
 * Reads a tag-scan JSON config into two enums: "ui" picks the trigger gesture, and "scan_value"
 * picks which tag data becomes the scan value. Matching ignores case, and missing or unknown
 * strings fall back to TAP and NDEF.
 */
package com.velsavan.app.texasjasmine;

import org.json.JSONObject;

public class TagScanConfig {
    enum TriggerMode {
        DISABLED,
        TAP,
        LONG_PRESS,
        DOUBLE_TAP,
    }
    enum ValueSource {
        NDEF,
        UID,
        NDEF_ALL,
    }

    private JSONObject config;
    private TriggerMode triggerMode;
    private ValueSource valueSource;

    TagScanConfig(JSONObject config) {
        this.config = config;
        String ui = config.optString("ui");
        // Only "disabled" turns triggering off; an empty or unrecognised value gives TAP.
        triggerMode = "disabled".equalsIgnoreCase(ui) ? TriggerMode.DISABLED
                : "long_press".equalsIgnoreCase(ui) ? TriggerMode.LONG_PRESS
                : "double_tap".equalsIgnoreCase(ui) ? TriggerMode.DOUBLE_TAP
                : TriggerMode.TAP;

        String scanValue = config.optString("scan_value");
        valueSource = "uid".equalsIgnoreCase(scanValue) ? ValueSource.UID
                : "ndef_all".equalsIgnoreCase(scanValue) ? ValueSource.NDEF_ALL
                : ValueSource.NDEF;
    }

    ValueSource getValueSource() {
        return valueSource;
    }

    TriggerMode getTriggerMode() { return triggerMode; }
}
