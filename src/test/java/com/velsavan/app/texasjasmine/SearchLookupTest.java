/*
 * Exercises the lookup tab in two ways. When the service defines a direct lookup URL, the tab
 * opens that page in a web dialog titled Lookup, hands back to the scan tab and hides its search
 * view. Otherwise the tab lists the service's records, and a long press on one sends it as a scan,
 * shows its result and reloads the list with the same count.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The lookup tab (job 5): a service's web lookup page, and a long-pressed record scanned. */
@RunWith(RobolectricTestRunner.class)
public class SearchLookupTest {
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
    public void aServiceWithAWebLookupOpensItsPageFromTheLookupTab() throws Exception {
        // The ${server} part is replaced with the local server's address, as the URL asserted
        // below shows.
        server.define("service.1.tag.directLookupURL=${server}/help?lookup=tickets");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");

        LookupActivity lookup = AppFlow.tab(main, "lookup");
        // After opening the page, the tab switches the main screen back to the scan tab.
        SearchFlow.await(() -> "scan".equals(main.getTabHost().getCurrentTabTag()));

        assertEquals("http://127.0.0.1:8765/help?lookup=tickets", AppFlow.webDialogUrl());
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertEquals("Lookup", ((TextView) page.findViewById(R.id.appTitleTextOnly)).getText().toString());
        // The tab's own search view stays hidden behind the web page.
        assertEquals(View.GONE, lookup.findViewById(R.id.searchViewRoot).getVisibility());
    }

    @Test
    public void aLongPressedRecordIsScannedAndTheListRefreshed() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        LookupActivity lookup = AppFlow.tab(main, "lookup");
        SearchFlow.shows(lookup, "(1-3) Values: 3");

        // The long press scans the value directly, with no submit dialog in between.
        SearchFlow.longPress(lookup, "T1003");

        Dialog result = ScanFlow.result("T1003");
        assertEquals("Refused", ScanFlow.title(result));
        List<AppServer.Scan> scans = server.scans();
        assertEquals(1, scans.size());
        assertEquals("T1003", scans.get(0).tid);
        // After the scan the list is reloaded and still shows all three records.
        SearchFlow.shows(lookup, "(1-3) Values: 3");
    }
}
