/*
 * Drives the CRSync service by hand. Each test signs in, picks the Check-in service, runs the
 * service's start command itself and turns off the on-server option in settings, then saves scans
 * on the manual tab so they stay on the device. The tests watch the saved-scan count and the
 * server's scan list. Uploads go through while sync runs, stop while the sync screen's toggle
 * pauses it, and stop with a pause when the server reports the scan limit or session errors three
 * times in a row.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Background sync-up (job 15): the CRSync service sends the scans saved on the device through its sync-up
 * worker, pauses on the server's scan-limit and session errors, and its screen shows and toggles it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanSyncTest {
    private AppServer server;
    /**
     * Kept so the teardown can destroy the service.
     */
    private CRSync sync;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopSyncAndServer() {
        // The field is still null when a test failed before the service existed.
        if (sync != null) {
            sync.onDestroy();
        }
        server.stop();
    }

    /** Picks the service, runs the start command of the CRSync service it started (the system's part) and goes offline. */
    private MainActivities offlineWithSync(String user, String password) throws Exception {
        MainActivities main = AppFlow.signIn(user, password);
        AppFlow.pickService(main, "Check-in");
        AppFlow.waitFor(() -> main.syncTask != null);
        sync = main.syncTask;
        // Without this call the service's loop never starts, and saved scans would stay on the
        // device.
        sync.onStartCommand(new Intent(main, CRSync.class), 0, 1);
        OptionsActivity settings = AppFlow.tab(main, "settings");
        // Clearing the on-server option opens a dialog. The looper is idled so it appears, then it
        // is dismissed before scanning.
        settings.findViewById(R.id.optionsOnServerCB).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        return main;
    }

    private static void saveOffline(MainActivities main, String value) throws InterruptedException {
        ScanFlow.typeOnManualTab(main, value);
        // Idling after the next-scan button lets the saved scan be written before the counts are
        // read.
        ScanFlow.result(value).findViewById(R.id.nextScan).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savedScansGoUpInTheBackgroundUnlessTheSyncScreenPausesIt() throws Exception {
        MainActivities main = offlineWithSync("demo@example.com", "Demo123!");
        saveOffline(main, "S-1");
        // With sync running, the saved scan leaves the device and arrives with auto_sync_scan set
        // to true.
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 0);
        assertEquals("S-1", server.scans().get(0).tid);
        assertEquals("true", server.scans().get(0).fields.get("auto_sync_scan"));

        ScanActivity scan = AppFlow.tab(main, "scan");
        // Tapping the saved-scan count opens the sync screen.
        scan.findViewById(R.id.scanCountLabel).performClick();
        CRSyncActivity screen = AppFlow.open(AppFlow.nextStarted(scan));
        ToggleButton syncUp = screen.findViewById(R.id.crsyncUpToggle);
        assertTrue(syncUp.isChecked());
        // The queue is empty by now, so the progress line shows the no-saved-scans text.
        assertEquals(screen.getString(R.string.crsync_no_saved_scans), ((TextView) screen.findViewById(R.id.crsyncUpProgressText)).getText().toString());
        syncUp.performClick();
        // Turning the toggle off pauses the service itself, not just the screen.
        assertTrue(sync.isScanSyncPaused());
        screen.finish();

        saveOffline(main, "S-2");
        // Three real seconds give a running loop time to upload. Because of the pause, S-2 stays
        // saved and the server still holds one scan.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, MainActivities.countSavedScans());
        assertEquals(1, server.scans().size());

        // Unpausing through the service sends S-2, which becomes the server's second scan.
        sync.setScanSyncPaused(false);
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 0);
        assertEquals("S-2", server.scans().get(1).tid);
    }

    @Test
    public void syncPausesWhenTheServerReportsTheScanLimit() throws Exception {
        MainActivities main = offlineWithSync("limited@example.com", "Limit123!");
        // The scan count is defined after sign-in, so the limit is met by the upload of L-1 and
        // not by signing in.
        server.define("account.2.scancount=3");

        saveOffline(main, "L-1");

        AppFlow.waitFor(() -> sync.isScanSyncPaused());
        assertTrue(SyncStatus.isSyncPaused(main.activeService, false));
        // the pause comes first; the toast is posted to the main thread after it
        AppFlow.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("[cr_error_2066]"));
        // The scan stays saved and the server records nothing.
        assertEquals(1, MainActivities.countSavedScans());
        assertEquals(0, server.scans().size());
    }

    @Test
    public void syncPausesAtTheThirdSessionErrorInARow() throws Exception {
        MainActivities main = offlineWithSync("demo@example.com", "Demo123!");
        // The password is changed, and the server is restarted with the change defined again. The
        // app's session then fails on each upload until the third failure in a row pauses the
        // sync.
        server.define("account.1.password=Changed9!");
        server.stop();
        server = AppServer.start();
        server.define("account.1.password=Changed9!");

        saveOffline(main, "E-1");

        AppFlow.waitFor(() -> sync.isScanSyncPaused());
        assertTrue(SyncStatus.isSyncPaused(main.activeService, false));
        assertEquals(1, MainActivities.countSavedScans());
        // The check is by value rather than by count, so scans from before the restart do not
        // matter.
        assertFalse(server.scans().stream().anyMatch(s -> s.tid.equals("E-1")));
    }
}
