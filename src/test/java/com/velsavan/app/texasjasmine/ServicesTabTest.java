/*
 * Drives the services tab end to end under Robolectric against a local AppServer that each test
 * starts fresh and stops afterwards. Tests sign in through AppFlow and find the services child
 * activity inside the tab host. They render list rows straight from the adapter and tap rows
 * through the ListView shadow, idling the main looper so click handlers run. Calls to
 * server.define change which services the account sees, and their tags, before the next sign-in or
 * refresh. The checks cover row content, the description dialog and its action button,
 * authorisation toasts, services that open by themselves, and refresh or closed-session handling.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTabTest {
    /**
     * The refresh test replaces this with a new instance partway through, so stopServer stops
     * whichever server is current at the end.
     */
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
     * Looks the services child up by its tab tag in the tab host's LocalActivityManager; the cast
     * fails if that tab holds another activity type.
     */
    static ServicesActivity services(MainActivities main) {
        return (ServicesActivity) main.getLocalActivityManager().getActivity("services");
    }

    /**
     * Asks the adapter for the row with no convertView, so each call inflates a fresh view from
     * the adapter's data at that moment; the refresh test polls this until the new name appears.
     */
    static View row(ServicesActivity services, int position) {
        ListView list = services.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks through the ListView shadow, then idles the main looper so anything the click handler
     * posts (dialog, toast, tab switch) has run before the caller asserts.
     */
    static void tap(ServicesActivity services, int position) {
        shadowOf(services.getListView()).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    /** The service description dialog that is showing (under the sign-in's message), or null. */
    static Dialog descriptionShowing() {
        // getShownDialogs also returns dialogs that were dismissed, so each one must still be
        // showing, and only a dialog holding the service action button counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.serviceActionButton) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Seeds 150 scans into service 3's saved-scans database before the main screen opens, then
     * checks the rows, the last-update line, and that the dialog's action button switches to the
     * scan tab.
     */
    @Test
    public void theListShowsEachServiceAndATapShowsTheDescriptionThenOpensTheScanTab() throws Exception {
        TorvoVia login = AppFlow.typeAndSignIn("demo@example.com", "Demo123!");
        Intent opened = AppFlow.nextStarted(login);
        AppSettings parts = TorvoVia.session.currentSession.findService("3");
        // The scans table is created from the sql_scans_table string resource, and the database is
        // closed again before the tabs open and read it.
        SQLiteDatabase saved = TorvoVia.openLoginDatabase(login, parts.getScansDbPath(login), R.string.sql_scans_table, null);
        for (int i = 0; i < 150; i++) {
            ContentValues scan = new ContentValues();
            scan.put("tid", "P-" + i);
            saved.insert("scanData", null, scan);
        }
        saved.close();
        MainActivities main = AppFlow.open(opened);
        ServicesActivity services = services(main);

        View checkIn = row(services, 1);
        assertEquals("Check-in", ((TextView) checkIn.findViewById(R.id.primaryText)).getText().toString());
        assertEquals("Records every code with a note.", ((TextView) checkIn.findViewById(R.id.secondaryText)).getText().toString());
        assertNotNull(((ImageView) checkIn.findViewById(R.id.primaryIcon)).getDrawable());
        assertEquals(View.GONE, checkIn.findViewById(R.id.helpLayout).getVisibility());
        // Row 2 is service 3, Parts (offline), whose 150 seeded scans are shown capped as "99+"
        // rather than as 150; row 1 has none seeded and keeps its help layout GONE.
        assertEquals("99+", ((TextView) row(services, 2).findViewById(R.id.helpText)).getText().toString());
        assertTrue(((TextView) services.findViewById(R.id.servicesLastUpdate)).getText().toString()
                .startsWith(services.getString(R.string.services_last_update) + " "));

        tap(services, 1);
        Dialog description = descriptionShowing();
        TextView title = description.findViewById(R.id.appTitleTextOnly);
        assertEquals("Check-in", title.getText().toString());
        // The title's left compound drawable must come from icon_services_active; the drawable
        // shadow records the resource id it was created from.
        assertEquals(R.drawable.icon_services_active, shadowOf(title.getCompoundDrawables()[0]).getCreatedFromResId());
        description.findViewById(R.id.serviceActionButton).performClick();
        ShadowLooper.idleMainLooper();

        // Row 1 is service 2, so its action button makes service 2 active and moves to the scan
        // tab.
        assertEquals("scan", main.getTabHost().getCurrentTabTag());
        assertEquals("2", main.activeService.id);
    }

    @Test
    public void anUnauthorisedServiceShowsItsNoteAndAWebViewServiceOpensItsPage() throws Exception {
        // Service 1 is unauthorised with a note, service 3 is unauthorised without one, and a new
        // webview-type service 4 is added to the account's list, so it appears as row 3.
        server.define("service.1.tag.authorized=0\nservice.1.tag.authorized_note=Ask your administrator.\nservice.3.tag.authorized=0\n"
                + "service.4.name=Portal\nservice.4.type=webview\nservice.4.description=<curl>http://127.0.0.1:8765/help</curl>\n"
                + "account.1.services=1,2,3,4");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        ServicesActivity services = services(main);

        tap(services, 0);
        assertEquals("Ask your administrator.", ShadowToast.getTextOfLatestToast());
        tap(services, 2);
        // With no note defined for service 3, the toast falls back to the generic unauthorised
        // string, a space and the service name.
        assertEquals(services.getString(R.string.services_unauthorized_for_service) + " Parts (offline)", ShadowToast.getTextOfLatestToast());
        // Neither refused tap makes any service active.
        assertNull(main.activeService);

        // Tapping the webview service starts XCallbackWebViewActivity from the tab host and makes
        // service 4 active.
        tap(services, 3);
        Intent page = AppFlow.nextStarted(main);
        assertEquals(XCallbackWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("4", main.activeService.id);
    }

    @Test
    public void aSingleServiceOneMarkedAlwaysOrOnceTheFirstTimeAndTheKioskServiceOpenByThemselves() throws Exception {
        // This account has a single service, so its description is already showing after sign-in
        // with no tap; its button opens service 2 on the scan tab.
        MainActivities single = AppFlow.signIn("limited@example.com", "Limit123!");
        descriptionShowing().findViewById(R.id.serviceActionButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2", single.activeService.id);
        assertEquals("scan", single.getTabHost().getCurrentTabTag());

        // With always, service 3's description opens by itself on two sign-ins in a row; with
        // once, it opens on the first sign-in after the change and not on the next.
        server.define("service.3.tag.autoOpenFlag=always");
        assertNotNull(descriptionShowingAfterSignIn());
        assertNotNull(descriptionShowingAfterSignIn());
        server.define("service.3.tag.autoOpenFlag=once");
        assertNotNull(descriptionShowingAfterSignIn());
        assertNull(descriptionShowingAfterSignIn());

        // Giving service 1 a kiosk configuration and picking it saves "1" as the kiosk state, so
        // the next sign-in shows service 1's description and its button makes it active again.
        server.define("service.1.tag.kiosk_mode_config={\"manual_input\":true}");
        MainActivities kiosk = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(kiosk, "Ticket check");
        assertEquals("1", ScanHistory.getSavedKioskState());
        AppFlow.forgetStarted();
        MainActivities again = AppFlow.signIn("demo@example.com", "Demo123!");
        descriptionShowing().findViewById(R.id.serviceActionButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", again.activeService.id);
    }

    /**
     * Dismisses every shown dialog so none left from the previous sign-in can match, signs in
     * again, and returns the description that opened by itself, if any; such a dialog must be for
     * Parts (offline), the service whose flag is set.
     */
    private static Dialog descriptionShowingAfterSignIn() throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        AppFlow.forgetStarted();
        AppFlow.signIn("demo@example.com", "Demo123!");
        Dialog description = descriptionShowing();
        if (description != null) {
            assertEquals("Parts (offline)", ((TextView) description.findViewById(R.id.appTitleTextOnly)).getText().toString());
        }
        return description;
    }

    @Test
    public void theRefreshButtonReloadsTheServicesShowsANewMessageAndAClosedSessionEndsTheTabs() throws Exception {
        server.define("service.5.name=Gate\naccount.1.services=1,2,3,5");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Gate");
        ServicesActivity services = AppFlow.tab(main, "services");
        // The rename happens only on the server, after the list has loaded, so the new name can
        // reach the row only through the refresh.
        server.define("service.2.name=Guest check-in");

        main.getWindow().findViewById(R.id.appTitleMenu).performClick();
        AppFlow.waitFor(() -> "Guest check-in".equals(((TextView) row(services, 1).findViewById(R.id.primaryText)).getText().toString()));
        assertTrue(AppFlow.alertShows("Services updated."));
        // The refresh keeps the picked service active.
        assertEquals("5", main.activeService.id);

        // A newly started server takes over, and the next tap on the refresh button ends the
        // services tab and shows a toast starting with "Session Closed".
        server.stop();
        server = AppServer.start();
        main.getWindow().findViewById(R.id.appTitleMenu).performClick();
        // The services tab finishes, and with it (Activity.finishFromChild) the tab host; Robolectric's
        // Activity.finish does not hand a child's finish to its parent, so only the tab is seen ending.
        AppFlow.waitFor(services::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Session Closed"));
    }
}
