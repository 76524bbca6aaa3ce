/*
 * Answers the three capture questions of one scan and checks what reaches the server for each.
 * FilesFlow.scanWithQuestions defines the questions and opens the result dialog. The first test
 * draws a signature, answers the barcode by broadcast and feeds the web question through its
 * CRHOOK interface before submitting. The second drives the web question through its URL scheme
 * and the action-request round trip. The helpers find a button by its text and dispatch touch
 * strokes.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: the signature (CRCollectSignatureActivity), the barcode question (BroadcastScanActivity, answered by
 * broadcast) and the web question (CRWebCollectView with the CRHOOK bridge on the signature page asset). The
 * host's WebView runs no JavaScript: the tests call the bridge's Java side as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesCaptureQuestionsTest {
    /**
     * Questions 92, 93 and 94, in that order; the second test keeps only 94 by cutting the string
     * at its opening tag. The signature uses the example adapter with file name prefix sig_.
     */
    private static final String QUESTIONS = "<question id=\"92\" type=\"imagecollect\" condition=\"valid_scan\"><text>Signature</text>"
            + "<config>{\"capture\":\"signature\",\"adapter_type\":\"example\",\"adapter_details\":{\"file_name_prefix\":\"sig_\"}}</config></question>"
            + "<question id=\"93\" type=\"barcode\" condition=\"valid_scan\"><text>Seal number</text></question>"
            + "<question id=\"94\" type=\"datasignature\" condition=\"valid_scan\"><text>Sign on the page</text></question>";
    /**
     * A PNG data URL as the page would send it; the server must receive it unchanged as the answer
     * to 94.
     */
    private static final String DRAWN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Depth-first search that returns the first Button, in child order, whose text equals the
     * string resource, or null if none matches.
     */
    private static Button button(View root, int text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(root.getContext().getString(text))) {
            return (Button) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Points come in x,y pairs: the first pair is ACTION_DOWN, the last ACTION_UP and the rest
     * ACTION_MOVE, with event times now+i ms. Three pairs give DOWN, MOVE, UP; a single pair gives
     * only DOWN, since the first check wins.
     */
    private static void stroke(View pad, float... points) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + i, action, points[i], points[i + 1], 0));
        }
    }

    @Test
    public void aSignatureABroadcastScanAndAWebSignatureAnswerTheScansQuestions() throws Exception {
        Dialog result = FilesFlow.scanWithQuestions(server, QUESTIONS, "C-1");
        MainActivities main = MainActivities.currentInstance;

        // Signature: drawn on the signature screen, saved as a PNG and uploaded as the question's file.
        CollectFileView signature = CloudFlow.question(result);
        signature.findViewById(R.id.crcFileViewSignatureButton).performClick();
        CRCollectSignatureActivity pad = AppFlow.open(AppFlow.nextStarted(main));
        View drawing = ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
        // The pad's content holds the drawing layout, and its first child is the surface that
        // takes the stroke.
        stroke(((ViewGroup) drawing).getChildAt(0), 20, 20, 120, 60, 200, 30);
        button(drawing, R.string.global_ok).performClick();
        assertTrue(pad.isFinishing());
        // The upload runs after the pad finishes, and the answer gains a link once it is done.
        AppFlow.waitFor(() -> signature.getAnswer().contains("\"link\""));
        JSONObject file = new JSONObject(signature.getAnswer());
        assertEquals("image/png", file.getString("mime_type"));
        File local = OfflineDbQuery.getCrcFileByName(context, file.getString("crc_file_id"));
        // crc_file_id names the local copy, and decoding it shows that a real image wider than one
        // pixel was saved.
        assertTrue(BitmapFactory.decodeFile(local.getPath()).getWidth() > 1);

        // Barcode: the scan screen is asked for (it has no licensed engine here and closes); a scanner's scan
        // reaches the focused field by broadcast.
        CollectBarcodeView barcode = CloudFlow.find(result.getWindow().getDecorView(), CollectBarcodeView.class);
        FilesFlow.installCamera();
        barcode.button.performClick();
        Intent scan = AppFlow.nextStarted(main);
        assertEquals(BroadcastScanActivity.class.getName(), scan.getComponent().getClassName());
        // The extra carries the field's view id, so the answer can be routed back to this field.
        assertEquals(barcode.valueView.getId(), scan.getIntExtra("ANSWER_EXTRA_VIEW_ID", 0));
        Activity scanner = AppFlow.open(scan);
        assertTrue(scanner.isFinishing());
        // With no licensed engine, the scan screen finishes at once and shows this toast.
        assertEquals(context.getString(R.string.scan_dialog_no_scan_engine), ShadowToast.getTextOfLatestToast());
        // The remote scan broadcast fills the focused field, so focus must be on the barcode value
        // first.
        assertTrue(barcode.valueView.requestFocus());
        context.sendBroadcast(new Intent("com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION").putExtra("EXTRA_SCAN_VALUE", "SEAL-7"));
        AppFlow.waitFor(() -> "SEAL-7".equals(barcode.getAnswer()));

        // Web signature: the page asset is loaded and its drawing reaches the app through CRHOOK.
        CRWebCollectView web = CloudFlow.find(result.getWindow().getDecorView(), CRWebCollectView.class);
        assertTrue(shadowOf(web.webView).getLastLoadedUrl(), shadowOf(web.webView).getLastLoadedUrl()
                .startsWith("file:///android_asset/www/custom-questions/signature/index.html"));
        assertTrue(context.getAssets().list("www/custom-questions/signature").length > 0);
        ((CRWebCollectView.MyJSInterface) shadowOf(web.webView).getJavascriptInterface("CRHOOK")).onAnswerEvent(DRAWN);

        result.findViewById(R.id.submitQues).performClick();
        // Waiting for 94 makes sure the web answer is part of the scan that was sent.
        AppFlow.waitFor(() -> !server.scans().isEmpty() && server.scans().get(0).answers.containsKey("94"));
        AppServer.Scan sent = server.scans().get(0);
        // The link sent for 92 must equal the one the signature question held.
        assertEquals(file.getString("link"), new JSONObject(sent.answers.get("92")).getString("link"));
        assertEquals("SEAL-7", sent.answers.get("93"));
        assertEquals(DRAWN, sent.answers.get("94"));
    }

    @Test
    public void theWebPageAnswersByItsUrlsAndGetsAScanForItsActionRequest() throws Exception {
        // Only question 94, cut from the string at its opening tag.
        Dialog result = FilesFlow.scanWithQuestions(server, QUESTIONS.substring(QUESTIONS.indexOf("<question id=\"94\"")), "C-2");
        CRWebCollectView web = CloudFlow.find(result.getWindow().getDecorView(), CRWebCollectView.class);
        // Both URL forms set the answer: the text after fireAnswerForCR/ or after answerForCR:.
        assertTrue(web.handleUrl(web.webView, "torvovia-custom-question://fireAnswerForCR/first"));
        assertEquals("first", web.getAnswer());
        assertTrue(web.handleUrl(web.webView, "torvovia:answerForCR:second"));
        assertEquals("second", web.getAnswer());

        // A camera-scan action request opens the scan screen for this question; its answer, sent by broadcast,
        // goes back to the page's actionResultForCR once the page has loaded.
        assertTrue(web.handleUrl(web.webView, "torvovia-custom-question://actionRequestForCR/camera-scan/42/x"));
        Intent scan = AppFlow.nextStarted(MainActivities.currentInstance);
        assertEquals(BroadcastScanActivity.class.getName(), scan.getComponent().getClassName());
        // The extra carries the web question's id, so the later broadcast is routed to it.
        assertEquals(web.getId(), scan.getIntExtra("ANSWER_EXTRA_VIEW_ID", 0));
        String page = shadowOf(web.webView).getLastLoadedUrl();
        context.sendBroadcast(new Intent(BroadcastScanActivity.BROADCAST_ANSWER_ACTION)
                .putExtra("ANSWER_EXTRA_VALUE", "it's").putExtra("ANSWER_EXTRA_VIEW_ID", web.getId()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The answer is held back while the page has not finished loading, so the loaded URL is
        // still the page.
        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());
        // Finishing the page releases the held answer into the page's JavaScript.
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, page);
        // The quote in it's is escaped for the JavaScript string, giving it\\'s; 42 is the request
        // id taken from the action URL, and the third argument is empty.
        assertEquals("javascript:(function () { actionResultForCR('42', 'it\\'s', '');})()", shadowOf(web.webView).getLastLoadedUrl());
    }
}
