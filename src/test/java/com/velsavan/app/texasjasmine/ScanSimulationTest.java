/*
 * Runs a local app server with a sequential simulation service, signs in, picks that service and
 * waits for its simulation file on the device before opening the scan tab. One tap on the scanner
 * button then shows the first value's result, the result's next-scan button shows the second's,
 * and the server must have both values in order.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Simulation mode (job 14): a tap on the scan tab plays the values of the server's simulation CSV as scans, one after each result. */
@RunWith(RobolectricTestRunner.class)
public class ScanSimulationTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        // Service 23 gets two values, A1 answering First and A2 answering Second, and account 1 is
        // given services 1 and 23.
        server.define("service.23.name=Rehearsal\nservice.23.type=database\nservice.23.simulation=sequential\n"
                + "service.23.value.A1=1|First\nservice.23.value.A2=0|Second\naccount.1.services=1,23");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aTapPlaysTheSimulationValuesInTurn() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Rehearsal");
        // The scan tab is opened only once the service's simulation file in app storage has
        // content.
        AppFlow.waitFor(() -> main.getFileStreamPath("sim-mode-23.csv").length() > 0);
        ScanActivity scan = AppFlow.tab(main, "scan");

        // The tap plays the first value as a scan instead of opening a camera scanner.
        scan.findViewById(R.id.launchScanner).performClick();
        Dialog first = ScanFlow.result("A1");
        assertEquals("First", ScanFlow.text(first));
        // Each result's next-scan button plays the following value.
        first.findViewById(R.id.nextScan).performClick();
        assertEquals("Second", ScanFlow.text(ScanFlow.result("A2")));

        // Both simulated values reach the server in the order they were played.
        assertEquals("A1", server.scans().get(0).tid);
        assertEquals("A2", server.scans().get(1).tid);
        // Simulated scans are sent with capture type unknown_capture_type.
        assertEquals("unknown_capture_type", server.scans().get(0).fields.get("capture_type"));
    }
}
