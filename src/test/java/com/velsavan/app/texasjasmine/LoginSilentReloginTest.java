/*
 * Checks that a scan refused for an unknown token leads to a sign-in with no user action.
 * Restarting AppServer after sign-in makes the session's token unknown to it. After a manual scan,
 * the test waits for a new token, checks that later requests carry it and that the Check-in
 * service stays active. The refused scan is not stored, and the next scan is.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reply with [cr_error_2003] (the session's token is no longer known) signs in again without the user. */
@RunWith(RobolectricTestRunner.class)
public class LoginSilentReloginTest {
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
    public void aScanThatTheServerRefusesForItsTokenSignsInAgainAndTheNextScanIsRecorded() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        // Kept so the test can wait until the sign-in run by the app replaces it.
        String oldToken = TorvoVia.session.currentSession.token;
        server.stop();
        // The new server has issued no tokens, so the old one is refused on the next request.
        server = AppServer.start();

        ScanFlow.typeOnManualTab(main, "C-1");
        AppFlow.waitFor(() -> !oldToken.equals(TorvoVia.session.currentSession.token));
        // The new token must also be in the parameters sent with later requests, not just in the
        // session.
        assertEquals(TorvoVia.session.currentSession.token, TorvoVia.session.requestParams.get("token"));
        assertEquals("2", main.activeService.id);
        // The scan sent with the old token is not stored; the app does not resend it after the new
        // sign-in.
        assertTrue(server.scans().isEmpty());

        Dialog refused = ScanFlow.result("C-1");
        refused.findViewById(R.id.nextScan).performClick();
        ScanFlow.typeOnManualTab(main, "C-2");
        ScanFlow.result("C-2");
        assertEquals("C-2", server.scans().get(0).tid);
    }
}
