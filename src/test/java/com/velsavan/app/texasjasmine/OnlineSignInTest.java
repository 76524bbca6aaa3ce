/*
 * Checks the online sign-in against AppServer. A right password opens the services tab with the
 * account's three services and sets a session, and a wrong one shows the server's message in an
 * alert, starts nothing and leaves no session. An empty password or a blank username is refused
 * with a toast and no request. Scans counted on the device stay with each account: the limit
 * reached by one account still holds after another account signs in and out.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineSignInTest {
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
    public void signInOpensTheServicesTabWithTheAccountsServices() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");

        assertEquals("services", main.getTabHost().getCurrentTabTag());
        ServicesActivity services = (ServicesActivity) main.getLocalActivityManager().getActivity("services");
        assertNotNull(services);
        ListView list = services.getListView();
        // The demo account has three services on the test server, so the list shows all three.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(TorvoVia.session.currentSession != null);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStaysOnTheSignInScreen() throws Exception {
        TorvoVia login = AppFlow.typeAndSignIn("demo@example.com", "Wrong123!");

        AppFlow.alertShowing("Incorrect username or password.");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(TorvoVia.session.currentSession);
    }

    @Test
    public void anEmptyOrBlankFieldIsRefusedWithoutARequest() throws Exception {
        // One pair has an empty password and the other a username of one space, so blank text is
        // refused the same way as empty text.
        for (String[] typed : new String[][] { { "demo@example.com", "" }, { " ", "Demo123!" } }) {
            TorvoVia login = AppFlow.typeAndSignIn(typed[0], typed[1]);

            assertEquals(login.getString(R.string.login_empty_credentials), ShadowToast.getTextOfLatestToast());
            assertNull(login.request);
        }
    }

    private static UserSession signInAs(String username, String password) throws Exception {
        // The assertion makes a failed sign-in fail here, so the session read next is the new one.
        assertNotNull(AppFlow.nextStarted(AppFlow.typeAndSignIn(username, password)));
        return TorvoVia.session.currentSession;
    }

    @Test
    public void theScansCountedOnTheDeviceAreKeptForEachAccountAcrossSignIns() throws Exception {
        UserSession limited = signInAs("limited@example.com", "Limit123!");
        // Three counted scans are enough for the limited account to reach its limit.
        limited.addScans(3, 0);
        assertTrue(limited.isScanLimitReached());

        assertFalse(signInAs("demo@example.com", "Demo123!").isScanLimitReached());
        // Signing in again as the limited account finds the count it had before the demo account
        // signed in.
        assertTrue(signInAs("limited@example.com", "Limit123!").isScanLimitReached());
    }
}
