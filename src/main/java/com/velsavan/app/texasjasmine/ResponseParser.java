/*
 * Reads XML responses whose fields are children of a message element inside an xml root, using a
 * new XmlPullParser for each call. Each parse starts from failure defaults (status "-1" and a
 * standard error text) and overwrites them only with what it finds. In parseValues, parseStatus
 * and parseScanResult, malformed input is logged and the defaults are returned. parseToValues and
 * parseScanResult then hand the status and text to handleInvalidToken, which may refresh the
 * session or restart the app. parseResults first uses parseStatus to decide whether to walk the
 * document a second time and fill a SearchTask.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.util.Log;

import java.io.StringReader;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Simple helper class to read XML responses.
 */
public class ResponseParser {
    static String errorMessage = "Failed to read response.";
    /**
     * Template for parseToValues results, so status "-1" and the error text are present in every
     * result whether or not the response supplies them.
     */
    private static final ContentValues defaultValues;
    private static final ContentValues failureValues;

    static {
        // Built once; parseValues copies the template into a new ContentValues, so no parse ever
        // modifies this shared instance.
        defaultValues = new ContentValues();
        defaultValues.put("status", "-1");
        defaultValues.put("text", errorMessage);
        failureValues = new ContentValues();
        failureValues.putAll(defaultValues);
        failureValues.put("scanid", "-1");
    }

    /**
     * Stores each attribute of the current start tag under name_attribute_dDepth; for <text
     * lang="en"> at depth 3 the key is text_lang_d3 with value en. It must run before nextText,
     * which moves the parser past the start tag and its attributes.
     */
    private static void copyAttributes(ContentValues values, XmlPullParser parser) {
        int count = parser.getAttributeCount();
        String name = parser.getName();
        int depth = parser.getDepth();
        for( int i = 0; i < count; i++ ) {
            values.put(name + "_" + parser.getAttributeName(i) + "_d" + depth, parser.getAttributeValue(i));
        }
    }

    // If the response indicates a bad token, refresh the session with a login task, or restart
    // the app when there is no current activity.
    private static void handleInvalidToken(final String status, final String text) {
        // Nothing happens for status "1", a missing text, or a text without the invalid-token
        // marker; only a non-success response carrying that marker triggers recovery.
        if( "1".equals(status) || text == null || ! text.contains("[cr_error_2003]") ){
            return;
        }

        // With no activity available to host a progress dialog, the app is restarted instead of
        // logging in again.
        final Activity currentActivity = TorvoVia.session.activity;
        if( currentActivity == null ) {
            TorvoViaApp.restartApp();
        }
        else {
            // The anonymous LoginTask wraps the login with an indeterminate, non-cancelable
            // progress dialog. Dialog calls are posted through runOnUiThread because run executes
            // on the worker thread started below.
            LoginTask loginTask = new LoginTask(currentActivity) {
                ProgressDialog progressDialog = null;

                private void showProgress(final Activity activity) {
                    // The dialog is shown only for a visible activity; otherwise progressDialog
                    // stays null, and hideProgress checks for that.
                    if( StringUtils.isActivityVisible(activity) ) {
                        progressDialog = ProgressDialog.show(
                                activity, activity.getText(R.string.global_please_wait),
                                activity.getString(R.string.global_updating_session),
                                true, false, null
                        );
                    }
                }

                private void hideProgress() {
                    if( progressDialog != null && progressDialog.isShowing() ) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onLoginFinished(boolean success, String result) {
                    super.onLoginFinished(success, result);
                    // Dismissal is posted to the UI thread after the base class has handled the
                    // result, and the recovery is then recorded as a tracked event.
                    currentActivity.runOnUiThread(() -> hideProgress());
                    TorvoVia.trackEvent("Known Issue - Invalid Token", null);
                }

                @Override
                public void run() {
                    // The show request is queued before the login work in super.run, so the dialog
                    // can appear while the session updates.
                    currentActivity.runOnUiThread(() -> showProgress(currentActivity));
                    super.run();
                }
            };
            // The login runs on its own thread, so handleInvalidToken returns at once and the
            // caller gets its parsed values without waiting.
            new Thread(loginTask).start();
        }
    }

    /**
     * Only the exact string "1" counts as success. parseStatus trims the status first, so " 1 " in
     * the XML still passes.
     */
    public static boolean isSuccess(String[] statusAndText) {
        // Return true if the status is "1"
        return "1".equals(statusAndText[0]);
    }

    /**
     * The result always holds status and text from the defaults, plus every child of message with
     * its attributes. A repeated child tag overwrites the earlier value.
     */
    public static ContentValues parseToValues(String responseXml) {
        ContentValues values = parseValues(responseXml, defaultValues, false);
        return values;
    }

    private static ContentValues parseValues(String responseXml, ContentValues defaultsValue, boolean retainDefaultsKeys) {
        // Copying the defaults leaves the static template unchanged and makes any missing field
        // read as its failure value.
        ContentValues values = new ContentValues(defaultsValue);

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(responseXml));

            int eventType = parser.getEventType();
            // tagsSeen[d] holds the open tag name at depth d, with the root at depth 1. A field at
            // depth 3 qualifies only when tagsSeen[1] is xml and tagsSeen[2] is message.
            String[] tagsSeen = new String[20];

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Reaching depth 20 ends the whole walk and keeps what was gathered; it also keeps
                // indexes within tagsSeen's 20 slots.
                if (parser.getDepth() >= 20) {
                    break;
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tagsSeen[parser.getDepth()] = parser.getName();
                        if (parser.getDepth() - 2 >= 0 &&
                                "xml".equals(tagsSeen[parser.getDepth() - 2]) &&
                                "message".equals(tagsSeen[parser.getDepth() - 1])) {
                            // When defaults keys are retained, only tags named like a default key
                            // are stored. parseToValues passes false, so every field is taken.
                            if (retainDefaultsKeys) {
                                // Only fill in the keys provided in default Values which were found
                                for (Map.Entry<String, Object> value : defaultsValue.valueSet()) {
                                    if (value.getKey().equals(parser.getName())) {
                                        copyAttributes(values, parser);
                                        values.put(parser.getName(), parser.nextText());
                                    }
                                }
                            } else {
                                // Fill in all keys found in the response
                                copyAttributes(values, parser);
                                values.put(parser.getName(), parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Clearing on close keeps tagsSeen describing only the path of currently
                        // open elements.
                        tagsSeen[parser.getDepth()] = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // If the scan result XML was bad, leave "Failed to read response." intact and
            // report this as an exception in the logs
            Log.e("readr", "Error: Failed to process scan response.", e);
        }

        // Store the status trimmed
        String status = ("" + values.getAsString("status")).trim();
        // Status is stored trimmed, so comparisons against "1" tolerate surrounding whitespace.
        values.put("status", status);

        // Runs after the catch, so a failed parse is still checked against the invalid-token
        // marker.
        handleInvalidToken(status, values.getAsString("text"));

        return values;
    }

    public static String[] getStatusAndText(String xmlText) {
        // Reads both status and text: parsing continues past status and returns as soon as text is
        // found.
        return parseStatus(xmlText, null);
    }

    private static String[] parseStatus(String xmlText, String quitAtTag) {
        // Returned when the XML is bad or lacks the fields: status "-1" and the standard error
        // text.
        String[] statusAndText = {"-1", errorMessage};

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xmlText));

            int eventType = parser.getEventType();
            String[] tagsSeen = new String[6];

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.END_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        tagsSeen[parser.getDepth()] = parser.getName();

                        if (parser.getDepth() - 2 >= 0 &&
                                "xml".equals(tagsSeen[parser.getDepth() - 2]) &&
                                "message".equals(tagsSeen[parser.getDepth() - 1])) {
                            if ("status".equals(parser.getName())) {
                                String foundStatus = parser.nextText();
                                if(foundStatus != null) {
                                    foundStatus = foundStatus.trim();
                                }
                                statusAndText[0] = foundStatus;
                                // With quitAtTag "status" the walk ends right after status and the
                                // text keeps its default; parseResults uses this as a quick
                                // success check.
                                if ("status".equals(quitAtTag)) {
                                    return statusAndText;
                                }
                            } else if ("text".equals(parser.getName())) {
                                // Parsing stops once the text was read
                                statusAndText[1] = parser.nextText();
                                // Text ends the walk whatever the order. For
                                // <message><text>x</text><status>1</status>, the status is never
                                // read and stays "-1".
                                return statusAndText;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagsSeen[parser.getDepth()] = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // If the search result XML was bad, leave the default status info set above and
            // report this as an exception in the logs
            Log.e("readr", "Error: Failed to process scan response.", e);
        }

        return statusAndText;
    }

    public static ScanEngine2.ScanResultInfo parseScanResult(String responseText, boolean responseTextIsResult) {
        // Starts as a failure, with status and scanId "-1". The text is the raw response itself
        // when responseTextIsResult is set, and the standard error text otherwise.
        ScanEngine2.ScanResultInfo resultInfo = new ScanEngine2.ScanResultInfo("-1",
                (responseTextIsResult) ? responseText : errorMessage, "-1");

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(responseText));

            int eventType = parser.getEventType();
            String[] tagsSeen = new String[5];

            // Any event at depth 5 or more ends the walk, which keeps indexes within tagsSeen's
            // five slots. Fields therefore sit at depth 3 and their children at depth 4.
            while (parser.getDepth() < 5 && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagsSeen[parser.getDepth()] = parser.getName();

                        if (parser.getDepth() - 2 >= 0 && "xml".equals(tagsSeen[parser.getDepth() - 2]) &&
                                "message".equals(tagsSeen[parser.getDepth() - 1])) {
                            if ("status".equals(parser.getName())) {
                                // Status and scanId are trimmed; text is kept exactly as sent.
                                resultInfo.status = ("" + parser.nextText()).trim();
                            } else if ("text".equals(parser.getName())) {
                                resultInfo.text = parser.nextText();
                            } else if ("scanid".equals(parser.getName())) {
                                resultInfo.scanId = ("" + parser.nextText()).trim();
                            } else if ("question".equals(parser.getName())) {
                                // Each question element becomes a Question built from the parser
                                // at its start tag and is appended to the result.
                                resultInfo.addQuestion(new Question(parser,"question"));
                            } else if ("scan_display_config".equals(parser.getName())) {
                                String scanConfigSection = parser.nextText();
                                // Invalid JSON is logged and leaves displayConfig as it was, so
                                // the rest of the response still parses.
                                try {
                                    resultInfo.displayConfig = new JSONObject(scanConfigSection);
                                } catch (Exception e) {
                                    Log.e("readr", "Bad scanDisplayConfig in scan response.", e);
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagsSeen[parser.getDepth()] = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // If the scan result XML was bad, leave "Failed to read response." intact and
            // report this as an exception in the logs
            Log.e("readr", "Error: Failed to process scan response.", e);
        }

        // Checked after parsing, including when the catch above left the defaults in place.
        handleInvalidToken(resultInfo.status, resultInfo.text);

        return resultInfo;
    }

    /**
     * Parses a search result to return the status and status message.
     * If the status is successful, the results of the search are filled in to the SearchTask object sent in.
     * Once this method is complete the details of the search results can be extracted from the SearchTask object.
     *
     * @param xmlText The XML search result.
     * @param searchTask The SearchTask object which receives the search results.
     * @param answersPrefix Passed on when converting the answers of each result.
     * @return The status of the search result request.
     */
    public static String[] parseResults(String xmlText, SearchTask searchTask, String answersPrefix) {
        // The first pass reads only the status and stops. The document is walked again below only
        // on success.
        String[] statusAndText = parseStatus(xmlText, "status");

        // Only parse the rest if the status was 1 (success)
        if( isSuccess(statusAndText) ) {
            // The second pass starts over from the beginning with a new parser, because the first
            // pass stopped partway.
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new StringReader(xmlText));

                int eventType = parser.getEventType();
                String[] tagsSeen = new String[10];

                // These accumulators are shared across elements. Start tags for item and scan set
                // some, and child code, response and answers tags set others. The matching close
                // tag turns them into one result and resets them.
                String scanid = null;
                String t = null;
                String s = null;
                String as = null;
                String an = null;
                String at = null;
                String answers = null;
                String utc = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                        case XmlPullParser.END_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            // A start tag at depth 10 or more ends parsing and returns the success
                            // status, keeping the results added so far; this also keeps indexes
                            // within tagsSeen.
                            if (parser.getDepth() >= 10) {
                                return statusAndText;
                            }
                            tagsSeen[parser.getDepth()] = parser.getName();
                            tagsSeen[parser.getDepth()] = parser.getName();

                            // Only a results element directly under the root supplies the summary
                            // attributes. getAttributeValue gives null for any attribute that is
                            // absent.
                            if ("results".equals(parser.getName()) && "xml".equals(tagsSeen[parser.getDepth() - 1])) {
                                searchTask.baseId = parser.getAttributeValue(parser.getNamespace(), "total");
                                searchTask.query = parser.getAttributeValue(parser.getNamespace(), "query");
                                searchTask.targetId = parser.getAttributeValue(parser.getNamespace(), "totalValid");
                                searchTask.rawText = parser.getAttributeValue(parser.getNamespace(), "totalInvalid");
                                searchTask.dataSet = parser.getAttributeValue(parser.getNamespace(), "totalError");
                                try {
                                    // A missing or non-numeric page attribute throws, and the
                                    // exception is ignored, so searchTask.page keeps its previous
                                    // value.
                                    searchTask.page = Integer.parseInt(parser.getAttributeValue(parser.getNamespace(), "page"));
                                } catch (Exception e) {
                                }
                                searchTask.sourceUrl = parser.getAttributeValue(parser.getNamespace(), "showFrom");
                                searchTask.compareId = parser.getAttributeValue(parser.getNamespace(), "showTo");
                            } else if (parser.getEventType() == XmlPullParser.START_TAG &&
                                    "item".equals(parser.getName())) {
                                // A search result item that carries its validity
                                as = parser.getAttributeValue(parser.getNamespace(), "validity");
                            } else if (parser.getEventType() == XmlPullParser.START_TAG &&
                                    "scan".equals(parser.getName())) {
                                as = parser.getAttributeValue(parser.getNamespace(), "status");
                                an = parser.getAttributeValue(parser.getNamespace(), "user");
                                at = parser.getAttributeValue(parser.getNamespace(), "time");
                                scanid = parser.getAttributeValue(parser.getNamespace(), "id");
                                utc = parser.getAttributeValue(parser.getNamespace(), "utc");
                            } else if (parser.getEventType() == XmlPullParser.START_TAG &&
                                    "code".equals(parser.getName())) {
                                t = parser.nextText();
                            } else if (parser.getEventType() == XmlPullParser.START_TAG &&
                                    "response".equals(parser.getName())) {
                                String rawResult = parser.nextText();
                                // Blank response text becomes an empty string; any other text is
                                // trimmed.
                                s = (StringUtils.isNotBlank(rawResult)) ? rawResult.trim() : "";
                            } else if (parser.getEventType() == XmlPullParser.START_TAG &&
                                    "answers".equals(parser.getName())) {
                                // If answers are returned, add them to the result
                                answers = QaFormBuilder.convertAnswers(parser.nextText(), answersPrefix);
                            } else if ("t".equals(parser.getName()) && "xml".equals(tagsSeen[parser.getDepth() - 1])) {
                                // A t element directly under the root carries a complete result in
                                // its attributes and is added at once, with "n/a" as the fourth
                                // value.
                                t = parser.getAttributeValue(parser.getNamespace(), "id");
                                s = parser.getAttributeValue(parser.getNamespace(), "msg");
                                as = parser.getAttributeValue(parser.getNamespace(), "v");

                                // Add the item data to the list of returned results
                                SearchTask.SearchResult searchedItem = new SearchTask.SearchResult(
                                        t, s, as, "n/a");
                                searchTask.results.add(searchedItem);
                            } else if ("s".equals(parser.getName()) && "xml".equals(tagsSeen[parser.getDepth() - 1])) {
                                // An s element directly under the root likewise carries a full
                                // scan in its attributes. Its answers are converted with
                                // answersPrefix before the result is added.
                                t = parser.getAttributeValue(parser.getNamespace(), "id");
                                s = parser.getAttributeValue(parser.getNamespace(), "msg");
                                as = parser.getAttributeValue(parser.getNamespace(), "s");
                                an = parser.getAttributeValue(parser.getNamespace(), "user");
                                at = parser.getAttributeValue(parser.getNamespace(), "time");
                                answers = parser.getAttributeValue(parser.getNamespace(), "answers");
                                answers = QaFormBuilder.convertAnswers(answers, answersPrefix);

                                // Add the scan data to the list of returned results
                                SearchResultItem.DetailedSearchResult searchedItem =
                                        new SearchResultItem.DetailedSearchResult(
                                            t, s, as, answers, an, at, "");
                                searchTask.results.add(searchedItem);
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // Closing a scan emits a detailed result from everything gathered
                            // since its start tag, including the id and utc from the scan
                            // attributes, then clears the accumulators.
                            if (eventType == XmlPullParser.END_TAG && "scan".equals(parser.getName())) {
                                // Add the scan on tag close
                                SearchResultItem.DetailedSearchResult searchedItem =
                                        new SearchResultItem.DetailedSearchResult(
                                            scanid, t, s, as, answers, an, at, utc, "");
                                searchTask.results.add(searchedItem);

                                t = null;
                                s = null;
                                at = null;
                                an = null;
                                as = null;
                                scanid = null;
                                answers = null;
                                utc = null;
                            } else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                                // Add the search result on tag close
                                SearchTask.SearchResult searchedItem = new SearchTask.SearchResult(
                                        t, s, as, "n/a");
                                // Closing an item emits a search result from its validity and the
                                // code and response text gathered inside it.
                                searchTask.results.add(searchedItem);

                                t = null;
                                s = null;
                                as = null;
                                answers = null;
                                at = null;
                                an = null;
                            }
                            tagsSeen[parser.getDepth()] = null;
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
            }
        } else {
            // On failure the status is parsed again without stopping at status, so the response's
            // own message text is returned.
            return parseStatus(xmlText, null);
        }

        // On success the second element still holds the default error text, because the first pass
        // stopped at status. An exception in the second pass is swallowed, and the same array is
        // returned with whatever results were already added.
        return statusAndText;
    }
}
