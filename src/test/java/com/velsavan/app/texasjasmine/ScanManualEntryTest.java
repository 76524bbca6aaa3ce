package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.velsavan.appserver.AppServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manual entry (job 1): a typed value goes to the service, which the server records and answers by its rules. */
@RunWith(RobolectricTestRunner.class)
public class ScanManualEntryTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aTypedValueIsRecordedByTheServerAndItsAnswerShows() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        ScanFlow.hearSounds();
        AppFlow.pickService(main, "Ticket check");

        ScanFlow.typeOnManualTab(main, "T1001");
        Dialog result = ScanFlow.result("T1001");

        assertEquals("Admitted", ScanFlow.title(result));
        assertEquals("Adult ticket", ScanFlow.text(result));
        assertEquals(ScanFlow.color(R.color.scanSuccess), ScanFlow.colour(result));
        assertEquals(R.drawable.ic_state_success_24dp, ScanFlow.icon(result));
        assertEquals(List.of("valid"), ScanFlow.heard());
        List<AppServer.Scan> scans = server.scans();
        assertEquals(1, scans.size());
        assertEquals("T1001", scans.get(0).tid);
        assertEquals("1", scans.get(0).status);
        assertEquals("manual_entry", scans.get(0).fields.get("capture_type"));
    }

    @Test
    public void refusedAndUnknownValuesShowTheInvalidResult() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        ScanFlow.hearSounds();
        AppFlow.pickService(main, "Ticket check");

        ScanFlow.typeOnManualTab(main, "T1003");
        Dialog refused = ScanFlow.result("T1003");
        assertEquals("Refused", ScanFlow.title(refused));
        assertEquals("Refunded ticket", ScanFlow.text(refused));
        assertEquals(ScanFlow.color(R.color.scanFailure), ScanFlow.colour(refused));
        assertEquals(R.drawable.ic_state_failure_24dp, ScanFlow.icon(refused));
        assertEquals(List.of("error"), ScanFlow.heard());
        refused.findViewById(R.id.nextScan).performClick();

        ScanFlow.typeOnManualTab(main, "T9999");
        Dialog unknown = ScanFlow.result("T9999");
        assertEquals("No match found.", ScanFlow.text(unknown));
        assertEquals(R.drawable.ic_state_failure_24dp, ScanFlow.icon(unknown));
        assertTrue(server.scans().stream().anyMatch(s -> s.tid.equals("T9999") && s.status.equals("0")));
    }
}
