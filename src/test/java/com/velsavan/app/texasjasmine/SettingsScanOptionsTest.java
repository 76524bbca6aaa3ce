/*
 * Checks that options on the settings tab change what the scan code and the window actually use,
 * and that a service's fixed tags override the user's choices. wedgeScan feeds scans as key events
 * to the tab host, and server.scans shows when they arrive. Vibration is read from the Vibrator
 * shadow, and scanner flags are read by reflection from ScanActivity.sharedScanner. One test flips
 * eleven options in turn and checks which of them survive a service switch. Another defines a
 * locked service and checks that the matching boxes are checked and disabled.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings tab's scan options: each one changes what the scan code reads; a service's locks hold. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScanOptionsTest {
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

    /** A keyboard-wedge scanner types the code and Enter on the scan tab. */
    private static void wedgeScan(MainActivities main, int... keys) {
        // Sends only ACTION_DOWN events, one per key, to the tab host and ends with Enter; idling
        // the main looper lets the scan handling run.
        for (int key : keys) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first scan, with vibration off, records 0 ms; the result dialog is closed with its
     * next-scan button, the checkbox is turned on, and the second scan vibrates for 100 ms.
     */
    @Test
    public void turningVibrationOnMakesTheNextScanVibrate() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        wedgeScan(main, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1);
        AppFlow.waitFor(() -> server.scans().size() == 1);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.nextScan) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.nextScan).performClick();

        OptionsActivity settings = AppFlow.tab(main, "settings");
        settings.findViewById(R.id.optionsVibrateCB).performClick();
        AppFlow.tab(main, "scan");
        wedgeScan(main, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_2);
        AppFlow.waitFor(() -> server.scans().size() == 2);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void eachOptionChangesWhatTheScanCodeReadsAndTheStoredOnesOutliveTheService() throws Exception {
        // Registers the camera feature and a front-facing lens as camera id 1 before sign-in,
        // ahead of the front-camera option being clicked.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        OptionsActivity settings = AppFlow.tab(main, "settings");
        // Each checkbox is clicked once from its starting state, with the looper idled between
        // clicks; the results are sound off, hardware scan on, screen kept on, orientation locked,
        // offline, duplicates saved on the device, and a location service set.
        for (int id : new int[]{R.id.optionsSoundCB, R.id.optionsFlashlightCB, R.id.optionsFrontCameraCB, R.id.optionsContinuousFocusCB,
                R.id.optionsInvertScanCB, R.id.optionsDisableCameraScanCB, R.id.optionsKeepScreenOnCB, R.id.optionsRotationCB,
                R.id.optionsOnServerCB, R.id.optionsInvalidSavedDuplicateCB, R.id.optionsGpsCB}) {
            settings.findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertFalse(main.soundEnabled);
        assertTrue(OptionsActivity.isHardwareScanEnabled());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(TorvoVia.isOrientationLocked());
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        assertFalse(main.online);
        assertFalse(main.activeService.isOnlineScanning());
        assertTrue(main.activeService.deviceDuplicateScans);
        assertNotNull(MainActivities.locationService);

        AppFlow.tab(main, "scan");
        // Once the scan tab is shown, the shared scanner holds each of these five flags as true.
        for (String read : new String[]{"flashOn", "frontCamera", "contiFocus", "invertScan", "gpsOn"}) {
            assertTrue(read, (Boolean) ReflectionHelpers.getField(ScanActivity.sharedScanner, read));
        }

        // Switching away and back keeps sound off and offline; clicking rotation again unlocks
        // orientation and requests SCREEN_ORIENTATION_USER.
        AppFlow.pickService(main, "Ticket check");
        AppFlow.pickService(main, "Check-in");
        assertFalse(main.soundEnabled);
        assertFalse(main.online);
        settings = AppFlow.tab(main, "settings");
        settings.findViewById(R.id.optionsRotationCB).performClick();
        assertFalse(TorvoVia.isOrientationLocked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, main.getRequestedOrientation());
    }

    @Test
    public void theServicesLocksHoldWhereTheScanCodeReads() throws Exception {
        // Service 4's tags fix online scanning, camera blocking, inverted barcodes, GPS, duplicate
        // scans and auto-next mode 2.
        server.define("account.1.services=1,2,3,4\nservice.4.name=Locked\nservice.4.type=record\nservice.4.tag.online_only=1\n"
                + "service.4.tag.block_camera_scan=1\nservice.4.tag.inverted_barcode=1\nservice.4.tag.gps_prop_enabled=1\n"
                + "service.4.tag.duplicatescans=0\nservice.4.tag.auto_next_scan=2");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Locked");
        OptionsActivity settings = AppFlow.tab(main, "settings");
        // Each box a tag fixes is shown checked and disabled, so the user cannot change it.
        for (int id : new int[]{R.id.optionsOnServerCB, R.id.optionsDisableCameraScanCB, R.id.optionsInvertScanCB, R.id.optionsGpsCB,
                R.id.optionsInvalidSavedDuplicateCB}) {
            CompoundButton locked = settings.findViewById(id);
            assertTrue(locked.isChecked() && !locked.isEnabled());
        }
        // The auto-next row answers with the preselected toast and the mode stays at 2; the
        // service's values and the shared scanner's invert and GPS flags follow the tags.
        SettingsTabTest.row(settings, settings.getString(R.string.settings_auto_scan_title) + ": ").performClick();
        assertEquals(settings.getString(R.string.settings_preselected), ShadowToast.getTextOfLatestToast());
        assertEquals(2, main.autoNextMode);
        assertTrue(main.activeService.isOnlineScanning());
        assertTrue(OptionsActivity.isHardwareScanEnabled());
        assertTrue(main.activeService.deviceDuplicateScans);
        AppFlow.tab(main, "scan");
        assertTrue((Boolean) ReflectionHelpers.getField(ScanActivity.sharedScanner, "invertScan"));
        assertTrue((Boolean) ReflectionHelpers.getField(ScanActivity.sharedScanner, "gpsOn"));
    }
}
