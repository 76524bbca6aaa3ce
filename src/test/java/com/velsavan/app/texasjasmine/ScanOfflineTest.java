/*
 * Covers scans that are stored on the device instead of reaching the server. Three cases are
 * exercised: clicking the settings tab's on-server checkbox, a send that fails (the result shows
 * the global error title), and deleting a saved scan from its own result. Saved scans later go up
 * from the settings tab's upload view or, for emergency scans, from the scan tab's count label.
 * Because uploads and saves finish asynchronously, the tests poll the saved counts with
 * AppFlow.waitFor and then check what the server holds. DEPOTS is defined on a new server before
 * each test.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.velsavan.appserver.AppServer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline (job 7): scans the server does not get are saved on the device, can be deleted there, and go up
 * later from the settings tab or the scan tab's upload of the emergency scans.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanOfflineTest {
    /** Record services without auto sync (their saved scans wait for an upload); "Far away" has no connection. */
    private static final String DEPOTS = "service.14.name=Depot\nservice.14.type=record\nservice.14.tag.auto_sync_up_url=0\n"
            + "service.14.tag.editlevel=full\n"
            + "service.15.name=Far away\nservice.15.type=record\nservice.15.tag.auto_sync_up_url=0\n"
            + "service.15.tag.baseurl=http://127.0.0.1:9/scan\naccount.1.services=1,14,15";
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        // DEPOTS keeps service 1 on the account next to the two depots, so one test can still pick
        // Ticket check.
        server.define(DEPOTS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Clicks the settings tab's on-server checkbox, which these tests use to scan offline. The
     * looper is drained so the dialog raised by the change exists, and that dialog is dismissed
     * before scanning goes on.
     */
    private static void scanOffline(MainActivities main) throws InterruptedException {
        OptionsActivity settings = AppFlow.tab(main, "settings");
        settings.findViewById(R.id.optionsOnServerCB).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void scansMadeOfflineAreSavedAndUploadedFromTheSettingsTab() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Depot");
        scanOffline(main);

        ScanFlow.typeOnManualTab(main, "D-1");
        Dialog result = ScanFlow.result("D-1");
        // In offline mode the result says the scan was recorded to the device, with a warning icon
        // rather than a success icon.
        assertEquals("Recorded to device", ScanFlow.text(result));
        assertEquals(R.drawable.ic_state_warning_24dp, ScanFlow.icon(result));
        result.findViewById(R.id.nextScan).performClick();
        // After Next, exactly one scan is saved on the device and the server has received none.
        assertEquals(1, MainActivities.countSavedScans());
        assertEquals(0, server.scans().size());

        OptionsActivity settings = AppFlow.tab(main, "settings");
        View upload = settings.findViewById(R.id.optionsUploadScans);
        // The upload view is visible because a saved scan is waiting.
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();

        // The upload finishes asynchronously, so the test polls until no saved scan is left. Only
        // then does it check that D-1 reached the server and that uploadRetryCount stayed at zero.
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 0);
        assertEquals("D-1", server.scans().get(0).tid);
        assertEquals(0, main.uploadRetryCount.intValue());
    }

    @Test
    public void aScanThatCouldNotBeSentIsSavedByItsButtonOrInAutoSaveMode() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Far away");

        ScanFlow.typeOnManualTab(main, "F-1");
        Dialog failed = ScanFlow.result("F-1");
        assertEquals(main.getString(R.string.global_error), ScanFlow.title(failed));
        // A failed send shows the save buttons. Save now stores the scan, and the test waits for
        // the count to reach one because saving is not immediate.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.scanSaveButtons).getVisibility());
        failed.findViewById(R.id.saveScanNow).performClick();
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 1);

        // After auto-next mode 2 is picked, the failed F-2 result is saved without any tap. The
        // test lets a second of main-looper time pass, then waits for the saved count to reach
        // two.
        ScanFlow.pickAutoNext(main, 2);
        ScanFlow.typeOnManualTab(main, "F-2");
        ScanFlow.result("F-2");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 2);
    }

    @Test
    public void aSavedScanCanBeDeletedFromItsResult() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        // Sound capture starts before the scan. heard() is read once right after the result, so
        // the later assertion sees only the sound of the delete.
        ScanFlow.hearSounds();
        AppFlow.pickService(main, "Depot");
        scanOffline(main);
        ScanFlow.typeOnManualTab(main, "D-2");
        Dialog result = ScanFlow.result("D-2");
        ScanFlow.heard();

        // A saved scan's result shows Done. Here Done deletes the scan: the count drops to zero,
        // the trash sound plays and a toast confirms the deletion.
        assertEquals(View.VISIBLE, result.findViewById(R.id.doneScan).getVisibility());
        result.findViewById(R.id.doneScan).performClick();

        assertEquals(0, MainActivities.countSavedScans());
        assertEquals(List.of("trash"), ScanFlow.heard());
        assertEquals(main.getString(R.string.search_scans_panel_scan_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScanTabUploadsTheEmergencyScans() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        // Ticket check scanned in offline mode becomes an emergency scan counted by EmergencyMode,
        // which makes the scan tab's emergency count label visible.
        scanOffline(main);
        ScanFlow.typeOnManualTab(main, "T1001");
        ScanFlow.result("T1001").findViewById(R.id.nextScan).performClick();

        ScanActivity scan = AppFlow.tab(main, "scan");
        View emergency = scan.findViewById(R.id.emergencyScanCountLabel);
        assertEquals(View.VISIBLE, emergency.getVisibility());
        // The label opens a confirmation dialog, and its positive button starts the upload. The
        // test then waits for EmergencyMode's count to reach zero and for T1001 to appear on the
        // server.
        emergency.performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        AppFlow.waitFor(() -> EmergencyMode.countSavedScans() == 0);
        assertTrue(server.scans().stream().anyMatch(s -> s.tid.equals("T1001")));
    }
}
