/*
 * Tests the history tab against a local AppServer whose services are defined per test from
 * property text. Scans are made with scan, the device and server lists are read through
 * SearchFlow, and open and fields reach the scan dialog and its answer boxes. Covered are the
 * upload of saved scans and the switch to the server list, editing and deleting scans on the
 * device (by dialog and by long press), printing, the lock while auto sync runs, editing an answer
 * stored on the server, and a service that names its own history page. The static helpers are
 * package-visible.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The history tab (job 6): scans on the device, the upload-saved-scans button and the server's history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /** A service that saves its scans on the device, with no auto-sync, so that they wait for the upload button. */
    static final String FIELD_NOTES = "account.1.services=1,2,3,4\nservice.4.name=Field notes\nservice.4.type=ondevicerecord\n"
            + "service.4.tag.auto_sync_up_url=\n";

    /**
     * Manual question 41, asked after submit, gives the scan an answer box that the edit test can
     * change.
     */
    static final String NOTE_QUESTION = "service.4.xml=<question id=\"41\" type=\"manual\" condition=\"post_submit\"><text>Note</text></question>\n";

    /**
     * Started fresh before each test and stopped after it.
     */
    private AppServer server;

    /**
     * Each test starts from AppFlow.newProcess and a new server, then defines its own services.
     */
    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    /**
     * Runs after each test, passed or failed.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Types the value on the manual tab, waits for its result dialog and taps nextScan, so several
     * scans can follow one another.
     */
    static void scan(MainActivities main, String value) throws InterruptedException {
        ScanFlow.typeOnManualTab(main, value);
        ScanFlow.result(value).findViewById(R.id.nextScan).performClick();
    }

    /**
     * Joins the valid, invalid and error counters with slashes, for example "2/0/0" for two valid
     * scans.
     */
    static String stats(SearchScansActivity history) {
        return ((TextView) history.findViewById(R.id.searchStatsValid)).getText() + "/"
                + ((TextView) history.findViewById(R.id.searchStatsInvalid)).getText() + "/"
                + ((TextView) history.findViewById(R.id.searchStatsError)).getText();
    }

    /**
     * Two saved scans are listed on the device, uploaded after the confirmation, then gone from
     * the device list and shown from the server.
     */
    @Test
    public void savedScansAreListedOnTheDeviceUploadedWithTheButtonAndThenListedFromTheServer() throws Exception {
        server.define(FIELD_NOTES);
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Field notes");
        scan(main, "N-1");
        scan(main, "N-2");

        SearchScansActivity history = AppFlow.tab(main, "history");
        SearchFlow.shows(history, "(1-2) Saved Scans: 2");
        // Compared as a sorted set because the device list's order is not checked; the server
        // list's order is checked below.
        assertEquals(Set.of("N-1", "N-2"), new TreeSet<>(SearchFlow.values(history)));
        assertTrue(history.findViewById(R.id.deviceButton).isSelected());
        assertEquals("2/0/0", stats(history));
        assertEquals(View.VISIBLE, history.uploadButton.getVisibility());

        history.uploadButton.performClick();
        // The confirmation names the count of waiting scans; its positive button starts the
        // upload.
        AppFlow.alertShowing("2 saved scans are waiting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitFor(() -> server.scans().size() == 2);
        SearchFlow.shows(history, "No results");
        assertEquals(View.INVISIBLE, history.uploadButton.getVisibility());

        history.findViewById(R.id.cloudButton).performClick();
        SearchFlow.shows(history, "(1-2) Saved Scans: 2");
        // The server list shows the second scan first, and its time column matches the server's
        // record of N-2.
        assertEquals(List.of("N-2", "N-1"), SearchFlow.values(history));
        assertEquals(List.of("demo@example.com", "demo@example.com"), SearchFlow.column(history, R.id.scan_user));
        assertEquals(server.scans().get(1).time, SearchFlow.column(history, R.id.scan_time).get(0));
        assertTrue(history.findViewById(R.id.cloudButton).isSelected());
    }

    /** The answer fields of the scan dialog's questions. */
    static List<EditText> fields(View view, List<EditText> out) {
        // Depth-first walk that adds each EditText whose own visibility is VISIBLE; a parent's
        // visibility is not checked.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            out.add((EditText) view);
        }
        // The instanceof test is part of the loop condition, so a plain view ends the loop before
        // any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Taps the row and waits for the scan dialog's buttons. */
    static Dialog open(SearchScansActivity history, String value) throws InterruptedException {
        // Takes the latest dialog after the tap, then polls until the Close and Save buttons are
        // not both visible.
        SearchFlow.tap(history, value);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SearchFlow.await(() -> dialog.findViewById(R.id.editScanClose).getVisibility() != View.VISIBLE
                || dialog.findViewById(R.id.editScanSave).getVisibility() != View.VISIBLE);
        return dialog;
    }

    /**
     * Reads the column from the first scanData row with that tid, or null if there is none; the
     * column name is pasted into the SQL while tid is bound as a parameter, and try-with-resources
     * closes the cursor.
     */
    private static String column(MainActivities main, String column, String tid) {
        try (Cursor c = main.scansDatabase.rawQuery("SELECT " + column + " FROM scanData WHERE tid=?", new String[] {tid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * With editlevel full, the note is edited in the dialog and saved on the device, while the
     * scan's properties row stays unchanged.
     */
    @Test
    public void theScanDialogEditsTheAnswersOfAScanOnTheDeviceAndKeepsItsProperties() throws Exception {
        server.define(FIELD_NOTES + "service.4.tag.editlevel=full\n" + NOTE_QUESTION);
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Field notes");
        scan(main, "N-1");
        String properties = column(main, "properties", "N-1");
        // Saved before editing, so the check after saving shows the properties were kept exactly.
        assertTrue(properties.contains("capture_type=^=manual_entry"));
        SearchScansActivity history = AppFlow.tab(main, "history");
        SearchFlow.shows(history, "(1-1) Saved Scans: 1");

        Dialog dialog = open(history, "N-1");
        assertEquals("N-1", ((TextView) dialog.findViewById(R.id.scanValue)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.editScanDelete).getVisibility());
        List<EditText> note = fields(dialog.findViewById(R.id.editQuestionView), new ArrayList<>());
        // Only the one visible answer box, the note, is expected.
        assertEquals(1, note.size());
        note.get(0).setText("Shelf 4");
        dialog.findViewById(R.id.editScanSave).performClick();
        SearchFlow.shows(history, "(1-1) Saved Scans: 1");

        assertTrue(ShadowToast.showedToast(history.getString(R.string.scan_edits_saved)));
        assertTrue(column(main, "answers", "N-1").contains("Shelf 4"));
        assertEquals(properties, column(main, "properties", "N-1"));
        // Reopening shows the saved text, so the edit was written and not only kept in the view.
        Dialog again = open(history, "N-1");
        assertEquals("Shelf 4", fields(again.findViewById(R.id.editQuestionView), new ArrayList<>()).get(0).getText().toString());
    }

    /**
     * editlevel delete hides Save but allows deleting from the dialog or by a long press, and the
     * print script makes Print load the format.
     */
    @Test
    public void aScanIsDeletedFromItsDialogOrByALongPressAndPrintLoadsTheServicesFormat() throws Exception {
        server.define(FIELD_NOTES + "service.4.tag.editlevel=delete\nservice.4.tag.mobiprint_script=<script>function getPrintCallback(r) { return r; }</script>\n");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        ScanFlow.hearSounds();
        AppFlow.pickService(main, "Field notes");
        scan(main, "N-1");
        scan(main, "N-2");
        ScanFlow.heard();
        SearchScansActivity history = AppFlow.tab(main, "history");
        SearchFlow.shows(history, "(1-2) Saved Scans: 2");

        Dialog dialog = open(history, "N-1");
        assertEquals(View.GONE, dialog.findViewById(R.id.editScanSave).getVisibility());
        dialog.findViewById(R.id.printButton).performClick();
        assertTrue(ShadowToast.showedToast("Loading print format for this service."));
        dialog.findViewById(R.id.editScanDelete).performClick();
        AppFlow.alertShowing(history.getString(R.string.search_scans_delete_note)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchFlow.shows(history, "(1-1) Saved Scans: 1");
        assertEquals(List.of("N-2"), SearchFlow.values(history));
        // The delete plays the trash sound.
        assertEquals(List.of("trash"), ScanFlow.heard());

        // A long press asks the same delete question without opening the dialog.
        SearchFlow.longPress(history, "N-2");
        AppFlow.alertShowing(history.getString(R.string.search_scans_delete_note)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchFlow.shows(history, "No results");
        assertEquals(0, MainActivities.countSavedScans());
    }

    /**
     * Unlike FIELD_NOTES, this service does not blank auto_sync_up_url, so auto sync stays on and
     * both tap and long press are refused.
     */
    @Test
    public void whileAutoSyncRunsTheScansOnTheDeviceCannotBeOpenedOrDeleted() throws Exception {
        server.define("account.1.services=1,2,3,4\nservice.4.name=Field notes\nservice.4.type=ondevicerecord\nservice.4.tag.editlevel=full\n");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Field notes");
        scan(main, "N-1");
        SearchScansActivity history = AppFlow.tab(main, "history");
        SearchFlow.shows(history, "(1-1) Saved Scans: 1");
        // Dialogs shown so far; the count must not grow after the tap and long press.
        int dialogs = ShadowDialog.getShownDialogs().size();

        SearchFlow.tap(history, "N-1");
        SearchFlow.longPress(history, "N-1");

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(history.getString(R.string.crsync_turnoff_sync_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivities.countSavedScans());
    }

    /**
     * With edit_online_scan on service 2, an answer of a scan already on the server is changed in
     * place there.
     */
    @Test
    public void theAnswersOfAScanOnTheServerAreEditedOnTheServer() throws Exception {
        server.define("service.2.tag.edit_online_scan=1");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        ScanFlow.typeOnManualTab(main, "C-1");
        Dialog result = ScanFlow.result("C-1");
        fields(result.findViewById(R.id.questionsView), new ArrayList<>()).get(0).setText("On time");
        result.findViewById(R.id.submitQues).performClick();
        AppFlow.waitFor(() -> "On time".equals(server.scans().get(0).answers.get("21")));
        SearchScansActivity history = AppFlow.tab(main, "history");
        SearchFlow.shows(history, "(1-1) Saved Scans: 1");
        // The answers column shows an arrow and a no-break space before each answer.
        assertEquals(List.of("\u2192\u00a0On time"), SearchFlow.column(history, R.id.scan_answers));

        Dialog dialog = open(history, "C-1");
        assertEquals(server.scans().get(0).time, ((TextView) dialog.findViewById(R.id.scan_time)).getText().toString());
        // Delete is hidden for a scan held on the server.
        assertEquals(View.GONE, dialog.findViewById(R.id.editScanDelete).getVisibility());
        EditText note = fields(dialog.findViewById(R.id.editQuestionView), new ArrayList<>()).get(0);
        assertEquals("On time", note.getText().toString());
        note.setText("Late arrival");
        dialog.findViewById(R.id.editScanSave).performClick();

        AppFlow.waitFor(() -> "Late arrival".equals(server.scans().get(0).answers.get("21")));
        AppFlow.waitFor(() -> ShadowToast.showedToast(history.getString(R.string.scan_edits_saved)));
        // Still one scan: the edit replaced answer 21 instead of adding a scan.
        assertEquals(1, server.scans().size());
    }

    /**
     * directHistoryURL makes the cloud button open a web dialog, with ${server} replaced by the
     * server's address, and leaves the device list selected.
     */
    @Test
    public void aServiceWithItsOwnHistoryPageOpensItInsteadOfTheCloudList() throws Exception {
        server.define("service.2.tag.directHistoryURL=${server}/help?history=1");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        SearchScansActivity history = AppFlow.tab(main, "history");
        SearchFlow.shows(history, "No results");
        assertTrue(history.findViewById(R.id.deviceButton).isSelected());

        history.findViewById(R.id.cloudButton).performClick();

        assertEquals("http://127.0.0.1:8765/help?history=1", AppFlow.webDialogUrl());
        assertTrue(history.findViewById(R.id.deviceButton).isSelected());
    }
}
