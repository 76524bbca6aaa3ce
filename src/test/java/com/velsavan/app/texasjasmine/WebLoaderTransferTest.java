/*
 * Drives the settings tab's offline database download against an AppServer that is started before
 * and stopped after each test, and checks how the transfer dialog ends. Each test signs in, picks
 * the offline service and taps the download button. It then polls Robolectric's shown dialogs for
 * the progress dialog carrying the expected title. Success expects a full byte count, only the
 * positive button and a non-empty database file. The refused case restarts the server and expects
 * the retry and cancel buttons with no file. Both require the app's webloader directory to be
 * empty afterwards.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** WebLoader's transfers with a progress dialog: the offline database download from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class WebLoaderTransferTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps "download the offline database" on the settings tab and waits for the transfer dialog to end. */
    private static AlertDialog downloadFromSettings(MainActivities main, String endTitle) throws Exception {
        OptionsActivity options = AppFlow.tab(main, "settings");
        options.onClick(options.findViewById(R.id.optionsDownloadDb));
        // A one-element array, because the lambda below can capture only effectively final locals
        // and must still hand the found dialog back.
        AlertDialog[] shown = new AlertDialog[1];
        AppFlow.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A dialog counts only if it is showing, holds the progress text view (so it is
                // the transfer dialog) and has the wanted title. The refused test additionally
                // waits for the failure message.
                if (dialog.isShowing() && dialog.findViewById(R.id.progressBarText) != null
                        && endTitle.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    shown[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return shown[0];
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(AlertDialog dialog, int button) {
        // An AlertDialog's button can exist but be hidden, so visibility is what tells whether
        // that choice is offered.
        return dialog.getButton(button).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theDatabaseDownloadShowsItsProgressAndEndsWithSuccess() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        // Resolved before the download so the same path can be checked afterwards.
        File db = main.getDatabasePath(main.activeService.dbFileName(main));

        AlertDialog dialog = downloadFromSettings(main, main.getString(R.string.global_success));
        // The backreference \1 makes the done and total kilobyte counts equal: "100%   (512/512
        // KB)" matches, but "100%   (511/512 KB)" does not.
        assertTrue(text(dialog, R.id.progressBarText).matches("100%   \\((\\d+)/\\1 KB\\)"));
        assertEquals(main.getString(R.string.db_download_db_down_success), text(dialog, R.id.progressMessage));
        assertTrue(shows(dialog, DialogInterface.BUTTON_POSITIVE));
        assertFalse(shows(dialog, DialogInterface.BUTTON_NEUTRAL));
        assertFalse(shows(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(db.length() > 0);
        // getDir creates the directory if it is absent, so list() gives an array here, and it must
        // be empty once the transfer ends.
        assertEquals(0, main.getDir("webloader", 0).list().length);
    }

    @Test
    public void aRefusedDownloadEndsWithTryAgainAndLeavesNoFile() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        File db = main.getDatabasePath(main.activeService.dbFileName(main));
        server.stop();
        server = AppServer.start(); // a new server: the app's session token is unknown there, so the file is refused

        AlertDialog dialog = downloadFromSettings(main, main.getString(R.string.db_download_db_down_title));
        // The dialog already has the failure title, so this waits for the failure message before
        // the buttons are checked.
        AppFlow.waitFor(() -> main.getString(R.string.db_download_db_down_fail).equals(text(dialog, R.id.progressMessage)));
        assertTrue(shows(dialog, DialogInterface.BUTTON_NEUTRAL));
        assertTrue(shows(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(shows(dialog, DialogInterface.BUTTON_POSITIVE));
        // A refused download must leave no database file behind, not even a partial one.
        assertFalse(db.exists());
        assertEquals(0, main.getDir("webloader", 0).list().length);
    }
}
