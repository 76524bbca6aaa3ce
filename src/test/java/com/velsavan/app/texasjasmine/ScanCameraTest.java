/*
 * Checks the camera scan path when the scan engine reports no activation. The device has a camera
 * and the camera permission, and service 2 defines a decoder URL. The scan tab then shows the
 * no-engine label. A click on the launch button opens no scanner dialog, and the server records no
 * scans. Before each test the class calls AppFlow.newProcess and starts a server, and it stops the
 * server after.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.torvovia.libs.scanengine.ScanEngine;
import com.velsavan.appserver.AppServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Camera scan (job 2): the decoder licence stays refused, so the scan tab takes its not-activated path. */
@RunWith(RobolectricTestRunner.class)
public class ScanCameraTest {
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
    public void withoutTheDecoderLicenceTheScanTabSaysSoAndATapStartsNoScan() throws Exception {
        // a device with a camera, the permission granted, and a service that scans with the decoder
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        server.define("service.2.tag.swift_decoder_url=${server}/decoder");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        ScanActivity scan = AppFlow.tab(main, "scan");
        // Waits until the shared scanner has chosen the swift engine, so the click below goes down
        // the decoder path and not another engine's.
        AppFlow.waitFor(() -> ScanActivity.sharedScanner.usesSwiftEngine());

        scan.findViewById(R.id.launchScanner).performClick();
        // Runs main-looper tasks posted up to one second ahead, so anything the click schedules
        // has had its chance to open a dialog or send a scan before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertFalse(ScanEngine.isActivated(scan));
        assertNull(ScanEngine.getInstance(scan));
        assertEquals(scan.getString(R.string.scan_dialog_no_scan_engine), ((TextView) scan.findViewById(R.id.scanServiceLabel)).getText().toString());
        assertFalse(ScanActivity.sharedScanner.isDialogShowing());
        // Nothing reaches the server when the engine is missing.
        assertEquals(0, server.scans().size());
    }
}
