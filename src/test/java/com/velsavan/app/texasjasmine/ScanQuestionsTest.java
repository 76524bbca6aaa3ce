/*
 * Exercises questions that a service defines in its xml tag. A required pre_submit question must
 * be answered before the scan is sent. Questions shown on the result update the scan that is
 * already on the server. A shared_submit question is asked once and its answer goes with each scan
 * of the session. Answers are checked in the map the server keeps for each scan, keyed by question
 * id.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.velsavan.appserver.AppServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Questions (job 8): asked before the scan, answered or edited after its result, and shared by a session's scans. */
@RunWith(RobolectricTestRunner.class)
public class ScanQuestionsTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        // ScanFlow.INTAKE provides the Intake service. Lots asks question 91 before submit, and
        // Shift asks question 95 once for the session.
        server.define(ScanFlow.INTAKE + "\nservice.16.name=Lots\nservice.16.type=record\naccount.1.services=8,16,17\n"
                + "service.16.xml=<question id=\"91\" type=\"manual\" condition=\"pre_submit\" required=\"1\"><text>Lot</text></question>\n"
                + "service.17.name=Shift\nservice.17.type=record\n"
                + "service.17.xml=<question id=\"95\" type=\"manual\" condition=\"shared_submit\" required=\"1\"><text>Operator</text></question>");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The showing dialog of the questions asked before a scan or for the session. */
    private static Dialog questions() throws InterruptedException {
        // Polls until the newest dialog is showing and contains a submitQues button, which tells a
        // questions dialog apart from other dialogs.
        AppFlow.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.submitQues) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void requiredQuestionsAskedBeforeTheScanGoWithIt() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Lots");

        ScanFlow.typeOnManualTab(main, "L-1");
        Dialog asked = questions();
        assertEquals(main.getString(R.string.scan_data_collection_title), ScanFlow.title(asked));
        // Submitting while the required answer is empty raises an alert with the invalid-answer
        // message, and nothing is sent.
        asked.findViewById(R.id.submitQues).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.scan_sharedqa_invalid_qna), shadowMessage());
        assertEquals(0, server.scans().size());

        ScanFlow.answerField(asked, 0).setText("lot 77");
        // Once the required field is filled, the same submit sends the scan, and its result
        // appears.
        asked.findViewById(R.id.submitQues).performClick();

        ScanFlow.result("L-1");
        // The answer travels with the scan under its question's id, 91.
        assertEquals("lot 77", server.scans().get(0).answers.get("91"));
    }

    private static String shadowMessage() {
        return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void answersAfterTheResultUpdateTheScanOnTheServer() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Intake");
        ScanFlow.typeOnManualTab(main, "I-1");
        Dialog result = ScanFlow.result("I-1");

        // The result's first answer field belongs to question 81.
        EditText note = ScanFlow.answerField(result, 0);
        note.setText("left at the gate");
        result.findViewById(R.id.submitQues).performClick();

        // Submitting updates the existing scan on the server rather than adding one, since the
        // count stays at one. The result title then changes to the answers-submitted text.
        AppFlow.waitFor(() -> "left at the gate".equals(server.scans().get(0).answers.get("81")));
        AppFlow.waitFor(() -> ScanFlow.title(result).equals(main.getString(R.string.scan_response_answers_submitted)));
        assertEquals(1, server.scans().size());
    }

    @Test
    public void sharedAnswersAreAskedOnceAndGoWithEachScanOfTheSession() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Shift");

        ScanFlow.typeOnManualTab(main, "S-1");
        Dialog shared = questions();
        // A shared question is shown under the session info title rather than the data collection
        // title.
        assertEquals(main.getString(R.string.settings_session_info_title), ScanFlow.title(shared));
        ScanFlow.answerField(shared, 0).setText("Ana");
        shared.findViewById(R.id.submitQues).performClick();
        // Main-looper time is advanced so the work queued by the submit runs before the S-1 result
        // is awaited.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ScanFlow.result("S-1").findViewById(R.id.nextScan).performClick();

        ScanFlow.typeOnManualTab(main, "S-2");
        // S-2 is sent without asking again, because the session's answer is reused.
        ScanFlow.result("S-2");

        assertEquals(2, server.scans().size());
        // Both scans carry Ana under question 95.
        assertEquals("Ana", server.scans().get(0).answers.get("95"));
        assertEquals("Ana", server.scans().get(1).answers.get("95"));
    }
}
