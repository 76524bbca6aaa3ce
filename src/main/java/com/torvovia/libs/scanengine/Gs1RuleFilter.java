/*
 * Rewrites a scanned GS1 barcode string according to JSON rule sets. decodeWithRules tries each
 * rule set in turn. encodeBarcode normalizes the raw string, runs it through GS1Encoder and parses
 * each HRI line into a JSON object, then buildOutput fills each rule's output template from the
 * matching AI items, with formatValue adjusting numeric values. The first rule set that yields
 * non-null output wins, and applyToResult and applyToResults swap that text into decoder results
 * while leaving unmatched results as they were. The rule sets are fixed after construction, and
 * encoded items are cached only within one decodeWithRules call.
 */
package com.torvovia.libs.scanengine;

import android.annotation.SuppressLint;
import android.util.Log;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.gs1.gs1encoders.GS1Encoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import app.torvovia.errors.AppException;

public class Gs1RuleFilter {
    private static final String TAG = "n";

    /**
     * Array of rule sets, each a JSONArray of rule objects; create never passes null here, so it
     * is non-null for every instance create returns.
     */
    private JSONArray rules;

    /**Hidden constructor*/
    private Gs1RuleFilter(JSONArray jA) {
        this.rules = jA;
        if (rules != null) {
            // A single rule set is wrapped so that rules is always an array of rule sets
            if (rules.length() == 0 || rules.optJSONObject(0) != null) {
                // Example: [{"ai":"01"}] becomes [[{"ai":"01"}]] and [] becomes [[]], while an
                // array whose first element is itself an array is kept as a list of rule sets.
                JSONArray jArr = rules;
                rules = new JSONArray();
                rules.put(jArr);
            }
        }
    }

    /**
     * Returns null for null rules, so callers must check for null before applying the filter.
     */
    public static Gs1RuleFilter create(JSONArray rules) {
        if (rules == null) {
            return null;
        } else {
            Gs1RuleFilter gs1RuleFilter = new Gs1RuleFilter(rules);
            return gs1RuleFilter;
        }
    }

    /**
     * A rule set that is empty or whose first rule lacks "ai" sends buildOutput down the legacy
     * path, which returns every scanned item as sorted JSON; only the first rule is inspected.
     */
    private boolean hasNoAiRules(JSONArray ruleArr) {
        return ruleArr.length() == 0 || !ruleArr.optJSONObject(0).has("ai");
    }

    /**
     * The "validate" flag of the first rule decides for the whole set whether GS1Encoder checks AI
     * associations; a missing flag counts as false.
     */
    private boolean shouldValidate(JSONArray ruleArr) {
        return ruleArr != null && ruleArr.length() > 0 && ruleArr.optJSONObject(0).optBoolean("validate");
    }

    /**
     * writeSortedArray and writeSortedObject recurse into each other, so every object at every
     * depth is written with its keys in ascending order, e.g. {"title":"X","ai":"01"} becomes
     * {"ai":"01","title":"X"}; array element order is kept.
     */
    private static void writeSortedArray(JSONArray jsonArray, JSONStringer writer) throws JSONException {
        writer.array();
        for (int i = 0; i < jsonArray.length(); i += 1) {
            Object o = jsonArray.get(i);
            if (o instanceof JSONObject) {
                writeSortedObject((JSONObject) o, writer);
            } else if (o instanceof JSONArray) {
                writeSortedArray((JSONArray) o, writer);
            } else {
                if (o instanceof String) {
                    String s = o.toString();
                    writer.value(s);
                } else {
                    writer.value(o);
                }
            }
        }
        writer.endArray();
    }

    private static void writeSortedObject(JSONObject jsonObj, JSONStringer writer) throws JSONException {
        Iterator<String> iterator = jsonObj.keys();
        ArrayList<String> keys = new ArrayList<String>();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        // Keys compare as plain strings, so "10" sorts before "9".
        Collections.sort(keys);
        writer.object();
        for (String key : keys) {
            Object childValue = jsonObj.opt(key);
            writer.key(key);
            if (childValue instanceof JSONObject) {
                writeSortedObject((JSONObject) childValue, writer);
            } else if (childValue instanceof JSONArray) {
                writeSortedArray((JSONArray) childValue, writer);
            } else if (childValue instanceof String) {
                String s = childValue.toString();
                writer.value(s);
            } else {
                writer.value(childValue);
            }
        }
        writer.endObject();
    }

    /**
     * Maps the ASCII group separator (0x1D) to '^' and prefixes '^' to bare element strings, so
     * "0112345678901231" becomes "^0112345678901231"; bracketed input like "(01)...", text
     * starting with "http" and caret-led text get no prefix.
     */
    private String normalizeInput(String barcode) {
        String retValue = barcode.replace("\u001d", "^");
        if (!retValue.startsWith("(") && !retValue.startsWith("http") && !retValue.startsWith("^")) {
            retValue = "^".concat(retValue);
        }
        return retValue;
    }

    /**
     * Returns null when anything throws, when setDataStr or setAIdataStr throws AppException, or
     * when the encoder reports no AI data; otherwise it returns one JSON object per HRI line.
     */
    private JSONArray encodeBarcode(String barcode, boolean validate) {
        JSONArray gs1GenericBarcodes = null;
        try {
            barcode = normalizeInput(barcode);
            //use gS1Encoder to turn barcode into jS array.
            GS1Encoder encoder = new GS1Encoder();
            encoder.setValidateAIassociations(validate);
            boolean hasEncoderErrors = false;
            try {
                // Bracketed input goes to setAIdataStr; caret-prefixed and http input to setDataStr.
                if (barcode.startsWith("(")) {
                    encoder.setAIdataStr(barcode);
                } else {
                    encoder.setDataStr(barcode);
                }
            } catch (AppException appException) {
                Log.e(TAG, appException.getLocalizedMessage(), appException);
                hasEncoderErrors = true;
            }
            if (!hasEncoderErrors) {
                // Titles are switched on before getHRI is read; buildOutput reads an item's
                // "title" for the __title__ placeholder.
                encoder.setIncludeDataTitlesInHRI(true);
                String jsonString = encoder.getAIdataStr();

                // An empty AI string yields null items, and buildOutput then returns null for
                // every rule set that uses them.
                if (jsonString.equals("")) {
                    gs1GenericBarcodes = null;
                } else {
                    String[] encodedItems = encoder.getHRI();
                    gs1GenericBarcodes = parseRules(encodedItems);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return gs1GenericBarcodes;
    }

    /**
     * Each string must parse as a JSON object; one that doesn't throws JSONException, which
     * encodeBarcode catches, dropping all items.
     */
    private JSONArray parseRules(String[] jsonRulesArray) throws JSONException {
        JSONArray a = new JSONArray();
        for (String data : jsonRulesArray) {
            JSONObject r = new JSONObject(data);
            a.put(r);
        }
        return a;
    }

    /**
     * Returns the first non-null output in rule-set order, or null when no set matches. The
     * barcode is encoded at most twice per call, once with and once without association checks,
     * and each encoding is reused by every later set with the same validate flag.
     */
    public String decodeWithRules(String barcode) {
        String newBarcode = null;
        JSONArray nonValidatedItems = null;
        JSONArray validatedItems = null;
        JSONArray rule = null;
        JSONArray barcodeAry = null;
        if (rules != null) {
            for (int r = 0; r < rules.length(); r++) {
                rule = rules.optJSONArray(r);
                if (rule == null) {
                    continue; // there's probably a JSONObject there instead...
                }
                if (shouldValidate(rule)) {
                    if (validatedItems == null) {
                        validatedItems = encodeBarcode(barcode, true);
                    }
                    barcodeAry = validatedItems;
                } else {
                    if (nonValidatedItems == null) {
                        nonValidatedItems = encodeBarcode(barcode, false);
                    }
                    barcodeAry = nonValidatedItems;
                }
                newBarcode = buildOutput(rule, barcodeAry);
                if (newBarcode != null) {
                    break;
                }
            }
        }
        return newBarcode;
    }

    /**
     * Returns the original object when it is null or no rule matched; otherwise a new result
     * carries the rewritten text along with the original symbology, decode time, bounds and
     * identifier values.
     */
    public HSMDecodeResult applyToResult(HSMDecodeResult result) {
        if (result != null) {
            String input = result.getBarcodeData();
            input = decodeWithRules(input);
            if (input != null) {
                long[] extras = new long[7];
                extras[0] = result.getSymbologyId();
                extras[1] = result.getSymbologyIdEx();
                extras[2] = result.getModifierId().intValue();
                extras[3] = result.getSymbologyIdEx();
                extras[4] = result.getCodeId();
                extras[5] = result.getAIMCodeLetter();
                extras[6] = result.getAIMModifier();
                // Bytes come from getBytes() in the platform default charset, while the length
                // passed is the character count of the text.
                result = new HSMDecodeResult(
                        input.getBytes(), input, input.length(),
                        result.getSymbology(),
                        result.getDecodeTime(),
                        result.getBarcodeBounds(),
                        extras);
            }
        }
        return result;
    }

    /**
     * Returns a new array of the same length; each entry is a copy with rewritten data when a rule
     * set matched, or the same input object otherwise, leaving the input array unmodified.
     */
    public DecodedBarcode[] applyToResults(DecodedBarcode[] inputs) {
        if (inputs == null) return null;

        DecodedBarcode[] outputs = new DecodedBarcode[inputs.length];
        for (int i = 0; i < inputs.length; i += 1) {
            String input = decodeWithRules(inputs[i].getData());
            if (input != null) {
                outputs[i] = inputs[i].withData(input);
            } else {
                outputs[i] = inputs[i];
            }
        }
        return outputs;
    }

    /**
     * Builds output for one rule set. A rule with ai "*" accepts every item; otherwise "ai" is a
     * single code or a "min-max" range, e.g. "310-316" accepts AIs 310 to 316 and "01" accepts
     * only 1. Each accepted item appends the rule's output template with __value__, __ai__ and
     * __title__ replaced, preceded by the rule's separator unless nothing has been written yet.
     */
    private String buildOutput(JSONArray rules, JSONArray scannedData) {
        StringBuilder resultBuilder = new StringBuilder();
        boolean hasParsedAiCorrectly = false;
        if (rules == null || scannedData == null) {
            hasParsedAiCorrectly = false;
        } else if (hasNoAiRules(rules)) {
            StringBuilder resultBuilderLegacy = new StringBuilder();
            // With no AI rules the whole item list is returned as key-sorted JSON, so an empty
            // list still yields "[]" rather than null.
            resultBuilderLegacy.append(sortJson(scannedData));
            return resultBuilderLegacy.toString();
        } else {
            /*
             * The barcode counts as parsed correctly until a required rule
             * matches no AI. In that case null is returned instead of
             * a partial barcode.
             */
            hasParsedAiCorrectly = true;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                boolean allAiMatched = "*".equals(rule.optString("ai"));
                boolean matchedAi = false;
                boolean optional = rule.optBoolean("optional", false);
                int aiMin = -1;
                int aiMax = -1;
                if (!allAiMatched) {
                    String aiString = rule.optString("ai");
                    String[] aiLabels = aiString.split("-");
                    try {
                        // If the range fails to parse, aiMin and aiMax stay -1, so only items
                        // without an "ai" (optInt's default -1) fall in range, and those never
                        // count as a match.
                        aiMin = Integer.parseInt(aiLabels[0]);
                        aiMax = Integer.parseInt(aiLabels[aiLabels.length - 1]);
                    } catch (Exception e) {
                        Log.e(TAG, "Trouble parsing aiMin/Max", e);
                    }
                }
                for (int x = 0; x < scannedData.length(); x++) {
                    JSONObject scannedItem = scannedData.optJSONObject(x);
                    int ai = scannedItem.optInt("ai", -1);
                    if (allAiMatched || (ai >= aiMin && ai <= aiMax)) {
                        // Items without an AI are still written but cannot satisfy a required
                        // rule; matchedAi reflects the last item this rule accepted.
                        matchedAi = ai >= 0;
                        if (resultBuilder.length() > 0 && rule.has("separator")) {
                            resultBuilder.append(rule.optString("separator"));
                        }
                        resultBuilder.append(rule.optString("output").
                                replaceAll("__value__", formatValueSafe(scannedItem, rule)).
                                replaceAll("__ai__", scannedItem.optString("ai", "")).
                                replaceAll("__title__", scannedItem.optString("title", "")));
                    }
                }
                // A single required rule with no matching item discards everything built so far,
                // so the set yields null rather than partial output.
                if (!matchedAi && !optional) {
                    resultBuilder = new StringBuilder();
                    hasParsedAiCorrectly = false;
                    break;
                }
            }
        }

        // Output that ends up empty, such as templates that all expand to "", also counts as no
        // match, so decodeWithRules moves on to the next set.
        if (resultBuilder.toString().equals("") || !hasParsedAiCorrectly) {
            return null;
        } else {
            return resultBuilder.toString();
        }
    }

    /**
     * With "decimal" set, a four-character AI starting with 3 takes its last digit as the number
     * of decimal places: AI 3103 with value 001250 becomes 001.250. A "multiplier" then scales the
     * number; when neither the multiplier nor the value contains a point, the product is truncated
     * to int, so 2 times 15 gives 30.
     */
    @SuppressLint("DefaultLocale")
    private String formatValue(JSONObject scannedItem, JSONObject rule) {
        String output = scannedItem.optString("value");
        boolean decimalMultiplier = rule.has("decimal") && rule.optBoolean("decimal");
        if (decimalMultiplier) { // 4-digit AIs starting with 3 give the number of decimal places in their last digit
            int place = 0;
            String ai = scannedItem.optString("ai");
            if (ai.length() == 4 && "3".equals(ai.substring(0, 1))) {
                String last = ai.substring(ai.length() - 1);
                place = Integer.parseInt(last);
            }
            if (place > 0) {
                output = output.substring(0, output.length() - place) + "." + output.substring(output.length() - place);
            }
        }
        if (rule.has("multiplier")) {
            String multiplierString = String.valueOf(rule.opt("multiplier"));
            double multiplier = Double.parseDouble(multiplierString);
            double value = multiplier * Double.parseDouble(output);
            String[] multiplierParts = multiplierString.split("\\.");
            String[] outputParts = output.split("\\.");
            if (multiplierParts.length == 1 && outputParts.length == 1) {
                output = String.valueOf((int) value);
            } else {
                //Determine how many decimal places to show for output
                int outputLength = 0;
                if (outputParts.length > 1) {
                    outputLength = outputParts[1].length();
                } else if (multiplierParts.length > 1) {
                    outputLength = multiplierParts[1].length();
                }
                // Otherwise the product is printed with nine places and cut back to the value's
                // own decimal places, or the multiplier's when the value has none: 1000 times
                // 001.250 prints as 1250.000000000, and removing 9 - 3 = 6 characters leaves
                // 1250.000.
                String doubleString = String.format("%.9f", value);
                output = doubleString.substring(0, doubleString.length() - (9 - outputLength));
            }
        }
        return output;
    }

    /**
     * Any exception from formatValue, such as a non-numeric value with a multiplier or more
     * decimal places than the value has digits, falls back to the raw "value" string.
     */
    private String formatValueSafe(JSONObject scannedItem, JSONObject rule) {
        String output;
        try {
            output = formatValue(scannedItem, rule);
        } catch (Exception e) {
            Log.e(TAG, "Trouble in gs1FormatValue", e);
            output = scannedItem.optString("value");
        }
        return output;
    }

    /**
     * On JSONException the unsorted JSON text is returned instead, so the legacy path still
     * produces output.
     */
    private String sortJson(JSONArray jsonArray) {
        JSONStringer writer = new JSONStringer();
        try {
            writeSortedArray(jsonArray, writer);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to sortJsonArray(). Falling back to regular toString().", e);
            return jsonArray.toString();
        }
        return writer.toString();
    }


}
