/*
 * Tests the lookup tab over the Parts (offline) service's local database. The database is filled
 * by the CRSync service that the test starts through SearchFlow and destroys in the teardown.
 * lookupWithParts adds generated parts on the server, waits until the database version equals the
 * service's value count (three base parts plus those added) and opens the tab. The tests then page
 * fifty at a time, refresh after a sync, switch filters per service and check the capped filtered
 * count.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.velsavan.appserver.AppServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lookup tab on the offline database (job 1): pages of 50 with the count, paging, pull to refresh, the filter
 * menu kept per service. The search box and its clear button are in SearchOnlineTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {
    private AppServer server;
    /**
     * Kept so the teardown can destroy the sync service. stopSync skips null when a test failed
     * before starting it.
     */
    private CRSync sync;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        SearchFlow.stopSync(sync);
        server.stop();
    }

    /** Picks the parts service with more parts on the server and opens the lookup tab once the offline database is in. */
    private LookupActivity lookupWithParts(MainActivities main, int extra) throws Exception {
        StringBuilder parts = new StringBuilder();
        for (int i = 1; i <= extra; i++) {
            // Generates parts numbered from Q-0001, each with the response Part n.
            parts.append(String.format("service.3.value.Q-%04d=%d|Part %d%n", i, i % 2, i));
        }
        server.define(parts.toString());
        AppFlow.pickService(main, "Parts (offline)");
        sync = SearchFlow.startSync(main);
        // For example, 117 added parts give version "120".
        SearchFlow.waitForDatabase(main, String.valueOf(3 + extra));
        return AppFlow.tab(main, "lookup");
    }

    @Test
    public void theLookupTabPagesThroughTheOfflineDatabaseFiftyAtATime() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        LookupActivity lookup = lookupWithParts(main, 117);

        // The 117 added parts and the three base parts make 120. The first page lists P-100, P-200
        // and P-300, then the Q parts from Q-0001.
        SearchFlow.shows(lookup, "(1-50) Values: 120");
        List<String> first = SearchFlow.values(lookup);
        assertEquals(50, first.size());
        assertEquals(List.of("P-100", "P-200", "P-300", "Q-0001"), first.subList(0, 4));
        assertEquals("Widget", SearchFlow.responses(lookup).get(0));
        assertEquals(View.GONE, lookup.prevButton.getVisibility());

        lookup.nextButton.performClick();
        SearchFlow.shows(lookup, "(51-100) Values: 120");
        // The three P parts and Q-0001 to Q-0047 fill the first fifty, so page two starts with
        // Q-0048.
        assertEquals("Q-0048", SearchFlow.values(lookup).get(0));
        lookup.nextButton.performClick();
        SearchFlow.shows(lookup, "(101-120) Values: 120");
        // The last page holds 120 - 100 = 20 values and hides the next button.
        assertEquals(20, SearchFlow.values(lookup).size());
        assertEquals(View.GONE, lookup.nextButton.getVisibility());

        lookup.prevButton.performClick();
        SearchFlow.shows(lookup, "(51-100) Values: 120");
        assertEquals(View.VISIBLE, lookup.nextButton.getVisibility());
    }

    @Test
    public void pullToRefreshKeepsThePageAndShowsWhatTheSyncBroughtIn() throws Exception {
        // A short sync-down delay lets the running sync bring in the new server value within the
        // wait.
        server.define("service.3.tag.auto_sync_down_delay=0.2");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        LookupActivity lookup = lookupWithParts(main, 117);
        lookup.nextButton.performClick();
        SearchFlow.shows(lookup, "(51-100) Values: 120");

        // A-1 sorts before every P and Q part, so once it is in the database the whole list shifts
        // by one.
        server.define("service.3.value.A-1=1|Added on the server");
        SearchFlow.waitForDatabase(main, "121");
        SearchFlow.pullToRefresh(lookup);

        SearchFlow.shows(lookup, "(51-100) Values: 121");
        // The refresh keeps page two, which now starts one value earlier, with Q-0047.
        assertEquals("Q-0047", SearchFlow.values(lookup).get(0));
    }

    @Test
    public void theFilterMenuIsKeptPerServiceAndAppliedWhenTheTabOpens() throws Exception {
        server.define("service.3.tag.duplicatescans=0");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        sync = SearchFlow.startSync(main);
        SearchFlow.waitForDatabase(main, "3");
        // Scanning P-200 gives the filters a scanned part to separate.
        ScanFlow.typeOnManualTab(main, "P-200");
        ScanFlow.result("P-200").findViewById(R.id.nextScan).performClick();
        LookupActivity lookup = AppFlow.tab(main, "lookup");
        SearchFlow.shows(lookup, "(1-3) Values: 3");

        // Show scanned leaves only P-200, and Show not scanned leaves the other two.
        SearchFlow.pickMenu(main, "Show scanned");
        SearchFlow.shows(lookup, "(1-1) Values: 1");
        assertEquals(List.of("P-200"), SearchFlow.values(lookup));
        SearchFlow.pickMenu(main, "Show not scanned");
        SearchFlow.shows(lookup, "(1-2) Values: 2");
        assertEquals(List.of("P-100", "P-300"), SearchFlow.values(lookup));

        // Ticket check keeps only its default filter. Back on Parts, the saved Show not scanned
        // filter is checked again and applied, so two parts are listed.
        AppFlow.pickService(main, "Ticket check");
        AppFlow.tab(main, "lookup");
        assertEquals(List.of("Search values and responses"), SearchFlow.checkedMenu(main));
        AppFlow.pickService(main, "Parts (offline)");
        SearchFlow.waitForDatabase(main, "3");
        AppFlow.tab(main, "lookup");
        assertEquals(List.of("Search values and responses", "Show not scanned"), SearchFlow.checkedMenu(main));
        SearchFlow.shows(lookup, "(1-2) Values: 2");
    }

    @Test
    public void aFilteredCountStopsAtAThousandAndSaysSo() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        // 2400 added parts plus three make 2403 unfiltered.
        LookupActivity lookup = lookupWithParts(main, 2400);
        SearchFlow.shows(lookup, "(1-50) Values: 2403");

        SearchFlow.pickMenu(main, "Show not scanned");
        // With a filter, counting stops at a thousand, and the count line shows 1000+.
        SearchFlow.shows(lookup, "(1-50) Values: 1000+");
    }
}
