/*
 * Checks the Bluetooth scanner path with Robolectric's Bluetooth shadows. Setup grants the
 * Bluetooth and location permissions and pairs one scanner with an enabled adapter. connect opens
 * the Bluetooth screen from the settings tab, picks the scanner, waits for the connection and
 * returns a stream feeding the socket's input. What a test writes there goes to the app as the
 * scanner's reads. The tests check the fields sent with a scan and that values split at each
 * carriage return, even when one arrives in two writes.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth scanner screen (job 4): a paired serial scanner is connected and what it reads arrives as scans. */
@RunWith(RobolectricTestRunner.class)
public class ScanBluetoothTest {
    private AppServer server;
    /**
     * The one paired device; its name and address are what the scans must carry.
     */
    private BluetoothDevice scanner;

    @Before
    public void startServerAndPairAScanner() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        // Grants both the older Bluetooth permissions and the newer scan and connect ones, plus
        // location, so the screen is not held up asking for any of them at runtime.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scanner).setName("Ring scanner");
        shadowOf(scanner).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        // The scanner is the only bonded device on an enabled adapter, so the screen lists it
        // without discovery.
        shadowOf(radio).setBondedDevices(Set.of(scanner));
    }

    @After
    public void stopServer() throws Exception {
        // connectedThread is static, so a connection left open would outlive this test; it is null
        // when no test connected.
        if (BluetoothActivity.connectedThread != null) {
            BluetoothActivity.connectedThread.cancel();
        }
        server.stop();
    }

    /** Opens the Bluetooth screen from the settings tab's switch and connects to the paired scanner. */
    private OutputStream connect(MainActivities main) throws Exception {
        OptionsActivity settings = AppFlow.tab(main, "settings");
        settings.findViewById(R.id.optionsBluetooth).findViewById(R.id.cardViewRightSide).performClick();
        Intent opened = AppFlow.nextStarted(settings);
        BluetoothActivity screen = AppFlow.open(opened);
        ListView devices = screen.getListView();
        // The scanner is expected at position 1 of the list, and clicking that position starts the
        // connection.
        assertTrue(((TextView) devices.getAdapter().getView(1, null, devices)).getText().toString().startsWith("Ring scanner"));
        shadowOf(devices).performItemClick(1);
        // The connection is made off the main thread, so the test waits until the screen reports
        // it connected.
        AppFlow.waitFor(() -> BluetoothActivity.isConnected(screen));
        screen.finish();
        // The screen is closed and the scan tab shown before any reads arrive.
        AppFlow.tab(main, "scan");
        // Bytes written to this feeder are what the app reads from the connected socket.
        return shadowOf(BluetoothActivity.connectThread.getSocket()).getInputStreamFeeder();
    }

    @Test
    public void whatAPairedScannerReadsArrivesAsAScan() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        OutputStream scannerReads = connect(main);

        // The carriage return ends the value; without it the read would wait for more.
        scannerReads.write("T1002\r".getBytes(StandardCharsets.US_ASCII));
        scannerReads.flush();

        assertEquals("Child ticket", ScanFlow.text(ScanFlow.result("T1002")));
        AppServer.Scan scan = server.scans().get(0);
        assertEquals("bluetooth_scan", scan.fields.get("capture_type"));
        // The scan carries the device's name and address as fields next to the bluetooth_scan
        // capture type.
        assertEquals("Ring scanner", scan.fields.get("blue_device_name"));
        assertEquals("00:11:22:33:44:55", scan.fields.get("blue_device_mac"));
    }

    @Test
    public void valuesAreSplitAtEachCarriageReturnHoweverTheyAreRead() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        OutputStream scannerReads = connect(main);
        List<String> sent = new ArrayList<>();

        // "A-1\rA-2\rA-" gives two values at once, and "A-" is held until the next write adds
        // "3\r" to make A-3.
        scannerReads.write("A-1\rA-2\rA-".getBytes(StandardCharsets.US_ASCII));
        scannerReads.flush();
        AppFlow.waitFor(() -> scansSent(sent) == 2);
        scannerReads.write("3\r".getBytes(StandardCharsets.US_ASCII));
        scannerReads.flush();
        AppFlow.waitFor(() -> scansSent(sent) == 3);

        assertEquals(List.of("A-1", "A-2", "A-3"), sent);
    }

    private static int scansSent(List<String> into) {
        // The list is rebuilt from every broadcast so far on each call, so repeated polling never
        // counts a scan twice.
        into.clear();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION".equals(intent.getAction())) {
                into.add(intent.getStringExtra("EXTRA_SCAN_VALUE"));
            }
        }
        return into.size();
    }
}
