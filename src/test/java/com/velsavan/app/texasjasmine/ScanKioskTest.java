/*
 * Checks kiosk mode as set by a service's kiosk_mode_config JSON. Service 21 (account 1) sets PIN
 * 4321, screen pinning and a scans label, and service 22 (account 2) sets a
 * session_refresh_timeout. Picking Lobby shows the kiosk home page, hides the tab bar, enters lock
 * task mode and saves "21" as the kiosk state; the right PIN undoes all four. A saved state brings
 * Lobby back on the scan tab after a new process and sign-in. An expired kiosk session gets a new
 * token around the next scan.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Kiosk mode (job 13): the scan tab locks behind a PIN, pins the screen, comes back after a restart and re-signs in. */
@RunWith(RobolectricTestRunner.class)
public class ScanKioskTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        server.define("service.21.name=Lobby\nservice.21.type=record\naccount.1.services=1,21\nservice.21.tag.kiosk_mode_config="
                + "{\"pin\":\"4321\",\"android_screen_pinning\":true,\"scans_label\":\"Guests\"}\n"
                + "service.22.name=Hall\nservice.22.type=record\naccount.2.services=2,22\nservice.22.tag.kiosk_mode_config="
                + "{\"session_refresh_timeout\":0.0001}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Lock task mode is Android's screen pinning, so this reports whether the kiosk pinned the
     * screen.
     */
    private static boolean pinned(MainActivities main) {
        return ((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode();
    }

    /**
     * keys are view ids of PIN pad buttons, clicked in the given order.
     */
    private static void press(ScanActivity scan, int... keys) {
        for (int key : keys) {
            scan.findViewById(key).performClick();
        }
    }

    @Test
    public void theKioskLocksTheScanTabUntilItsPinIsEntered() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Lobby");
        ScanActivity scan = AppFlow.tab(main, "scan");

        assertEquals(View.VISIBLE, scan.findViewById(R.id.kioskModeHome).getVisibility());
        CustomWebView page = scan.findViewById(R.id.kioskModeWebView);
        assertEquals("file:///android_asset/www/kiosk_default.html", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.GONE, main.getTabWidget().getVisibility());
        assertTrue(pinned(main));
        assertEquals("21", ScanHistory.getSavedKioskState());

        // While the kiosk is locked, the title menu button opens the PIN pad.
        main.getWindow().findViewById(R.id.appTitleMenu).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.kioskModePinPad).getVisibility());
        // 1, 1 does not match 4321, so the label switches to the wrong-PIN title and the kiosk
        // stays locked.
        press(scan, R.id.kioskModePin1, R.id.kioskModePin1, R.id.kioskModePinSubmit);
        assertEquals(main.getString(R.string.kiosk_wrong_pin_title), ((TextView) scan.findViewById(R.id.kioskModePinLabel)).getText().toString());
        // 4, 3, 2, 1 and submit match the configured PIN and leave kiosk mode.
        press(scan, R.id.kioskModePin4, R.id.kioskModePin3, R.id.kioskModePin2, R.id.kioskModePin1, R.id.kioskModePinSubmit);

        assertEquals(View.GONE, scan.findViewById(R.id.kioskModeHome).getVisibility());
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());
        assertFalse(pinned(main));
        // Leaving the kiosk clears the saved state, so a later start does not reopen it.
        assertNull(ScanHistory.getSavedKioskState());
    }

    @Test
    public void aKioskLeftOpenComesBackAtTheNextStart() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Lobby");
        // Nothing left kiosk mode, so "21" stays saved while the activity finishes.
        main.finish();
        // Drains every started-activity intent queued on the shadow application, so none of them
        // is read later as a start of the next run.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the earlier run's started activities are gone with its process
        }

        AppFlow.newProcess();
        MainActivities again = AppFlow.signIn("demo@example.com", "Demo123!");
        // The test does not pick a service here: after sign-in it expects the app to restore the
        // saved kiosk service and switch to the scan tab by itself.
        AppFlow.waitFor(() -> again.activeService != null && again.isCurrentTab("scan"));

        assertEquals("Lobby", again.activeService.name);
        ScanActivity scan = AppFlow.tab(again, "scan");
        assertTrue(scan.scanHistory.isKioskActive());
    }

    @Test
    public void anExpiredKioskSessionSignsInAgainBeforeTheNextScan() throws Exception {
        // The limited account owns Hall, whose session_refresh_timeout is set very small.
        MainActivities main = AppFlow.signIn("limited@example.com", "Limit123!");
        AppFlow.pickService(main, "Hall");
        // Keeps the current token, so a changed token later shows that a new sign-in took place.
        String token = TorvoVia.session.currentSession.token;
        Thread.sleep(1100);
        ScanFlow.typeOnManualTab(main, "H-1");

        // The new sign-in is expected once next scan is clicked, not before.
        ScanFlow.result("H-1").findViewById(R.id.nextScan).performClick();

        AppFlow.waitFor(() -> !token.equals(TorvoVia.session.currentSession.token));
        assertNotEquals(token, TorvoVia.session.currentSession.token);
        ScanActivity scan = AppFlow.tab(main, "scan");
        // Waits for the scan history to finish updating, then checks that the kiosk is still
        // active after the new sign-in.
        AppFlow.waitFor(() -> !scan.scanHistory.isUpdating());
        assertTrue(scan.scanHistory.isKioskActive());
    }
}
