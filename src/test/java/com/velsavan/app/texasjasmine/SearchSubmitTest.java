/*
 * Taps search results on the Ticket check service to test the submit dialog. The dialog shows the
 * tapped value, its response and the service name. Its cancel button closes it and nothing is
 * sent. Its OK button sends the value, whose result dialog then shows over the search screen.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A tapped search result is submitted as a scan (job 3), with capture type search_submit. */
@RunWith(RobolectricTestRunner.class)
public class SearchSubmitTest {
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
    public void aTappedResultIsSubmittedAsAScanAndItsResultShowsOverTheSearch() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        ScanActivity scan = AppFlow.tab(main, "scan");
        scan.findViewById(R.id.scanSearch).performClick();
        SearchActivity search = AppFlow.open(AppFlow.nextStarted(scan));
        SearchFlow.shows(search, "(1-3) Values: 3");

        SearchFlow.tap(search, "T1001");
        // Right after the tap, the latest dialog is the submit dialog.
        Dialog selected = ShadowDialog.getLatestDialog();
        assertEquals("T1001", ((TextView) selected.findViewById(R.id.scanValue)).getText().toString());
        assertEquals("Adult ticket", ScanFlow.text(selected));
        assertEquals("Ticket check", ((TextView) selected.findViewById(R.id.pageTitleTextID)).getText().toString());
        // Cancelling closes the dialog without any request to the server.
        selected.findViewById(R.id.search_submit_cancel).performClick();
        assertFalse(selected.isShowing());
        assertTrue(server.scans().isEmpty());

        // The OK button sends T1002, and its scan result opens.
        SearchFlow.tap(search, "T1002");
        ShadowDialog.getLatestDialog().findViewById(R.id.search_submit_ok).performClick();
        Dialog result = ScanFlow.result("T1002");
        assertEquals("Admitted", ScanFlow.title(result));
        assertEquals("Child ticket", ScanFlow.text(result));
        List<AppServer.Scan> scans = server.scans();
        assertEquals(1, scans.size());
        assertEquals("T1002", scans.get(0).tid);
        // The server's single scan carries the search_submit capture type.
        assertEquals("search_submit", scans.get(0).fields.get("capture_type"));
    }
}
