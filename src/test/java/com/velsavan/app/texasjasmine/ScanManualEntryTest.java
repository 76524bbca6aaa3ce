/*
 * Checks manual entry on Ticket check and on a kiosk service, Front desk. A valid ticket shows the
 * Admitted title, the success colour and icon and the valid sound, and the server records it with
 * status 1 and capture_type manual_entry. A refused or unknown ticket shows the failure look and
 * the error sound, and the unknown one is still recorded with status 0. The last test opens the
 * numeric entry dialog from the title pencil and checks that the keypad choice carries over to the
 * manual tab until its default button resets it.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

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

/** Manual entry (job 1): a typed value goes to the service, which the server records and answers by its rules. */
@RunWith(RobolectricTestRunner.class)
public class ScanManualEntryTest {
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
    public void aTypedValueIsRecordedByTheServerAndItsAnswerShows() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        // hearSounds clears ScanFlow's record of started sounds, so heard reports only sounds from
        // this point on.
        ScanFlow.hearSounds();
        AppFlow.pickService(main, "Ticket check");

        ScanFlow.typeOnManualTab(main, "T1001");
        Dialog result = ScanFlow.result("T1001");

        assertEquals("Admitted", ScanFlow.title(result));
        assertEquals("Adult ticket", ScanFlow.text(result));
        assertEquals(ScanFlow.color(R.color.scanSuccess), ScanFlow.colour(result));
        assertEquals(R.drawable.ic_state_success_24dp, ScanFlow.icon(result));
        // heard advances the clock by 1 ms and idles the looper, so the event that marks a player
        // as started, scheduled at offset 1, has fired before the list is read.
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
        // Closes the refused dialog so the next typed value starts a new scan.
        refused.findViewById(R.id.nextScan).performClick();

        ScanFlow.typeOnManualTab(main, "T9999");
        Dialog unknown = ScanFlow.result("T9999");
        assertEquals("No match found.", ScanFlow.text(unknown));
        assertEquals(R.drawable.ic_state_failure_24dp, ScanFlow.icon(unknown));
        // Each heard call clears the list, so this "error" comes from the T9999 scan alone.
        assertEquals(List.of("error"), ScanFlow.heard());
        assertTrue(server.scans().stream().anyMatch(s -> s.tid.equals("T9999") && s.status.equals("0")));
    }

    @Test
    public void theScanTabsEntryDialogSwitchesToTheKeypadAndTheManualTabKeepsIt() throws Exception {
        // Service 9 carries a kiosk config with manual_input set to numeric, and account 1 gets it
        // along with services 1, 2 and 3.
        server.define("service.9.name=Front desk\nservice.9.type=record\n"
                + "service.9.tag.kiosk_mode_config={\"manual_input\":\"numeric\"}\naccount.1.services=1,2,3,9");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Front desk");

        // the kiosk service turns the title's back arrow into a pencil that opens the entry dialog
        main.getWindow().findViewById(R.id.appTitleBack).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the entry dialog that the pencil opened.
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) entry.findViewById(R.id.flowManualEntryNumeric)).setChecked(true);
        // After the box is checked and 200 ms of looper time pass, the latest dialog is looked up
        // again, because the dialog showing after the switch may be a new one.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        entry = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = entry.findViewById(R.id.flowManualEntryValue);
        assertTrue(entry.isShowing());
        // TYPE_CLASS_PHONE is the keypad input type that follows from the numeric setting.
        assertEquals(InputType.TYPE_CLASS_PHONE, input.getInputType());
        input.setText("4711");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Scan recorded.", ScanFlow.text(ScanFlow.result("4711")));
        assertEquals("manual_entry", server.scans().get(0).fields.get("capture_type"));

        ManualActivity manual = AppFlow.tab(main, "manual");
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) manual.findViewById(R.id.scanManualInput)).getInputType());
        manual.findViewById(R.id.scanManualDefaultButton).performClick();
        // Masking with TYPE_MASK_CLASS drops any flag bits the default type may carry, so only the
        // class is compared with TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) manual.findViewById(R.id.scanManualInput)).getInputType() & InputType.TYPE_MASK_CLASS);
    }
}
