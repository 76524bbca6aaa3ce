/*
 * Hosts a web page as an answer source and passes values between the page's script and the app in
 * both directions. Calls into the page are javascript: URLs built by runScript, which keeps the
 * latest one until onPageFinished2 while the page is still loading. The page answers through the
 * CRHOOK interface object, or by navigating to custom URLs that handleUrl intercepts. Those URLs
 * either set the answer or request a camera scan, whose result comes back through sendActionResult
 * with the stored action id.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class CRWebCollectView extends CustomWebView implements AnswerSource {
    
    int viewId;
    private String answer;
    /**
     * Written on the JavaScript bridge thread and polled by checkAnswerValid on another thread,
     * hence volatile; null means no reply yet.
     */
    private volatile String answerValid;
    /**
     * Holds a single deferred script; a second call during loading replaces the first.
     */
    private Runnable onNowReady;
    /**
     * Set by the last camera-scan request and passed back in sendActionResult.
     */
    private String actionId;
    
    public CRWebCollectView(Context c, int viewId, String savedAnswer, AppSettings s, String q, String qClose, String userTag) {
        super(c);
        this.viewId = viewId;
        this.answer = "";
        this.onNowReady = null;
        // Added before the content loads, so the page's script can reach CRHOOK.
        webView.addJavascriptInterface(new MyJSInterface(), "CRHOOK");
        this.loading = true;
        loadServiceContent(savedAnswer, s, q, qClose, userTag);
    }
    
    private void loadScript(String script) {
        webView.loadUrl(script);
    }
    
    /**
     * Escapes a value for a single-quoted JS string in a javascript: URL. Backslashes are escaped
     * before quotes, so the added escapes are not doubled: it's becomes it\'s. Line breaks would
     * end the string, and % would be percent-decoded by loadUrl.
     */
    private static String escapeForScript(String value) {
        return ("" + value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
    }

    /**
     * Calls the page's actionResultForCR with the action id, the escaped barcodes and an empty
     * third argument.
     */
    public void sendActionResult(String barcodes) {
        barcodes = escapeForScript(barcodes);
        String json = "";
        String script = String.format("function () { actionResultForCR('%s', '%s', '%s');}", actionId, barcodes, json);
        runScript(script);
    }
    
    /**
     * Turns a function expression into a javascript: URL that calls it at once.
     */
    private void runScript(String script) {
        String jsScript = "javascript:(" + script + ")()";
        //Defer until the page has finished loading
        if(loading){
            onNowReady = () -> loadScript(jsScript);
            return;
        }
        webView.loadUrl(jsScript);
    }
    
    public void fireAnswer(String answer) {
        setAnswerForCR(answer);
    }
    
    /**
     * Asks the page for its answer and its validity. Without getAnswerForCR only validity is
     * reported, and a missing isAnswerValidForCR counts as valid.
     */
    private void queryAnswerValidity() {
        webView.loadUrl("javascript:( function () { " +
                "if (typeof getAnswerForCR !== 'undefined') window.CRHOOK.onAnswerEvent(getAnswerForCR()); " +
                "var isValid = (typeof isAnswerValidForCR == 'undefined' || isAnswerValidForCR()); " +
                "window.CRHOOK.onIsAnswerValid(isValid); " +
                "} ) ()");
    }
    
    /**
     * Only camera-scan is handled. The scan activity gets this view's id as an extra and starts
     * only from an Activity context.
     */
    private void handleActionRequest(String action, String actionId) {
        if ("camera-scan".equals(action)) {
            Intent i = new Intent(context.getApplicationContext(), BroadcastScanActivity.class);
            i.putExtra("ANSWER_EXTRA_VIEW_ID", viewId);
            this.actionId = actionId;
            if (context instanceof Activity)
                context.startActivity(i);
        }
    }
    
    /**
     * Runs the deferred script once the page has loaded, then drops it so it runs only once.
     */
    @Override
    public void onPageFinished2(WebView view, String url) {
        super.onPageFinished2(view, url);
        if(onNowReady != null){
            onNowReady.run();
            onNowReady = null;
        }
    }

    class MyJSInterface extends WebDbBridge {
        
        @JavascriptInterface
        public void onAnswerEvent(String answer) {
            CRWebCollectView.this.answer = answer;
        }
        
        @JavascriptInterface
        public void onIsAnswerValid(String isValid) {
            CRWebCollectView.this.answerValid = isValid;
        }
    }
    
    /**
     * Sends the query to the web view and polls every 15 ms for up to 2000 ms. A missing reply or
     * an interrupt counts as valid. On the UI thread the query is sent at once, because a posted
     * one would run only after this returns; the reply arrives on the JavaScript bridge thread.
     */
    public synchronized boolean checkAnswerValid() {
        answerValid = null;
        if (Looper.myLooper() == Looper.getMainLooper()) queryAnswerValidity();
        else webView.post(this::queryAnswerValidity);
        long sleepMs = 15;
        long sleepSum = 0;
        long timeout = 2000;
        while (true) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException ex) {
                break;
            }
            sleepSum += sleepMs;
            
            if (sleepSum >= timeout || answerValid != null)
                break;
            
        }
        // Apart from no reply, only a "true" from the page, in any case, counts as valid.
        return answerValid == null || "true".equalsIgnoreCase(answerValid);
    }
    
    @Override
    public String getAnswer() { return answer; }
    
    /**
     * Custom-scheme URLs are consumed here and never loaded. fireAnswerForCR/ takes the rest of
     * the URL as the answer, without decoding. actionRequestForCR/camera-scan/7/x gives action
     * camera-scan and id 7; without a slash, nothing happens.
     */
    @Override
    protected boolean handleUrl(WebView i, String j) {
        if (j != null && j.startsWith("torvovia-custom-question://")) {

            if (j.startsWith("torvovia-custom-question://fireAnswerForCR/")){
                answer = j.substring("torvovia-custom-question://fireAnswerForCR/".length());
            }
            else if (j.startsWith("torvovia-custom-question://actionRequestForCR/")) {
                String s = j.substring("torvovia-custom-question://actionRequestForCR/".length());
                int slash = s.indexOf('/');
                if(slash != -1){
                    String action = s.substring(0, slash);
                    int len = s.length();
                    if(len > slash){
                        int nextSl = s.indexOf('/', slash + 1);
                        String action2 = s.substring(slash + 1, (nextSl == -1) ? len : nextSl);
                        handleActionRequest(action, action2);
                    }
                }
            }
            return true;
        }
        else if (j != null && j.startsWith("torvovia:answerForCR:")){//22
            answer = j.substring("torvovia:answerForCR:".length());
            return true;
        }
        return super.handleUrl(i, j); }
    
    /**
     * Stores the answer locally, then pushes it to the page, deferred until loading ends.
     */
    public void setAnswerForCR(String answer) {
        this.answer = answer;
        String escaped = escapeForScript(answer);
        String js = String.format("function () { setAnswerForCR('%s');}", escaped);
        runScript(js);
    }
    
    /**
     * Disabling always applies. Enabling happens only when the text holds the typed-signature page
     * marker.
     */
    public void setEditable(boolean editable) {
        if(!editable){
            setEnabled(editable);
        }
        else {
            boolean hasTypedSignature = text != null && text.toString().contains("<curl>www://custom-questions/signature/index.html</curl>");
            if(hasTypedSignature)
                setEnabled(true);
        }
    }
    
    @Override
    public String toString() {
        return ("" + "crweb{" + hashCode() + "}");
    }
}
