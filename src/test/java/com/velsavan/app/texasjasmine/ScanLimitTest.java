/*
 * Checks the limited account's cap. Three Check-in scans are recorded. The fourth shows the
 * scan_over_limit toast, opens no result dialog and never reaches the server.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account's scan limit (job 11): once the scans reach it, the app sends no more. */
@RunWith(RobolectricTestRunner.class)
public class ScanLimitTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scanningStopsAtTheAccountsLimit() throws Exception {
        MainActivities main = AppFlow.signIn("limited@example.com", "Limit123!");
        AppFlow.pickService(main, "Check-in");
        // Each result dialog is closed through next scan before the following entry, so the tab is
        // ready for another value.
        for (String value : new String[] {"C-1", "C-2", "C-3"}) {
            ScanFlow.typeOnManualTab(main, value);
            ScanFlow.result(value).findViewById(R.id.nextScan).performClick();
        }

        ScanFlow.typeOnManualTab(main, "C-4");
        // The refused value opens no result dialog, so this waits only until no dialog is showing
        // before the toast is read.
        AppFlow.waitFor(() -> !ScanActivity.sharedScanner.isDialogShowing());

        assertEquals(main.getString(R.string.scan_over_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.scans().size());
        assertFalse(server.scans().stream().anyMatch(s -> s.tid.equals("C-4")));
    }
}
