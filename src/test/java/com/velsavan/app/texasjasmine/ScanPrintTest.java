package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Print (job 9): the result's Print button runs the service's print script in a hidden web view, and the
 * print link it returns is sent to the print app. Robolectric runs no JavaScript: the test checks the
 * script the app loads and the call it evaluates, and answers that call as the script would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPrintTest {
    private static final String SCRIPT = "<script>function getPrintCallback(scan) {"
            + " return {url: 'labelprinter://print?text=' + scan.scanValue}; }</script>";
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        server.define("service.19.name=Labels\nservice.19.type=record\naccount.1.services=19\nservice.19.tag.mobiprint_script=" + SCRIPT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void printSendsTheScriptsLinkForTheScanToThePrintApp() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Labels");
        ScanFlow.typeOnManualTab(main, "L-9");
        Dialog result = ScanFlow.result("L-9");
        View print = result.findViewById(R.id.printButton);
        assertEquals(View.VISIBLE, print.getVisibility());

        print.performClick();
        WebView page = main.activeService.printWebView;
        assertEquals(SCRIPT, shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals("Loading print format for this service.", ShadowToast.getTextOfLatestToast());

        print.performClick();
        String call = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(call, call.startsWith("(function() { return getPrintCallback({") && call.contains("\"scanValue\":\"L-9\""));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"url\":\"labelprinter://print?text=L-9\"}");

        Intent sent = shadowOf((android.app.Activity) main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("labelprinter://print?text=L-9&x-success=" + main.getPackageName(), sent.getDataString());
    }
}
