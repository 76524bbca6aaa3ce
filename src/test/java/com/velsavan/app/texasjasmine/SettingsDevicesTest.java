/*
 * Checks the settings tab rows for Bluetooth scanners and NFC, with permissions, NFC hardware and
 * adapter state set through shadows. Each test signs in against a fresh local AppServer, picks
 * Check-in and opens the settings tab. The Bluetooth test shows the row requests permissions while
 * they are missing and starts BluetoothActivity once they are granted. The NFC test shows the row
 * reflecting the adapter's enabled state after the tab is reopened, and opening the system NFC
 * settings when tapped.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The settings tab's Bluetooth scanner and NFC rows; Robolectric's shadows stand in for the device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDevicesTest {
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
    public void bluetoothAsksForItsPermissionsBeforeItOpensTheBluetoothScreen() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        OptionsActivity settings = AppFlow.tab(main, "settings");
        View row = settings.findViewById(R.id.optionsBluetooth);
        CompoundButton toggle = row.findViewById(R.id.cardViewRightSide);
        assertEquals(View.VISIBLE, row.getVisibility());

        // With the permissions missing, the toggle stays unchecked and the tab host requests
        // Bluetooth scan, connect and fine location under request code 0.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        ShadowActivity.PermissionsRequest asked = shadowOf((Activity) main).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)));
        // Drains every activity started so far and requires each to have no component, so no
        // explicit activity such as BluetoothActivity was launched before the grant.
        for (Intent next; (next = shadowOf((Activity) main).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }

        // With all six permissions granted, a tap on the row starts BluetoothActivity from the
        // settings activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        row.performClick();
        assertEquals(BluetoothActivity.class.getName(), AppFlow.nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void nfcShowsTheReadersStateAndOpensTheDevicesNfcSettings() throws Exception {
        // Both the hardware flag and the package manager's NFC feature are set before sign-in; the
        // row is then visible, with the adapter disabled, the toggle off and the disabled text
        // shown.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        OptionsActivity settings = AppFlow.tab(main, "settings");
        View row = settings.findViewById(R.id.optionsNfc);
        assertEquals(View.VISIBLE, row.getVisibility());
        CompoundButton toggle = row.findViewById(R.id.cardViewRightSide);
        TextView status = settings.findViewById(R.id.optionsNfcStatus);
        assertFalse(toggle.isChecked());
        assertEquals(Html.fromHtml(settings.getString(R.string.settings_nfc_disabled_title)).toString(), status.getText().toString());

        // The tap only opens the system NFC screen; enabling the adapter afterwards shows up after
        // leaving and reopening the tab, which updates the same toggle and status views.
        row.performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, AppFlow.nextStarted(settings).getAction());
        shadowOf(NfcAdapter.getDefaultAdapter(settings)).setEnabled(true);
        AppFlow.tab(main, "scan");
        AppFlow.tab(main, "settings");
        assertTrue(toggle.isChecked());
        assertEquals(Html.fromHtml(settings.getString(R.string.settings_nfc_enabled)).toString(), status.getText().toString());
    }
}
