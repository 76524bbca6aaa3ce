/*
 * Tests the screen that lists collected files and the removal of local files no scan refers to.
 * startServer defines service 9, whose pre_submit gallery question 91 must be answered before each
 * scan is sent. The first test answers it with a picked photo, submits, then opens the manager
 * from the settings tab to check the list, the stats line, the REMOVABLE state, the preview dialog
 * and deletion. The second test writes files straight into the file store under names made from
 * s9q91 (or s3q31), the user id and the device id, puts one of them into a saved scan row, and
 * calls CollectFileMap.deleteOrphansIfDue with and without force.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the collected-files manager (list, show, delete) and the deletion of orphaned local files. */
@RunWith(RobolectricTestRunner.class)
public class FilesManagerTest {
    /**
     * The Robolectric application, used to resolve file paths and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    /**
     * Each test gets a fresh process state and a server on which service 9 is already defined.
     */
    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        // Service 9 asks for a photo before each scan is sent.
        server.define("service.9.name=" + CloudFlow.SERVICE + "\nservice.9.type=record\nservice.9.xml=<question id=\"91\" "
                + "type=\"imagecollect\" condition=\"pre_submit\"><text>Photo</text><config>{\"capture\":\"gallery\","
                + "\"adapter_type\":\"example\",\"adapter_details\":{}}</config></question>\naccount.1.services=1,2,3,9\n");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Taps Gallery, opens the chooser that was started, answers its pick with RESULT_OK and the
     * photo's file URI, and waits until the answer holds a "link", which shows the file was
     * stored.
     */
    private static void pickFromGallery(CollectFileView question, File photo) throws Exception {
        question.findViewById(R.id.crcFileViewGalleryButton).performClick();
        Activity chooser = AppFlow.open(AppFlow.nextStarted(MainActivities.currentInstance));
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppFlow.waitFor(() -> question.getAnswer().contains("\"link\""));
    }

    /**
     * A submitted photo appears once in the manager, is REMOVABLE, can be previewed, and is
     * deleted from disk by the dialog's positive button.
     */
    @Test
    public void aCollectedFileIsListedShownAndDeletedInTheFilesManager() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, CloudFlow.SERVICE);
        ScanFlow.typeOnManualTab(main, "M-1");
        // A one-element array lets the lambda keep the dialog it found, since lambdas may capture
        // only effectively final locals.
        Dialog[] form = new Dialog[1];
        // Waits for a showing dialog that holds a CollectFileView, which is the pre_submit
        // question form.
        AppFlow.waitFor(() -> (form[0] = ShadowDialog.getLatestDialog()) != null && form[0].isShowing()
                && CloudFlow.find(form[0].getWindow().getDecorView(), CollectFileView.class) != null);
        CollectFileView question = CloudFlow.find(form[0].getWindow().getDecorView(), CollectFileView.class);
        pickFromGallery(question, CloudFlow.photo("first.png", 0x1565C0));
        form[0].findViewById(R.id.submitQues).performClick();
        // Waits until the server has recorded the scan before checking the file's state.
        AppFlow.waitFor(() -> !server.scans().isEmpty());

        OptionsActivity options = AppFlow.tab(main, "settings");
        View row = options.findViewById(R.id.optionsFileCollect);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // The settings row starts the manager activity, which AppFlow opens from the intent main
        // started.
        CRCollectFileListActivity manager = AppFlow.open(AppFlow.nextStarted(main));
        ListView list = CloudFlow.find(manager.getWindow().getDecorView(), ListView.class);
        // Polls until the list has exactly the one collected file.
        AppFlow.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        TextView stats = CloudFlow.find(manager.getWindow().getDecorView(), TextView.class);
        // The stats line starts with the uploaded label followed by (0/1).
        AppFlow.waitFor(() -> stats.getText().toString().startsWith(context.getString(R.string.crcfile_files_uploaded) + " (0/1)"));

        // The scan went to the server and no scan on the device holds the file: it can be removed.
        CollectedFile file = (CollectedFile) list.getAdapter().getItem(0);
        // The listed file's name matches the crc_file_id the server got in answer 91.
        assertEquals(new JSONObject(server.scans().get(0).answers.get("91")).getString("crc_file_id"), file.getFile().getName());
        assertEquals(CollectedFile.UploadState.REMOVABLE, file.getState());
        // getView with a null convertView builds a fresh row: the primary text ends in the state
        // and the secondary text in the file name.
        View shown = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) shown.findViewById(R.id.listItemPrimaryText)).getText().toString().endsWith(" - REMOVABLE"));
        assertTrue(((TextView) shown.findViewById(R.id.listItemSecondaryText)).getText().toString().endsWith(" - " + file.getFile().getName()));

        // Tapping the item opens an alert titled with the file name whose view is an ImageView
        // holding the picture.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(file.getFile().getName(), shadowOf(dialog).getTitle().toString());
        assertNotNull(((android.widget.ImageView) shadowOf(dialog).getView()).getDrawable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(file.getFile().exists());
    }

    /**
     * Only files of this service that no saved scan names are removed; a second unforced call
     * right away leaves a new orphan, and only force removes it.
     */
    @Test
    public void orphanedFilesAreDeletedAtMostEveryTwentyMinutesUnlessForced() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, CloudFlow.SERVICE);
        // The session's user and device ids are part of each file name, so the names match what
        // this user's scans would produce.
        UserSession user = TorvoVia.session.currentSession;
        String prefix = "s9q91u" + user.userId + "d" + user.deviceId + "t";
        // orphan is named by no scan, recorded is named by the row below, and otherService carries
        // the s3q31 start instead of s9q91.
        File orphan = crcFile(prefix + "1");
        File recorded = crcFile(prefix + "2");
        File otherService = crcFile("s3q31u" + user.userId + "d" + user.deviceId + "t3");
        // A scan kept on the device still holds the answer of the recorded file.
        CollectFileInfo record = new CollectFileInfo(prefix + "2", 3, "image/png", "V");
        LinkedHashMap<String, String> answers = new LinkedHashMap<>();
        answers.put("answers[91]", record.toString());
        ContentValues row = new ContentValues();
        row.put("tid", "V");
        row.put("answers", QaFormBuilder.serializeAnswers(answers));
        main.scansDatabase.insert("scanData", null, row);

        // After the unforced call the orphan is gone, while the referenced file and the other
        // service's file stay.
        CollectFileMap.deleteOrphansIfDue(false);
        assertFalse(orphan.exists());
        assertTrue(recorded.exists());
        assertTrue(otherService.exists());

        // Created after the first call, so it is an orphan the next unforced call is expected to
        // skip.
        File later = crcFile(prefix + "4");
        CollectFileMap.deleteOrphansIfDue(false);
        assertTrue(later.exists());
        CollectFileMap.deleteOrphansIfDue(true);
        assertFalse(later.exists());
        assertTrue(recorded.exists());
    }

    /**
     * Resolves the path for the name in the file store and writes the three bytes 1, 2, 3 there,
     * creating or replacing the file.
     */
    private File crcFile(String name) throws Exception {
        File file = OfflineDbQuery.getCrcFileByName(context, name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }
}
