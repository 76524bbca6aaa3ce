package com.velsavan.app.texasjasmine;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.torvovia.libs.scanengine.DecodedBarcode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a set of rules for matching and extracting barcodes based on specific criteria,
 * allowing for flexible pattern matching, symbology filtering, and result customization.
 * This class is designed to process barcode data by applying a series of rules to match and extract.
 */
class BarcodeRule {

    /**
     * Represents a rule for matching barcodes based on symbology, regex, and optional behavior.
     * Supports replacement patterns and stores matched barcode data and symbology information.
     */
    private static class MatchRule {

        /**
         * A null symbology accepts any symbology, and a null pattern accepts any data and keeps it
         * unchanged.
         */
        String symbology;
        String replacement;
        String pattern;
        Pattern compiledPattern;
        boolean optional;

        /**
         * Set only by a successful matches() and cleared by reset(). MatchGroup reads a null value
         * here as "this rule did not match".
         */
        String matchedValue;
        String matchedSymbology;

        /**
         * Constructs a MatchRule object based on the provided JSON object.
         * This rule is used to match specific barcode characteristics such as symbology, pattern, and optional behavior.
         *
         * @param obj the JSON object containing the parameters for the MatchRule.
         *            Expected JSON keys:
         *            - "symbology": Represents the barcode symbology.
         *            - "replacement": A replacement string.
         *            - "pattern": A regular expression pattern.
         *            - "optional": A boolean indicating if the rule is optional.
         */
        MatchRule(JSONObject obj) {
            // Absent keys leave these fields null, which the matching below treats as no
            // constraint.
            symbology = obj.optString("symbology", null);
            replacement = obj.optString("replacement", null);
            pattern = obj.optString("pattern", null);
            optional = obj.optBoolean("optional", false);

            if (pattern != null) {
                // An invalid regex throws here, at parse time. BarcodeRule.parse catches it and
                // rejects the whole configuration.
                compiledPattern = Pattern.compile(pattern);
            }
        }

        /**
         * Resets the internal state of the object to clear any previously matched data.
         *
         * This method sets:
         * - {@code matchedSymbology} to null.
         * - {@code matchedValue} to null.
         */
        void reset() {
            matchedSymbology = null;
            matchedValue = null;
        }

        /**
         * Determines if a given DecodedBarcode matches the criteria specified in the current rule.
         * Checks symbology and applies regex-based pattern matching, replacing matched results
         * if a replacement pattern is specified.
         *
         * @param barcode The DecodedBarcode to be evaluated.
         * @return true if the barcode matches the rule; false otherwise.
         */
        boolean matches(DecodedBarcode barcode) {
            if (barcode == null) {
                return false;
            }

            // Symbology names are compared case-insensitively.
            if (symbology != null && !symbology.equalsIgnoreCase(barcode.getSymbologyName())) {
                return false;
            }

            String data = barcode.getData();
            String result = data;

            if (compiledPattern != null) {
                try {
                    // find() accepts a match anywhere in the data, so the pattern need not cover
                    // the whole value unless it is anchored.
                    Matcher matcher = compiledPattern.matcher(result);

                    if (matcher.find()) {
                        if (replacement != null) {
                            // replaceAll rewrites every match in the full data and keeps the
                            // unmatched text. For example, pattern "^0+" with replacement "" turns
                            // "00123" into "123".
                            result = matcher.replaceAll(replacement);
                        } else {
                            result = data;
                        }
                    } else {
                        return false;
                    }
                } catch (Exception regexError) {
                    Log.e("readr", "matchBarcode regex error", regexError);
                    return false;
                }
            }

            matchedValue = result;
            matchedSymbology = barcode.getSymbologyName();
            return true;
        }
    }

    /**
     * Represents a group of match rules used for analyzing and extracting barcodes based on specific criteria.
     * The MatchGroup class handles the matching of barcodes, result extraction, symbology identification,
     * and concatenation of results.
     */
    private static class MatchGroup {

        ArrayList<MatchRule> rules = new ArrayList<MatchRule>();
        boolean matchOrder;
        /**
         * Positions into rules that choose which matched values form the result, and in what
         * order. An index past the end of rules is skipped.
         */
        int[] resultIndices;
        String glue;

        String symbology;
        String joinedResult;

        /**
         * Constructs a MatchGroup from a JSON object.
         *
         * @param obj the JSON object containing the match configuration data.
         *            This should include:
         *            - a "match_barcodes" array defining individual match rules.
         *            - optional "match_order" boolean to enforce order-based matching.
         *            - optional "result_barcodes" array specifying the indices of results to include.
         *            - optional "result_glue" string for joining multiple result values.
         * @throws JSONException if the JSON object is malformed or missing required fields.
         */
        MatchGroup(JSONObject obj) throws JSONException {

            // A missing "match_barcodes" array throws, which makes parse reject the whole
            // configuration.
            JSONArray array = obj.getJSONArray("match_barcodes");

            for (int i = 0; i < array.length(); i++) {
                MatchRule rule = new MatchRule(array.getJSONObject(i));
                rules.add(rule);
            }

            matchOrder = obj.optBoolean("match_order", false);

            JSONArray resultsArray = obj.optJSONArray("result_barcodes");
            if (resultsArray != null) {
                resultIndices = new int[resultsArray.length()];
                for (int idx = 0; idx < resultIndices.length; idx++) {
                    resultIndices[idx] = resultsArray.getInt(idx);
                }
            } else {
                // By default every rule contributes, in declared order.
                resultIndices = new int[rules.size()];
                for (int idx = 0; idx < resultIndices.length; idx++) {
                    resultIndices[idx] = idx;
                }
            }

            // Absent glue yields the empty string, so values are joined with no separator.
            glue = obj.optString("result_glue");
        }

        /**
         * Resets the symbology, joined result, and all associated match rules.
         */
        void reset() {

            symbology = null;
            joinedResult = null;

            for (MatchRule rule : rules) {
                rule.reset();
            }
        }

        /**
         * Determines if the given array of DecodedBarcode objects matches
         * the rules defined in this MatchGroup. Handles both ordered and unordered
         * matching, applies optional rules, filters and concatenates matched results
         * based on the provided rules and indices.
         *
         * @param barcodes The array of DecodedBarcode objects to evaluate.
         * @return true if the barcodes conform to the rules, false otherwise.
         */
        boolean matches(DecodedBarcode[] barcodes) {

            // Works on a copy so the caller's array stays untouched. In unordered mode each
            // barcode can be consumed by at most one rule.
            ArrayList<DecodedBarcode> toMatch = new ArrayList<DecodedBarcode>(Arrays.asList(barcodes));

            for (int i = 0; i < rules.size(); i++) {
                MatchRule rule = rules.get(i);

                if (!matchOrder) {

                    // Greedy: each rule takes the first unused barcode it matches, in rule order.
                    // An earlier broad rule can therefore take a barcode that a later rule needed.
                    for (int j = 0; j < toMatch.size(); j++) {
                        if (rule.matches(toMatch.get(j))) {
                            toMatch.remove(j);
                            break;
                        }
                    }

                    // Relies on reset() having cleared matchedValue. Otherwise a value from an
                    // earlier scan would satisfy a required rule.
                    if (!rule.optional && rule.matchedValue == null) {
                        return false;
                    }

                } else {

                    // Ordered mode pairs rule i with barcode i. More rules than barcodes fails
                    // even when the extra rules are optional, while extra barcodes are ignored.
                    if (i >= barcodes.length) {
                        return false;
                    }

                    // toMatch is never shortened in this branch, so index i still refers to
                    // barcodes[i].
                    if (!rule.matches(toMatch.get(i)) && !rule.optional) {
                        return false;
                    }
                }
            }

            ArrayList<String> concat = new ArrayList<String>();

            for (int idx : resultIndices) {
                // An optional rule that did not match contributes nothing.
                if (idx < rules.size() && rules.get(idx).matchedValue != null) {
                    concat.add(rules.get(idx).matchedValue);

                    // the symbology of the last selected rule is kept
                    symbology = rules.get(idx).matchedSymbology;
                }
            }

            // For example, values "A" and "B" with glue "-" give "A-B".
            joinedResult = TextUtils.join(glue, concat);

            // Any result built from more than one value replaces the symbology with a fixed
            // marker.
            if (concat.size() > 1) {
                symbology = "smart_scan_concat";
            }

            return true;
        }
    }

    private ArrayList<MatchGroup> resultGroups;

    String resultText;
    String resultSymbology;

    /**
     * Parses a JSONArray into a BarcodeRule object.
     * Each JSON object in the array is converted into a corresponding MatchGroup.
     *
     * @param resultsArray the JSONArray to parse.
     * @return a BarcodeRule object if all elements are successfully parsed, or null if parsing fails
     *         or the array is empty.
     */
    static BarcodeRule parse(JSONArray resultsArray) {
        BarcodeRule rule = new BarcodeRule();
        // resultsArray must be non-null. Only failures while building a group are caught.
        rule.resultGroups = new ArrayList<MatchGroup>(resultsArray.length());

        for (int i = 0; i < resultsArray.length(); i++) {
            try {
                MatchGroup group = new MatchGroup(resultsArray.getJSONObject(i));
                rule.resultGroups.add(group);
            } catch (Exception e) {
                Log.e("readr", "CRSmartScanConfig\n -> " + resultsArray, e);
                return null;
            }
        }

        // An empty array gives no rule, since nothing could ever match.
        if (rule.resultGroups.size() == 0) {
            return null;
        }

        return rule;
    }

    /**
     * Resets the match results and state for the current BarcodeRule instance.
     * This method sets the resultSymbology and resultText fields to null
     * and invokes the reset method on all associated MatchGroup objects.
     */
    void reset() {

        resultSymbology = null;
        resultText = null;

        for (MatchGroup group : resultGroups) {
            group.reset();
        }
    }

    /**
     * Determines whether a set of DecodedBarcode objects matches the rules within this BarcodeRule.
     * It iterates through all defined MatchGroups and attempts to determine if the provided barcodes
     * meet the criteria established within those groups.
     * If a match is found, the resultText and resultSymbology fields are updated accordingly.
     *
     * @param barcodes An array of DecodedBarcode objects to be evaluated.
     * @return true if a matching MatchGroup is found and the barcodes satisfy its criteria, false otherwise.
     */
    boolean match(DecodedBarcode[] barcodes) {
        // Clears values left by the previous call. The unordered check in MatchGroup depends on
        // this.
        reset();

        // Groups are tried in configured order and the first that matches wins, so order sets
        // priority.
        for (MatchGroup group : resultGroups) {
            if (group.matches(barcodes)) {
                resultText = group.joinedResult;
                resultSymbology = group.symbology;
                return true;
            }
        }

        return false;
    }
}
