/*
 * Checks a set of decoded barcodes against rule groups parsed from JSON and, on success, exposes
 * the chosen barcodes in results. fromJson builds one BarcodeGroup per array element, each holding
 * MatchRules. match resets every rule's last match, then tries the groups in order, and the first
 * group whose matchAll succeeds supplies results. Each rule stores its matched, possibly
 * rewritten, barcode, and matchAll reads these back for the rules flagged sendToUser. When a group
 * has a non-empty glue, those outputs are joined into one CONCAT_SCAN barcode.
 */
package com.torvovia.libs.scanengine;

import android.text.TextUtils;
import android.util.Log;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SmartScanConfig {

    private ArrayList<BarcodeGroup> configs;
    /**
     * Set only by a successful match; a failed match leaves the previous array in place.
     */
    DecodedBarcode[] results;

    private void clearMatches() {
        for (BarcodeGroup barcodeGroup : configs) {
            barcodeGroup.clearRules();
        }
    }

    /**
     * Returns null for a null or empty array, or as soon as any element fails to parse, so one bad
     * group, such as an invalid regex, discards the whole config.
     */
    static SmartScanConfig fromJson(final JSONArray json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        final SmartScanConfig config = new SmartScanConfig();
        config.configs = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject obj = json.getJSONObject(i);
                BarcodeGroup barcode = new BarcodeGroup(obj);
                config.configs.add(barcode);
            } catch (Exception e) {
                Log.e("Torvovia", "CRSmartScanConfig\n -> " + json, e);
                return null;
            }
        }
        if (config.configs.size() == 0) {
            return null;
        } else {
            return config;
        }
    }

    boolean match(final DecodedBarcode[] barcodes) {
        // Rules keep their matched barcode between calls, and unordered matching tests matched for
        // null, so without this reset a stale match from an earlier scan could pass a rule.
        clearMatches();
        for (BarcodeGroup barcodeGroup : configs) {
            if (barcodeGroup.matchAll(barcodes)) {
                this.results = new DecodedBarcode[barcodeGroup.outputs.size()];
                for (int i = 0; i < this.results.length; i++) {
                    this.results[i] = barcodeGroup.outputs.get(i);
                }
                return true;
            }
        }
        return false;
    }

    private static class BarcodeGroup {

        String glue;
        boolean matchOrder;
        ArrayList<MatchRule> rules = new ArrayList<>();
        /**
         * Positions in rules of the entries flagged sendToUser, in JSON order.
         */
        ArrayList<Integer> sendIndexes = new ArrayList<>();
        ArrayList<DecodedBarcode> outputs = new ArrayList<>();

        BarcodeGroup(final JSONObject json) throws JSONException {
            final JSONArray rules = json.getJSONArray("match_barcodes");
            for (int i = 0; i < rules.length(); i++) {
                MatchRule matchRule = new MatchRule(rules.getJSONObject(i));
                this.rules.add(matchRule);
                if (rules.getJSONObject(i).optBoolean("sendToUser", false)) {
                    this.sendIndexes.add(i);
                }
            }
            this.matchOrder = json.optBoolean("match_order", false);
            // optString returns an empty string when result_glue is absent, which turns off
            // concatenation below.
            this.glue = json.optString("result_glue");
        }

        private String join(final List<DecodedBarcode> barcodes) {
            ArrayList<String> strings = new ArrayList<>();
            for (DecodedBarcode b : barcodes) {
                strings.add(b.getData());
            }
            return TextUtils.join(glue, strings);
        }

        void clearRules() {
            for (MatchRule rule : rules) {
                rule.clearMatched();
            }
        }

        /**
         * In ordered mode rule i is tested only against barcode i. For example, rules [A, optional
         * B] with barcodes [a] pass: A matches a, and B is past the end but optional.
         */
        boolean matchAll(final DecodedBarcode[] barcodes) {
            outputs.clear();
            ArrayList<DecodedBarcode> dynamicBarcodes = new ArrayList<>(Arrays.asList(barcodes));
            for (int i = 0; i < rules.size(); i++) {
                MatchRule rule = rules.get(i);
                if (matchOrder) {
                    // The length check guards the index. dynamicBarcodes is never shrunk in this
                    // branch, so it lines up with barcodes. An optional rule passes past the end.
                    if ((i < barcodes.length && rule.matches(dynamicBarcodes.get(i))) || rule.optional) {
                        continue;
                    }
                    outputs.clear();
                    return false;
                } else {
                    // In unordered mode each rule takes the first remaining barcode it matches and
                    // removes it, so one barcode cannot satisfy two rules. Two CODE_128 rules over
                    // barcodes [x, y] take x, then y.
                    for (int ii = 0; ii < dynamicBarcodes.size(); ii++) {
                        if (rule.matches(dynamicBarcodes.get(ii))) {
                            dynamicBarcodes.remove(ii);
                            break;
                        }
                    }
                    if (rule.optional) continue;
                    if (rule.matched == null) {
                        outputs.clear();
                        return false;
                    }
                }
            }
            // Only matched sendToUser rules contribute, in rule order. A group with no sendToUser
            // flags therefore never succeeds, even when every rule matched.
            final ArrayList<DecodedBarcode> list = new ArrayList<>();
            for (Integer index : sendIndexes) {
                if (index < rules.size() && rules.get(index).matched != null) {
                    list.add(rules.get(index).matched);
                }
            }
            outputs.clear();
            if (list.size() <= 0) {
                return false;
            }
            outputs.addAll(list);
            // Outputs "123" and "ABC" with glue "-" become one CONCAT_SCAN barcode "123-ABC"
            // carrying the first output's image. If building it throws, the separate outputs stay
            // and the group still succeeds.
            if (!glue.isEmpty()) {
                try {
                    String joinedBarcode = join(outputs);
                    long tone[] = new long[7];
                    HSMDecodeResult result = new HSMDecodeResult(joinedBarcode.getBytes(), joinedBarcode, joinedBarcode.length(), Symbology2.SESYM_CONCAT_SCAN.getSymbologyString(), 0.0, null, tone);
                    DecodedBarcode decodedBarcode = new DecodedBarcode(result, outputs.get(0).getImage());
                    outputs.clear();
                    outputs.add(decodedBarcode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    @SuppressWarnings("unused")
    private static class MatchRule {

        DecodedBarcode matched;
        String symbology;
        String pattern;
        String replacement;
        boolean optional;
        Pattern compiledPattern;

        MatchRule(final JSONObject json) {
            // A missing key leaves the field null, which means that condition is not checked;
            // symbology is compared case-insensitively with the barcode's symbology name.
            this.symbology = json.optString("symbology", null);
            this.replacement = json.optString("replacement", null);
            this.pattern = json.optString("pattern", null);
            this.optional = json.optBoolean("optional", false);
            if (!TextUtils.isEmpty(pattern)) {
                compiledPattern = Pattern.compile(pattern);
            }
        }

        void clearMatched() {
            this.matched = null;
        }

        /**
         * Besides answering, a successful call records the barcode in matched, which matchAll
         * reads later.
         */
        boolean matches(final DecodedBarcode barcode) {
            if (barcode == null) {
                return false;
            }
            if (symbology != null && !symbology.equalsIgnoreCase(barcode.getSymbologyName())) {
                return false;
            }
            DecodedBarcode result = barcode;
            if (compiledPattern != null) {
                try {
                    String input = result.getData();
                    Matcher matcher = compiledPattern.matcher(input);
                    // find accepts a match anywhere in the data. With a replacement every
                    // occurrence is rewritten, e.g. pattern "-" and replacement "/" turn "12-34"
                    // into "12/34"; an empty replacement leaves the data unchanged.
                    if (!matcher.find()) {
                        return false;
                    }
                    if (!TextUtils.isEmpty(replacement)) {
                        String output = matcher.replaceAll(replacement);
                        result = result.withData(output);
                    }
                } catch (Exception e) {
                    Log.e("TorvoVia", "matchBarcode regex error", e);
                    return false;
                }
            }
            matched = result;
            return true;
        }
    }

}
