/*
 * Tests online search against the local server's Ticket check service, opened from the scan tab's
 * Search button. The tests cover the listing and its count line, narrowing with the search box and
 * clearing it, and paging twenty results at a time. They also cover the filter menu setting the
 * search type, the 10000+ cap and cancelling a search while the server holds its answer. Extra
 * values are added with define before the screen opens, and the screen is read through SearchFlow.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.velsavan.appserver.AppServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Online search through the service's search URL (job 2), from the scan tab's Search button and the search box. */
@RunWith(RobolectricTestRunner.class)
public class SearchOnlineTest {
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

    /** Signs in, picks the service and opens the search screen with the scan tab's Search button. */
    private SearchActivity openSearch(String service) throws Exception {
        // Every test signs in as the demo account, which has the Ticket check service.
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, service);
        ScanActivity scan = AppFlow.tab(main, "scan");
        scan.findViewById(R.id.scanSearch).performClick();
        return AppFlow.open(AppFlow.nextStarted(scan));
    }

    @Test
    public void theSearchButtonSearchesTheServiceOnlineAndTheSearchBoxNarrowsIt() throws Exception {
        SearchActivity search = openSearch("Ticket check");

        SearchFlow.shows(search, "(1-3) Values: 3");
        assertEquals(List.of("T1001", "T1002", "T1003"), SearchFlow.values(search));
        assertEquals(List.of("Adult ticket", "Child ticket", "Refunded ticket"), SearchFlow.responses(search));

        SearchFlow.search(search, "child");
        SearchFlow.shows(search, "(1-1) Values: 1");
        assertEquals(List.of("T1002"), SearchFlow.values(search));
        assertEquals("child", ((android.widget.TextView) search.findViewById(R.id.searchTitleText)).getText().toString());

        search.findViewById(R.id.searchClearButton).performClick();
        SearchFlow.shows(search, "(1-3) Values: 3");
        assertEquals(View.GONE, search.findViewById(R.id.searchClearButton).getVisibility());
    }

    @Test
    public void theServersPagesAreFollowedWithNextAndPrevious() throws Exception {
        StringBuilder tickets = new StringBuilder();
        for (int i = 1; i <= 45; i++) {
            // Adds U001 to U045. With the service's three tickets, the server holds 48 values.
            tickets.append(String.format("service.1.value.U%03d=1|Group ticket %d%n", i, i));
        }
        server.define(tickets.toString());
        SearchActivity search = openSearch("Ticket check");

        // Online pages hold twenty, so 48 values give the pages 1-20, 21-40 and 41-48. The first
        // page has no previous button.
        SearchFlow.shows(search, "(1-20) Values: 48");
        assertEquals(View.GONE, search.prevButton.getVisibility());
        search.nextButton.performClick();
        SearchFlow.shows(search, "(21-40) Values: 48");
        // The three T tickets and U001 to U017 fill the first twenty, so page two starts with
        // U018.
        assertEquals("U018", SearchFlow.values(search).get(0));
        search.nextButton.performClick();
        SearchFlow.shows(search, "(41-48) Values: 48");
        // The last page hides the next button.
        assertEquals(View.GONE, search.nextButton.getVisibility());
        search.prevButton.performClick();
        SearchFlow.shows(search, "(21-40) Values: 48");
    }

    @Test
    public void theFilterMenuBecomesTheRequestsSearchTypeAndAMissToastsTheServersWords() throws Exception {
        SearchActivity search = openSearch("Ticket check");
        // "t100" matches all three values.
        SearchFlow.search(search, "t100");
        SearchFlow.shows(search, "(1-3) Values: 3");

        // With responses as the search type, "t100" is sent again and matches no response. The
        // server's own message is toasted and the list is emptied.
        SearchFlow.pickMenu(search, "Search responses");
        AppFlow.waitFor(() -> ShadowToast.showedToast("No entries match your search criteria."));
        assertEquals(0, search.getListAdapter().getCount());

        // Only the refunded ticket's response matches.
        SearchFlow.search(search, "refunded");
        SearchFlow.shows(search, "(1-1) Values: 1");
        assertEquals(List.of("T1003"), SearchFlow.values(search));
        // The picked search type stays the only checked menu item.
        assertEquals(List.of("Search responses"), SearchFlow.checkedMenu(search));
    }

    @Test
    public void tenThousandResultsAreShownAsTenThousandPlus() throws Exception {
        StringBuilder tickets = new StringBuilder();
        // The 9997 added values plus the three tickets make exactly 10000, which the count line
        // shows as 10000+.
        for (int i = 1; i <= 9997; i++) {
            tickets.append(String.format("service.1.value.V%05d=1|Season ticket%n", i));
        }
        server.define(tickets.toString());
        SearchActivity search = openSearch("Ticket check");

        SearchFlow.shows(search, "(1-20) Values: 10000+");
        // The capped count still allows paging on.
        assertTrue(search.nextButton.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theSearchShowsItsProgressUntilTheAnswerAndCancelDropsTheAnswer() throws Exception {
        SearchActivity search = openSearch("Ticket check");
        SearchFlow.shows(search, "(1-3) Values: 3");

        AlertDialog progress;
        // The server routes under its own lock, so holding it keeps the answer back until the cancel has run.
        synchronized (server) {
            SearchFlow.search(search, "child");
            // While the server is held, the latest dialog is the search's progress dialog.
            progress = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertEquals(search.getString(R.string.global_loading), shadowOf(progress).getMessage().toString());
            // Its negative button cancels the search.
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Twenty steps of 50 ms with a false condition only let time pass, so the answer released
        // after the lock can arrive and be dropped.
        SearchFlow.await(() -> false, 20);

        // The cancelled search leaves no results and no paging, and the progress dialog is closed.
        assertEquals("No results", SearchFlow.info(search));
        assertEquals(0, search.getListAdapter().getCount());
        assertEquals(View.GONE, search.nextButton.getVisibility());
        assertTrue(!progress.isShowing());
    }
}
