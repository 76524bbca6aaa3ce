/*
 * Checks services whose scans are judged on the device. One is a database service whose values
 * come down when the scan tab's count label is tapped; the other is a record service that accepts
 * any value. Each value is typed on the manual tab, then the result's text and icon and the
 * device's saved count are checked, while the server must receive no scans. The mask test adds
 * refusal of duplicates and a scanmask rule that accepts values missing from the data.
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
import org.robolectric.shadows.ShadowLooper;

/** On-device services (job 6): scans are judged and recorded on the device, against its copy of the service's data. */
@RunWith(RobolectricTestRunner.class)
public class ScanOnDeviceTest {
    /** An on-device database service without auto sync: its data comes down with the scan tab's "Sync Database". */
    private static final String PARTS = "service.12.name=Parts desk\nservice.12.type=ondevicedatabase\n"
            + "service.12.tag.auto_sync_up_url=0\nservice.12.tag.auto_sync_down_url=0\n"
            + "service.12.value.P-100=1|Widget\nservice.12.value.P-300=0|Recalled part\naccount.1.services=12,13\n"
            + "service.13.name=Counter\nservice.13.type=ondevicerecord\nservice.13.tag.auto_sync_up_url=0\n";
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        server.define(PARTS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs in, picks the service and taps the scan count label to fetch its data. It then waits
     * until serviceDatabase is set, so scanning starts only after the data has arrived.
     */
    private static MainActivities openWithData(String service) throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, service);
        ScanActivity scan = AppFlow.tab(main, "scan");
        scan.findViewById(R.id.scanCountLabel).performClick();
        AppFlow.waitFor(() -> main.serviceDatabase != null);
        return main;
    }

    /**
     * The dialog is returned after Next has been pressed and the looper drained, and the callers
     * still read its text and icon.
     */
    private static Dialog scan(MainActivities main, String value) throws InterruptedException {
        ScanFlow.typeOnManualTab(main, value);
        Dialog result = ScanFlow.result(value);
        result.findViewById(R.id.nextScan).performClick();
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void valuesAreJudgedAgainstTheDataOnTheDevice() throws Exception {
        MainActivities main = openWithData("Parts desk");

        Dialog valid = scan(main, "P-100");
        // The part after the pipe in a service value is the response text. 1 gives the success
        // icon and 0 the failure icon.
        assertEquals("Widget", ScanFlow.text(valid));
        assertEquals(R.drawable.ic_state_success_24dp, ScanFlow.icon(valid));
        // The lower-case p-300 still finds P-300, so the lookup ignores case.
        Dialog recalled = scan(main, "p-300");
        assertEquals("Recalled part", ScanFlow.text(recalled));
        assertEquals(R.drawable.ic_state_failure_24dp, ScanFlow.icon(recalled));

        // Both scans, valid or not, are saved on the device, and none reach the server.
        assertEquals(2, MainActivities.countSavedScans());
        assertEquals(0, server.scans().size());
    }

    @Test
    public void masksDuplicatesAndUnknownValues() throws Exception {
        // duplicatescans=0 makes a second scan of the same value a refused duplicate. The scanmask
        // accepts Q- followed by exactly three characters, marking it valid with the message New
        // part. With add_value set, a masked value is added to the data, so a rescan of it counts
        // as a duplicate.
        server.define("service.12.tag.duplicatescans=0\nservice.12.xml=<scanmask validity=\"1\" add_value=\"1\">"
                + "<rule>Q-???</rule><message>New part</message></scanmask>");
        MainActivities main = openWithData("Parts desk");

        assertEquals("Widget", ScanFlow.text(scan(main, "P-100")));
        Dialog again = scan(main, "P-100");
        assertEquals(R.drawable.ic_state_failure_24dp, ScanFlow.icon(again));
        // The duplicate text gives the age of the earlier on-device scan in seconds, then the
        // original response after a blank line.
        assertTrue(ScanFlow.text(again), ScanFlow.text(again).matches("(?s)Invalid duplicate\\.\nOn-device: previously scanned \\d+ seconds? ago\\.\n\nWidget"));
        // A value that is neither in the data nor matched by the mask gives No match found.
        assertEquals("No match found.", ScanFlow.text(scan(main, "P-999")));

        Dialog masked = scan(main, "Q-123");
        assertEquals("New part", ScanFlow.text(masked));
        assertEquals(R.drawable.ic_state_success_24dp, ScanFlow.icon(masked));
        assertTrue(ScanFlow.text(scan(main, "Q-123")).startsWith("Invalid duplicate."));
        // Q-1234 has four characters after Q-, so it fails the three-character mask.
        assertEquals("No match found.", ScanFlow.text(scan(main, "Q-1234")));
    }

    @Test
    public void anOnDeviceRecordServiceRecordsEveryValue() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Counter");

        // No data sync is needed here. The value is recorded to the device and shown with the
        // success icon.
        Dialog result = scan(main, "ANY-1");

        assertEquals("Recorded to device", ScanFlow.text(result));
        assertEquals(R.drawable.ic_state_success_24dp, ScanFlow.icon(result));
        assertEquals(1, MainActivities.countSavedScans());
    }
}
