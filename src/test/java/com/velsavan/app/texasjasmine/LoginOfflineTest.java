package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velsavan.appserver.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in from the encrypted copy of the last online sign-in when the server cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class LoginOfflineTest {

    @Before
    public void freshStart() {
        AppFlow.newProcess();
    }

    /** Signs in online once (the server's lifespan for the account given), then the server goes away. */
    private static void signInOnlineThenLoseTheServer(String lifespan) throws Exception {
        AppServer server = AppServer.start();
        try {
            server.define("account.1.lifespan=" + lifespan);
            assertNotNull(AppFlow.nextStarted(AppFlow.typeAndSignIn("demo@example.com", "Demo123!")));
        } finally {
            server.stop();
        }
    }

    /** The main screen's intent, or null when the sign-in screen says there is no connection. */
    private static Intent signInOffline(String password) throws Exception {
        TorvoVia login = AppFlow.typeAndSignIn("demo@example.com", password);
        Intent[] main = new Intent[1];
        String refused = login.getString(R.string.global_internet_fail);
        AppFlow.waitFor(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null || AppFlow.alertShows(refused));
        return main[0];
    }

    @Test
    public void withoutTheServerTheLastSignInOpensTheServicesOfflineWithTheSamePasswordOnly() throws Exception {
        signInOnlineThenLoseTheServer("5 day");

        Intent main = signInOffline("Demo123!");
        assertTrue(main.getBooleanExtra("isOffline", false));
        AppFlow.open(main);
        assertEquals(3, TorvoVia.session.currentSession.services.size());
        assertNull(signInOffline("Other123!"));
    }

    @Test
    public void theOfflineSignInIsRefusedAfterTheLifespanAndALifespanWithoutMetricCountsSeconds() throws Exception {
        signInOnlineThenLoseTheServer("10");
        long signedIn = System.currentTimeMillis();

        assertNotNull(signInOffline("Demo123!"));
        Thread.sleep(Math.max(0, signedIn + 12000 - System.currentTimeMillis()));
        assertNull(signInOffline("Demo123!"));
    }
}
