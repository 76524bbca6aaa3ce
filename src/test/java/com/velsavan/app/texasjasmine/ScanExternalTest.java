/*
 * Covers three ways a value reaches the app without the manual tab: a REMOTE_SCAN broadcast
 * carrying a value and a properties map, a torvovia scan link passed through RedirectActivity, and
 * key events dispatched to the main activity. Each test signs in, picks a service and feeds in a
 * value one of these ways. It then reads the result dialog through ScanFlow and the recorded
 * scan's fields on the server, chiefly capture_type. One broadcast test uses the Intake service to
 * check that a broadcast fills a focused answer field instead of starting a second scan.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velsavan.appserver.AppServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Scans from outside the app (job 3): the public broadcast, scan links and a keyboard wedge on the scan tab. */
@RunWith(RobolectricTestRunner.class)
public class ScanExternalTest {
    /**
     * The action the broadcast carries; sendFromAnotherApp only reaches the app if a receiver
     * there listens for this exact action.
     */
    private static final String REMOTE_SCAN = "com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION";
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

    private static void sendFromAnotherApp(String value) {
        // The map goes out as a Serializable HashMap extra, and its "reader" entry comes back as a
        // field of the recorded scan.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("reader", "gate 4");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(REMOTE_SCAN)
                .putExtra("EXTRA_SCAN_VALUE", value).putExtra("EXTRA_SCAN_PROPERTIES", properties));
        // Broadcasts are delivered on the main looper, so idling it lets the app receive the
        // intent before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aBroadcastFromAnotherAppIsScannedWithItsProperties() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");

        sendFromAnotherApp("T1002");

        assertEquals("Child ticket", ScanFlow.text(ScanFlow.result("T1002")));
        AppServer.Scan scan = server.scans().get(0);
        assertEquals("gate 4", scan.fields.get("reader"));
        assertEquals("unknown_capture_type", scan.fields.get("capture_type"));
    }

    @Test
    public void aBroadcastWhileAnAnswerFieldHasFocusFillsTheField() throws Exception {
        server.define(ScanFlow.INTAKE);
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Intake");
        // A first manual scan on Intake opens a dialog whose post-submit question supplies the
        // note field.
        ScanFlow.typeOnManualTab(main, "C-7");
        Dialog result = ScanFlow.result("C-7");
        EditText note = ScanFlow.answerField(result, 0);
        note.requestFocus();

        sendFromAnotherApp("BADGE-42");

        assertEquals("BADGE-42", note.getText().toString());
        // Only the C-7 scan is recorded, because the broadcast value went into the field.
        assertEquals(1, server.scans().size());
    }

    @Test
    public void aScanLinkIsScannedOnTheScanTabOnly() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("torvovia://scan/ticket?id=T1001"));

        // On the manual tab the link is not scanned; the app only shows the go-to-scan-tab toast.
        AppFlow.tab(main, "manual");
        // forwarded builds a new RedirectActivity for each delivery, so each onNewIntent gets the
        // intent that activity itself started.
        main.onNewIntent(forwarded(link));
        assertEquals(main.getString(R.string.global_goto_scan_tab), ShadowToast.getTextOfLatestToast());

        AppFlow.tab(main, "scan");
        main.onNewIntent(forwarded(link));

        assertEquals("Adult ticket", ScanFlow.text(ScanFlow.result("T1001")));
        assertEquals("scan_link", server.scans().get(0).fields.get("capture_type"));
        assertEquals("torvovia://scan/ticket?id=T1001", server.scans().get(0).fields.get("scan_link_uri"));
    }

    /** The link as the system hands it to the open tab host (singleTop) after the manifest's RedirectActivity. */
    private static Intent forwarded(Intent link) throws InterruptedException {
        // setup drives RedirectActivity through create, start and resume, and the test expects it
        // to have started the next activity by then.
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, link).setup().get();
        Intent next = AppFlow.nextStarted(redirect);
        // Confirms that the forwarded intent targets MainActivities before it is handed to
        // onNewIntent.
        assertEquals(MainActivities.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void keysFromAKeyboardWedgeOnTheScanTabAreScannedOnEnterOrAfterAPause() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");

        // W, 7 and Enter submit the value at once; with no shift key the letter arrives lower
        // case, so the dialog shows "w7".
        type(main, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        ScanFlow.result("w7").findViewById(R.id.nextScan).performClick();
        // No Enter this time, so "w8" is only submitted after the pause that follows the last key,
        // which ScanFlow.result waits out.
        type(main, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_8);

        ScanFlow.result("w8");
        // The first recorded scan, w7, is tagged as a keyboard wedge capture.
        assertEquals("keyboard_wedge", server.scans().get(0).fields.get("capture_type"));
        assertTrue(server.scans().stream().anyMatch(s -> s.tid.equals("w8")));
    }

    private static void type(MainActivities main, int... keys) {
        for (int key : keys) {
            // Each key is a down event followed by an up event, the pair a hardware keyboard
            // sends.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Idles once after all keys, so the queued key handling runs only after the whole sequence
        // is in.
        ShadowLooper.idleMainLooper();
    }
}
