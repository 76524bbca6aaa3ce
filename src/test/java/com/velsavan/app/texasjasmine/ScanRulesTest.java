/*
 * Tests the rules applied between capture and result. A service's regex tags rewrite the scanned
 * value before it is sent and the response text after it comes back. BarcodeRule parses a JSON
 * list of smart scan rules and matches the decoded barcodes of one shot, setting resultText and
 * resultSymbology. Auto-next modes decide by a result's status whether it closes by itself. Each
 * test that uses the app gets a new server.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.torvovia.libs.scanengine.DecodedBarcode;
import com.velsavan.appserver.AppServer;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Rules a scanned value goes through (job 10): regex replacement, the smart multi-barcode rule and auto-next. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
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

    @Test
    public void regexRulesRewriteTheScannedValueAndTheResponse() throws Exception {
        // The scan pattern captures the digits after TKT-, so TKT-1001 is sent as T1001. The
        // response pattern turns ticket into pass, so Adult ticket is shown as Adult pass.
        server.define("service.1.tag.regex_scan_pattern=^TKT-(\\\\d+)$\nservice.1.tag.regex_scan_replacement=T$1\n"
                + "service.1.tag.regex_response_pattern=ticket\nservice.1.tag.regex_response_replacement=pass");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");

        ScanFlow.typeOnManualTab(main, "TKT-1001");

        assertEquals("Adult pass", ScanFlow.text(ScanFlow.result("T1001")));
        AppServer.Scan scan = server.scans().get(0);
        assertEquals("T1001", scan.tid);
        // The scan keeps the value as it was captured in the code_replaced field.
        assertEquals("TKT-1001", scan.fields.get("code_replaced"));
    }

    private static DecodedBarcode code(String data, String symbology) {
        // Only the data and the symbology are set; the other arguments are null or 0.
        return new DecodedBarcode(data, null, symbology, null, null, null, 0);
    }

    @Test
    public void theSmartScanRulePicksJoinsAndRewritesTheBarcodesOfOneShot() throws Exception {
        // The first rule needs a Code128 matching SN plus digits (rewritten to just the digits),
        // any EAN13, and an optional code starting with LOT. result_barcodes orders the output as
        // matchers 1, 0, 2 joined with a slash. The second rule takes one code starting with P and
        // has match_order set.
        BarcodeRule rule = BarcodeRule.parse(new JSONArray("[{\"match_barcodes\":["
                + "{\"symbology\":\"Code128\",\"pattern\":\"^SN(\\\\d+)$\",\"replacement\":\"$1\"},"
                + "{\"symbology\":\"EAN13\"},{\"pattern\":\"^LOT\",\"optional\":true}],"
                + "\"result_barcodes\":[1,0,2],\"result_glue\":\"/\"},"
                + "{\"match_barcodes\":[{\"pattern\":\"^P\"}],\"match_order\":true}]"));

        assertTrue(rule.match(new DecodedBarcode[] {code("4006381333931", "ean13"), code("SN0042", "Code128"), code("LOT7", "QR")}));
        // The EAN13 value comes first, then 0042 from SN0042, then LOT7. The lower-case ean13
        // still matched EAN13, and a joined result gets the symbology smart_scan_concat.
        assertEquals("4006381333931/0042/LOT7", rule.resultText);
        assertEquals("smart_scan_concat", rule.resultSymbology);

        assertTrue(rule.match(new DecodedBarcode[] {code("SN1", "Code128"), code("4006381333931", "EAN13")}));
        // Without the optional LOT code the result has two parts. The shot's order (SN first) does
        // not change the output order.
        assertEquals("4006381333931/1", rule.resultText);

        assertTrue(rule.match(new DecodedBarcode[] {code("P-9", "QR"), code("SN1", "Code128")}));
        // The first rule fails for lack of an EAN13, so the second rule matches P-9, and the
        // single result keeps its own symbology, QR.
        assertEquals("P-9", rule.resultText);
        assertEquals("QR", rule.resultSymbology);
        // The same two codes in the reverse order match nothing, so with match_order the position
        // of the P code matters.
        assertFalse(rule.match(new DecodedBarcode[] {code("SN1", "Code128"), code("P-9", "QR")}));

        // One invalid pattern makes parse return null for the whole list, and so does an empty
        // list.
        assertNull(BarcodeRule.parse(new JSONArray("[{\"match_barcodes\":[{\"pattern\":\"(\"}]}]")));
        assertNull(BarcodeRule.parse(new JSONArray()));
    }

    /**
     * Scans a value on the manual tab, lets time pass (the auto-next delay runs on the scanner's thread) and
     * tells whether the result closed by itself; an open result is closed with Next.
     */
    private static boolean closesByItself(MainActivities main, String value, boolean expected) throws InterruptedException {
        ScanFlow.typeOnManualTab(main, value);
        Dialog result = ScanFlow.result(value);
        // Allows up to 200 rounds (100 seconds of looper time) when closing is expected, and 20
        // otherwise. Each round advances the main looper by half a second and sleeps 50 ms of real
        // time, so the scanner's thread can post the close.
        for (int i = 0; i < (expected ? 200 : 20) && result.isShowing(); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        if (result.isShowing()) {
            result.findViewById(R.id.nextScan).performClick();
            return false;
        }
        return true;
    }

    @Test
    public void autoNextModesCloseTheResultByItsStatus() throws Exception {
        // G1 is valid and G2 is invalid, which gives one success result and one failure result to
        // test the modes against.
        server.define("service.18.name=Gate\nservice.18.type=database\nservice.18.value.G1=1|Welcome\n"
                + "service.18.value.G2=0|Expired\naccount.1.services=18");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Gate");

        // By default the valid result stays open. Mode 1 closes the valid G1 but not the invalid
        // G2, and mode 3 closes G2.
        assertFalse(closesByItself(main, "G1", false));
        ScanFlow.pickAutoNext(main, 1);
        assertTrue(closesByItself(main, "G1", true));
        assertFalse(closesByItself(main, "G2", false));
        ScanFlow.pickAutoNext(main, 3);
        assertTrue(closesByItself(main, "G2", true));
    }
}
