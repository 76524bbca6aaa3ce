/*
 * Runs page-defined JavaScript hooks in a hidden WebView to validate or rewrite scan records, and
 * provides static helpers that build those records and read results back. The constructor, run off
 * the main thread, posts WebView setup to the main looper, waits for the page to load, then probes
 * which of four hook functions the page defines. Later calls to runCustomValidation or
 * evaluateAndWait post a script to the UI thread and poll, in 100 ms steps for up to 15 s, a
 * volatile field that the JsBridge callbacks fill in. submittedData, validationResult and
 * evalResult are shared between the calling thread, the UI thread and the bridge, and each call
 * resets the one field it waits on.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomValidator {
    /**
     * Property keys a validation hook cannot change. mergeMetaProperties restores the original
     * values for these keys after validation.
     */
    private static final String[] metaKeys = {"capture_type","time_zone","scanned_at_utc","app_used","scan_engine","barcode_format",
            "code_replaced","mask_matched","gps_location"};

    private WebView webView;
    private JSONObject submittedData;
    /**
     * The volatile fields are written by WebView callbacks on other threads and polled by the
     * constructing or validating thread, so each poll sees the latest write.
     */
    private volatile JSONObject validationResult;
    private volatile boolean pageLoaded;
    private String html;
    /**
     * Records which hooks the page defines. These flags are set through setIsDefined during
     * construction and read by runCustomValidation.
     */
    private boolean hasCreateScan;
    private boolean hasUpdateScan;
    private boolean hasSessionSave;
    private boolean hasCrCustomValidate;
    private volatile String evalResult;
    /**
     * A handler on the main looper. Every WebView call is posted through it, because the WebView
     * is created and used on that thread.
     */
    private Handler mainHandler;

    CustomValidator(String html, AppSettings session) {
        this(html, session.userSession.context, session);
    }

    CustomValidator(String html, Context context, AppSettings session) {
            // Construction blocks while it waits, so it is rejected on the main thread, where the
            // posted setup could never run.
            if (Looper.myLooper() == Looper.getMainLooper())
                throw new RuntimeException("Not allowed to construct custom validator on UI thread!");
            mainHandler = new Handler(Looper.getMainLooper());
            // postAtFrontOfQueue places setup ahead of other pending main-thread work.
            mainHandler.postAtFrontOfQueue(() -> initOnUi(html, context, session));
            // Block until the web view has finished loading the page.
            while (!pageLoaded) {
            	// An interrupt only prints the stack trace, and the loop keeps waiting.
            	try {Thread.sleep(100);}
            	catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The probe script reports each hook's presence before its finally block sends the
            // fixed {"done":true} result. By the time runValidationScript returns, the four has*
            // flags are therefore set. Like any validation, it waits at most 15 s.
            runValidationScript(null, "javascript:( function () {\n" +
                                            "var result = '{\"done\":true}';\n" +
                                            "var error = null;\n" +
                                            "try {\n" +
                                            "    window.CRHOOK.setIsDefined('onSessionSave', (typeof onSessionSave !== 'undefined'));\n" +
                                            "    window.CRHOOK.setIsDefined('onCreateScan', (typeof onCreateScan !== 'undefined'));\n" +
                                            "    window.CRHOOK.setIsDefined('onUpdateScan', (typeof onUpdateScan !== 'undefined'));\n" +
                                            "    window.CRHOOK.setIsDefined('crCustomValidate', (typeof crCustomValidate !== 'undefined'));\n" +
                                            "}\n" +
                                            "catch(err) {\n" +
                                            "    console.log(err);\n" +
                                            "    error = err.name + \" - \" + err.message;\n" +
                                            "}\n" +
                                            "finally {\n" +
                                            "    window.CRHOOK.onValidateResult(result, error);\n" +
                                            "}\n" +
                                            "} ) ()");
    }

    /**
     * Splits the stored answer on the literal "|^|", so "red|^|blue" becomes value ["red","blue"],
     * and an answer without the separator becomes a one-element array. eid is "" when the question
     * has no external id.
     */
    private static Object answerToJson(Question q, String aval) throws JSONException {
        String[] arr = aval.split(Pattern.quote("|^|"));
        JSONObject a = new JSONObject();
        JSONArray arrVals = new JSONArray(Arrays.asList(arr));
        a.put("value", arrVals);
        a.put("qid", q.id);
        a.put("qtext", q.text);
        a.put("qtype", q.type);
        a.put("eid", q.externalId == null ? "" : q.externalId);
        return a;
    }

    /**
     * Answers appear in the order of the questions list, and only for questions that have a saved
     * value; answers whose ids are not in the list are dropped. Null answers and properties
     * strings are treated as empty.
     */
    private static JSONObject buildScanRecord(String scanValue, String scanStatus, String scanResponse, String answers, String properties, AppSettings session
            , boolean isCloudScan, LinkedList<Question> questions) throws JSONException {
        JSONObject scanRecord = new JSONObject();
        scanRecord.put("scanValue", scanValue);
        scanRecord.put("scanStatus", scanStatus);
        scanRecord.put("scanResponse", scanResponse);
        if (answers == null) {answers = "";}
        LinkedHashMap<String,String> aset = QaFormBuilder.parseAnswersWithPrefix(answers, true);
        JSONArray answersJson = new JSONArray();
        for (Question q : questions) {
            String aval = aset.get(q.id);
            if (aval != null) {
                answersJson.put(answerToJson(q, aval));
            }
        }
        scanRecord.put("answers", answersJson);
        if (properties == null) {properties = "";}
        LinkedHashMap<String,String> pset = QaFormBuilder.parseProperties(properties);
        JSONObject pJson =  new JSONObject(pset);
        scanRecord.put("properties", pJson);
        JSONObject contextJson = new JSONObject();
        // The context repeats the user, service and device ids under both camelCase and snake_case
        // keys.
        contextJson.put("username", session.getAppId());
        contextJson.put("userId", session.getUserId());
        contextJson.put("deviceId", session.getDeviceId());
    	contextJson.put("serviceId", session.id);
    	contextJson.put("serviceName", session.name);
        contextJson.put("isCloudScan", isCloudScan);
        contextJson.put("user_id", session.getUserId());
        contextJson.put("service_id", session.id);
        contextJson.put("device_id", session.getDeviceId());
        scanRecord.put("context", contextJson);
        return scanRecord;
    }
    
    static JSONObject createScanRecord(String scanValue, String scanStatus, String scanResponse, String answers, String properties, AppSettings session) {
    	// Plain scans always go through with isCloudScan false and the session's own question
    	// list.
    	return buildScanRecordFor(scanValue, scanStatus, scanResponse, answers, properties, session, false, session.questions);
    }
    
    /**
     * Works like buildScanRecordFor with the session's questions, but lets the caller set the
     * cloud flag. A JSON error is logged and yields null.
     */
    static JSONObject createCloudScanRecord(String scanValue, String scanStatus, String scanResponse, String answers, String properties, AppSettings session, boolean isCloudScan) {
    	try {
    		return buildScanRecord(scanValue, scanStatus, scanResponse, answers, properties, session, isCloudScan, session.questions);
    	}
    	catch (JSONException ex) {
    		Log.e("readr", "Trouble making scan record", ex);
    		return null;
    	}
    }

    static JSONObject buildScanRecordFor(String scanValue, String scanStatus, String scanResponse, String answers, String properties, AppSettings session, boolean isCloudScan, LinkedList<Question> questions) {
        try {
            return buildScanRecord(scanValue, scanStatus, scanResponse, answers, properties, session, isCloudScan, questions);
        } catch (JSONException ex) {
            Log.e("readr", "Trouble making scan record", ex);
            return null;
        }
    }
    
    /**
     * Rewrites the scan value only when the hook returned an answers array whose JSON text differs
     * from the submitted one. String.valueOf turns a missing submitted array into "null", so any
     * returned array then counts as changed. The mode check covers all three SubmitMode values, so
     * only a null mode skips the rewrite. Any failure keeps the original value.
     */
    public static String resolveScanValue(String scanValue, JSONObject scanRecord, JSONObject validatedRecord, SubmitMode type) {
        try {
        	JSONArray arr = validatedRecord.optJSONArray("answers");
        	if ((arr != null) && !arr.toString().equals(String.valueOf(scanRecord.optJSONArray("answers")))) {
        		if (type == SubmitMode.SESSION || type == SubmitMode.CREATE || type == SubmitMode.UPDATE)
        			scanValue = answersToString(arr);
        	}
        } catch (Exception ex) {
        	Log.e("readr", ex.getMessage(), ex);
        }
        return scanValue;
    }
    
    /**
     * Returns the original "properties" object when the hook returned none, and the hook's
     * properties with meta keys restored otherwise. If the original has no properties object, the
     * lookup throws and the method returns null.
     */
    public static JSONObject mergeProperties(JSONObject original, JSONObject validatedRecord) {
        JSONObject properties = null;
        try {
            properties = original.getJSONObject("properties");
        	JSONObject updatedProperties = null;
        	if (validatedRecord.has("properties")) {
        		updatedProperties = validatedRecord.getJSONObject("properties");
        	}
        	if (updatedProperties != null) {
        		properties = mergeMetaProperties(properties, updatedProperties);
        	}
        } catch (Exception ex) {
        	Log.e("readr", ex.getMessage(), ex);
        	return null;
        }
        return properties;
    }
    
    // Meta properties in the result always come from the original properties.
    private static JSONObject mergeMetaProperties(JSONObject immutableProperties, JSONObject mutablePropertiesJson) {
    	// The mutable object is changed in place and returned. Each meta key is first dropped,
    	// then copied back only if the original has it, so a hook can neither add, change nor
    	// remove these keys. On any error the original properties are returned instead.
    	if (mutablePropertiesJson != null) {
        	try {
        		String val;
        		for (String key : metaKeys) {
        			mutablePropertiesJson.remove(key);
        			val = immutableProperties.has(key) ? immutableProperties.getString(key) : null;
        			if (val != null)
        				mutablePropertiesJson.put(key, val);
        		}
        		return mutablePropertiesJson;
        	} catch (Exception ex) {
            	Log.e("readr", ex.getMessage(), ex);
            	return immutableProperties;
        	}
    	}
    	return immutableProperties;
    }
    
    /**
     * A result that fails to parse turns its parse message into the error when the script gave
     * none. With an error and no parsed result, a failure record is built with scanStatus "-1" and
     * a scanResponse of "Validation trouble[2]:", the error, and the submitted record's own
     * scanResponse. When both inputs are null, nothing is set and the waiting caller runs to its
     * timeout.
     */
    private void parseValidationResult(String validationResultJson, String error) {
        if (validationResultJson != null){
        	try {
        		validationResult = new JSONObject(validationResultJson);
        	}
        	catch (Exception e) {
                Log.e("readr", "Trouble processing custom validation result\n -> " + validationResultJson, e);
                if (error == null) { error = e.getLocalizedMessage(); }
        	}
        }
        if ((error != null) && (validationResult == null)) {
        	validationResult = new JSONObject();
        	try {
				validationResult.put("scanStatus", "-1");
	        	validationResult.put("scanResponse", "Validation trouble[2]:\n" + error + "\n\n" + getScanResponse(submittedData, ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

    static String getScanResponse(JSONObject validationResult, String defaultValue) {
        if (validationResult != null) {
            return validationResult.optString("scanResponse", defaultValue);
        }
        return defaultValue;
    }

    /**
     * Normalises the status to "0", "1" or "-1". For example, 5 is clamped to "1", 0 stays "0",
     * and a missing, negative or non-numeric status gives "-1".
     */
    static String getStatus(JSONObject validationResult) {
        if (validationResult != null) {
            int status = validationResult.optInt("scanStatus", -1);
            if (status > 1) {
                status = 1;
            }
            if ((status == 0) || (status == 1)) {
                return "" + status;
            }
        }
        return "-1";
    }

    /**
     * Each element becomes its toString form, so numbers and nested values are kept as text.
     */
    private static String[] toStringArray(JSONArray json)
    {
        String[] strings = new String[json.length()];
        for (int i = 0; i < json.length(); i++) {
            strings[i] = json.opt(i).toString();
        }
        return strings;
    }
    
    static String getTid(JSONObject validationResult, String defaultValue) {
        if (validationResult != null) {
            return validationResult.optString("scanValue", defaultValue);
        }
        return defaultValue;
    }

    static String getErrorMessage(JSONObject validationResult) {
        if (validationResult != null) {
            return validationResult.optString("errorMessage", null);
        }
        return null;
    }

    /**
     * Returns the script's result string, or null if the script threw, returned null, or gave
     * nothing within 15 s. Interrupted sleeps do not count toward the wait.
     */
    String evaluateAndWait(final String expression) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new RuntimeException("Not allowed to evaluateJavascriptAndWait on UI thread!");

        // Reset before posting, so a previous evaluation's value cannot end this wait.
        evalResult = null;
        mainHandler.postAtFrontOfQueue(() -> evaluateOnUi(expression));
        long waitMs = 0;
        long maxWaitMs = 15000;
        while ((evalResult == null) && (waitMs < maxWaitMs)) {
            try {Thread.sleep(100);waitMs += 100;}
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return evalResult;
    }

    /**
     * Worked example: [{"qid":"5","value":["a","b"]},{"qid":"7","value":["x"]}] gives
     * "answers[5]=^=a|^|b&^&answers[7]=^=x". Entries that are not objects are skipped, and an
     * array with no objects gives "".
     */
    public static String answersToString(JSONArray answers) {
        StringBuilder valueString = null;
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.optJSONObject(i);
            if (a != null) {
                JSONArray jsonVal = a.optJSONArray("value");
                String mval = TextUtils.join("|^|", toStringArray(jsonVal));
                String nv = "answers[" + a.optString("qid") + "]=^=" + mval;
                if (valueString == null) {
                    valueString = new StringBuilder(nv);
                } else {
                    valueString.append("&^&");
                    valueString.append(nv);
                }
            }
        }
        return valueString == null ? "" : valueString.toString();
    }

    /**
     * expression is pasted in verbatim as the right side of an assignment, so it must be a single
     * JavaScript expression. A thrown error is passed back as the second argument, with a null
     * result.
     */
    private static String buildEvalScript(String expression) {
        return  "javascript:( function () {\n" +
                "var result = null;\n" +
                "var error = null;\n" +
                "try {\n" +
                "    result = " + expression + "\n" +
                "}\n" +
                "catch(err) {\n" +
                "    console.log(err);\n" +
                "    error = err.name + \" - \" + err.message;\n" +
                "}\n" +
                "finally {\n" +
                "    window.CRHOOK.onEvalScriptResult(result, error);\n" +
                "}\n" +
                "} ) ()";
    }

    /**
     * Traced for {"a":"1","b":"2"}: bracketed mode gives "[a]=1,[b]=2" and unbracketed mode gives
     * "a=^=1&^&b=^=2". The separator after each pair is trimmed at the end by its own length. With
     * no keys there is nothing to trim, so the substring throws and the method returns null, as it
     * does for a null object.
     */
    public static String encodePairs(JSONObject values, boolean bracketQuestionId) {
        StringBuilder valueString;
        if (values == null)
            return null;
        try {
            valueString = new StringBuilder("");
            Iterator<String> names = values.keys();
            String splitter = "&^&";
            while (names.hasNext()) {
                String n = names.next();
                String v = values.getString(n);
                if (bracketQuestionId) {
                    valueString.append("[");
                    valueString.append(n);
                    valueString.append("]=");
                    valueString.append(v);
                    if (splitter.equals("&^&"))
                        splitter = ",";
                } else {
                    valueString.append(n);
                    valueString.append("=^=");
                    valueString.append(v);
                    splitter = "&^&";
                }
                valueString.append(splitter);
            }
            return valueString.substring(0, valueString.length() - splitter.length());
        } catch (Exception e) {
            Log.e("readr", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The hook receives the submitted record, fetched from the bridge as JSON text and parsed
     * back, and whatever it returns is reported through onValidateResult.
     */
    private static String buildValidateScript(String validateMethodName) {
        return  "javascript:( function () {\n" +
                "var result = null;\n" +
                "var error = null;\n" +
                "try {\n" +
                "    result = " + validateMethodName + "(JSON.parse(window.CRHOOK.getSubmittedDataJson()));\n" +
                "}\n" +
                "catch(err) {\n" +
                "    console.log(err);\n" +
                "    error = err.name + \" - \" + err.message;\n" +
                "}\n" +
                "finally {\n" +
                "    window.CRHOOK.onValidateResult(result, error);\n" +
                "}\n" +
                "} ) ()";
    }

    /**
     * File URLs may not reach other files or other origins, and caching is off. The bridge is
     * registered as window.CRHOOK before the page loads, so both page scripts and injected scripts
     * can call it.
     */
    private void initWebView(String html, Context context, AppSettings session) {
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "CRHOOK");
        webView.setWebChromeClient(new ValidatorChromeClient());
        loadHtml(html, session);
    }

    private void loadUrlOnUi(String url) {
        webView.loadUrl(url);
    }

    private void evaluateOnUi(String expression) {
        webView.loadUrl(buildEvalScript(expression));
    }

    private void initOnUi(String html, Context context, AppSettings session) {
        initWebView(html, context, session);
    }

    /**
     * Variables are expanded first. If the page contains a <curl>…</curl> section, that URL is
     * loaded instead of the markup; otherwise the markup itself is loaded against the local www
     * base URL.
     */
    private void loadHtml(String html, AppSettings session) {
        this.html = CustomWebView.expandVariables(session, html);
        String curlUrl = CustomWebView.extractBetween(this.html, "<curl>", "</curl>", false);
        if (curlUrl != null) {
            webView.loadUrl(curlUrl);
        } else {
            webView.loadDataWithBaseURL(CustomWebView.getBaseDirUrlForWww(), this.html, "text/html", "utf-8", null);
        }
    }

    /**
     * Stores the record for getSubmittedDataJson and clears the old result before posting, so only
     * this script's onValidateResult can end the wait. Returns null after 15 s without a result.
     */
    private JSONObject runValidationScript(JSONObject submittedData, String validationScript) {
        this.submittedData = submittedData;
        this.validationResult = null;
        mainHandler.postAtFrontOfQueue(() -> loadUrlOnUi(validationScript));
        long waitMs = 0;
        long maxWaitMs = 15000;
        while ((validationResult == null) && (waitMs < maxWaitMs)) {
            try {Thread.sleep(100);waitMs += 100;}
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return validationResult;
    }

    /**
     * Picks one hook per mode. SESSION uses onSessionSave and UPDATE uses onUpdateScan when the
     * page defines them; CREATE prefers onCreateScan and falls back to crCustomValidate. With no
     * matching hook it returns null without touching the WebView.
     */
    JSONObject runCustomValidation(JSONObject submittedData, SubmitMode type) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new RuntimeException("Not allowed to custom validate on UI thread!");

        String validateMethodName = null;
        if ((type == SubmitMode.SESSION) && hasSessionSave)
            validateMethodName = "onSessionSave";
        else if ((type == SubmitMode.UPDATE) && hasUpdateScan)
            validateMethodName = "onUpdateScan";
        else if (type == SubmitMode.CREATE){
            if (hasCreateScan)
                validateMethodName = "onCreateScan";
            else if (hasCrCustomValidate)
                validateMethodName = "crCustomValidate";
        }
        if (validateMethodName == null)
            return null;
        return runValidationScript(submittedData, buildValidateScript(validateMethodName));
    }

    private class ValidatorChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // Marks the page loaded the first time progress reaches 100; later progress events do
            // not reset it.
            if (!pageLoaded) {
                if (progress == 100) {
                    pageLoaded = true;
                }
            }
        }
    }
    
    private class JsBridge extends WebDbBridge {
        @JavascriptInterface
        public String getSubmittedDataJson() {
            // Returns whatever record runValidationScript last stored.
            return submittedData.toString();
        }

        @JavascriptInterface
        public void onValidateResult(String validationResult, String error) {
            // Runs on the WebView's bridge thread, not on the caller's thread; the caller sees the
            // parsed result through the volatile field.
            parseValidationResult(validationResult, error);
        }

        @JavascriptInterface
        public void setIsDefined(String methodName, boolean isDefined) {
            // Unknown method names are ignored.
            if ("onSessionSave".equals(methodName))
                hasSessionSave = isDefined;
            else if ("onCreateScan".equals(methodName))
                hasCreateScan = isDefined;
            else if ("onUpdateScan".equals(methodName))
                hasUpdateScan = isDefined;
            else if ("crCustomValidate".equals(methodName))
                hasCrCustomValidate = isDefined;
        }

        @JavascriptInterface
        public void onEvalScriptResult(String evalResult, String error) {
            // A null value here, from a failed or empty evaluation, keeps evaluateAndWait polling
            // until its timeout.
            CustomValidator.this.evalResult = evalResult;
            if (error != null) {
                Log.e("readr", "onEvalScriptResult Error\n -> " + error);
            }
        }
    }
    
    enum SubmitMode {
    	SESSION,
		CREATE,
		UPDATE,
	}
}
