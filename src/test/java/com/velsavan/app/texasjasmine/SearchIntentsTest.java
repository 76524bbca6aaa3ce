package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.velsavan.appserver.AppServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** NFC tags and torvovia://scan links that arrive while the search screen is open (job 4) are scanned. */
@RunWith(RobolectricTestRunner.class)
public class SearchIntentsTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        // Robolectric reports no NFC by default. Both the adapter and the package manager feature
        // are switched on so the app's NFC path runs.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aScanLinkAndAnNfcTagReachingTheSearchScreenAreScanned() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        ScanActivity scan = AppFlow.tab(main, "scan");
        scan.findViewById(R.id.scanSearch).performClick();
        SearchActivity search = AppFlow.open(AppFlow.nextStarted(scan));
        SearchFlow.shows(search, "(1-3) Values: 3");

        // The link opens RedirectActivity, which must forward it to the search screen.
        RedirectActivity link = AppFlow.openLink("torvovia://scan/link?id=T1001");
        Intent forwarded = AppFlow.nextStarted(link);
        assertEquals(SearchActivity.class.getName(), forwarded.getComponent().getClassName());
        // The test delivers the forwarded intent itself through onNewIntent, as the system would
        // to the screen already open.
        SearchFlow.deliver(search, forwarded);
        android.app.Dialog admitted = ScanFlow.result("T1001");
        assertEquals("Admitted", ScanFlow.title(admitted));
        // The first result is closed before the tag arrives.
        admitted.findViewById(R.id.nextScan).performClick();

        // A mock tag with one NDEF text record whose text is the value T1003.
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "T1003"))});
        SearchFlow.deliver(search, tag);
        assertEquals("Refunded ticket", ScanFlow.text(ScanFlow.result("T1003")));

        List<AppServer.Scan> scans = server.scans();
        // Exactly two scans arrive, the link's first and then the tag's.
        assertEquals(List.of("T1001", "T1003"), scans.stream().map(s -> s.tid).toList());
        assertEquals("scan_link", scans.get(0).fields.get("capture_type"));
        assertEquals("nfc_read", scans.get(1).fields.get("capture_type"));
    }

    @Test
    public void theHistoryScreenSendsScanLinksToTheScanTab() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        SearchScansActivity history = AppFlow.tab(main, "history");

        // The link arrives as a view intent delivered straight to the history screen.
        SearchFlow.deliver(history, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("torvovia://scan/link?id=T1001")));

        // The screen only points to the scan tab, and the server gets no scan.
        assertTrue(ShadowToast.showedToast(history.getString(R.string.global_goto_scan_tab)));
        assertTrue(server.scans().isEmpty());
    }
}
