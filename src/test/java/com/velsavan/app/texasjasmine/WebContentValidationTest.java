/*
 * Robolectric tests of a service's custom validation page, which the app loads into a web view
 * that carries a CRHOOK interface object from CustomValidator. The WebPages shadow records web
 * views that received an interface. The helpers must run in order: validationPage finds the page,
 * answerProbe answers the app's check of which functions the page defines, and submitted reads the
 * record the app passes to the chosen function. Each test ends by sending the page's result
 * through onValidateResult and checking what reached the server.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.velsavan.app.texasjasmine.host.WebPages;
import com.velsavan.appserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * CustomValidator: the service's validation page runs in a hidden web view and its verdict reaches the scan.
 * Robolectric runs no JavaScript, so each test plays the page's script (written out beside it) through the
 * interface that the app installs, and reports the page loaded as the web view would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.class)
public class WebContentValidationTest {
    /** The page: onCreateScan returns the value in capitals. */
    private static final String UPPER_CASE = "<html><script>function onCreateScan(r) {"
            + " return JSON.stringify({scanValue: r.scanValue.toUpperCase()}); }</script></html>";

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        // Cleared before each test so that web views recorded by an earlier test are never picked
        // up.
        WebPages.withInterface.clear();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The validation page that the app loaded, once the host has reported it loaded. */
    private static WebView validationPage(String script) throws Exception {
        // A one-element array lets the lambda hand back the web view it found.
        WebView[] page = new WebView[1];
        AppFlow.waitFor(() -> {
            for (WebView w : WebPages.withInterface) {
                // Only a web view whose CRHOOK object is a nested class of CustomValidator and
                // that has loaded markup counts, so other web views with an interface are skipped.
                if (shadowOf(w).getJavascriptInterface("CRHOOK") != null
                        && shadowOf(w).getJavascriptInterface("CRHOOK").getClass().getEnclosingClass() == CustomValidator.class
                        && shadowOf(w).getLastLoadDataWithBaseURL() != null) {
                    page[0] = w;
                    return true;
                }
            }
            return false;
        });
        assertEquals(script, shadowOf(page[0]).getLastLoadDataWithBaseURL().data);
        // Reports progress 100 through the chrome client, as the web view does when a page has
        // finished loading; the tests then wait for the app's probe script.
        shadowOf(page[0]).getWebChromeClient().onProgressChanged(page[0], 100);
        return page[0];
    }

    /** Waits until the app runs a script on the page that calls the given function. */
    private static void awaitScript(WebView page, String call) throws InterruptedException {
        // The app runs script by loading a javascript: URL, so the last loaded URL shows which
        // call it made.
        AppFlow.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null && shadowOf(page).getLastLoadedUrl().startsWith("javascript:")
                && shadowOf(page).getLastLoadedUrl().contains(call));
    }

    /** The app's probe: the page tells which of its functions it defines. */
    private static void answerProbe(WebView page, String defined) throws Exception {
        awaitScript(page, "setIsDefined");
        // Reports each of the four hook names, true only for the one the page defines. The
        // onValidateResult call with done set to true then ends the probe.
        for (String name : new String[] {"onSessionSave", "onCreateScan", "onUpdateScan", "crCustomValidate"}) {
            WebPages.call(page, "CRHOOK", "setIsDefined", name, name.equals(defined));
        }
        WebPages.call(page, "CRHOOK", "onValidateResult", "{\"done\":true}", null);
    }

    /** The record the app hands to the page's function (window.CRHOOK.getSubmittedDataJson()). */
    private static JSONObject submitted(WebView page, String function) throws Exception {
        // The awaited script parses the record from getSubmittedDataJson and passes it to the
        // function, so the test calls the same getter to read what the page receives.
        awaitScript(page, function + "(JSON.parse(window.CRHOOK.getSubmittedDataJson()))");
        return new JSONObject((String) WebPages.call(page, "CRHOOK", "getSubmittedDataJson"));
    }

    @Test
    public void thePagesVerdictChangesTheScanThatIsSent() throws Exception {
        server.define("service.2.tag.custom_validation_script=" + UPPER_CASE);
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        ScanFlow.typeOnManualTab(main, "abc-7");

        WebView page = validationPage(UPPER_CASE);
        answerProbe(page, "onCreateScan");
        JSONObject record = submitted(page, "onCreateScan");
        assertEquals("abc-7", record.getString("scanValue"));
        assertEquals("demo@example.com", record.getJSONObject("context").getString("username"));
        assertEquals("2", record.getJSONObject("context").getString("serviceId"));
        // The test sends back what the page's script would return: the value in capitals. That
        // value then replaces the typed one in the scan that is sent, so abc-7 becomes ABC-7.
        WebPages.call(page, "CRHOOK", "onValidateResult",
                new JSONObject().put("scanValue", record.getString("scanValue").toUpperCase()).toString(), null);

        ScanFlow.result("ABC-7");
        assertEquals(1, server.scans().size());
        assertEquals("ABC-7", server.scans().get(0).tid);
    }

    @Test
    public void anErrorMessageFromThePageKeepsTheAnswersOpenAndSendsNothing() throws Exception {
        // The page returns an error message when the first answer is Gate 9, and null otherwise.
        String gate = "<html><script>function crCustomValidate(r) { return r.answers[0].value[0] == 'Gate 9'"
                + " ? JSON.stringify({errorMessage: 'Gate 9 is closed'}) : null; }</script></html>";
        // Question 22 is asked before submit, so the answers dialog opens after the scan is typed
        // and validation runs when it is submitted.
        server.define("service.2.tag.custom_validation_script=" + gate + "\n"
                + "service.2.xml=<question id=\"22\" type=\"manual\" condition=\"pre_submit\"><text>Gate</text></question>");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        ScanFlow.typeOnManualTab(main, "X1");
        Dialog[] questions = new Dialog[1];
        AppFlow.waitFor(() -> (questions[0] = shownWith(R.id.submitQues)) != null);
        // The answer field is the first EditText found inside the questions view.
        EditText answer = (EditText) firstOf(questions[0].findViewById(R.id.questionsView), EditText.class);
        answer.setText("Gate 9");
        questions[0].findViewById(R.id.submitQues).performClick();

        WebView page = validationPage(gate);
        answerProbe(page, "crCustomValidate");
        JSONObject record = submitted(page, "crCustomValidate");
        assertEquals("22", record.getJSONArray("answers").getJSONObject(0).getString("qid"));
        assertEquals("Gate 9", record.getJSONArray("answers").getJSONObject(0).getJSONArray("value").getString(0));
        // An errorMessage result must show as an alert, keep the answers dialog open and send no
        // scan.
        WebPages.call(page, "CRHOOK", "onValidateResult", "{\"errorMessage\":\"Gate 9 is closed\"}", null);

        AppFlow.alertShowing("Gate 9 is closed");
        assertTrue(questions[0].isShowing());
        assertEquals(0, server.scans().size());
    }

    private static Dialog shownWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs count, and the first one that holds the view is returned.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static View firstOf(View view, Class<?> type) {
        // Depth-first search, which returns the view itself when it already has the type.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
