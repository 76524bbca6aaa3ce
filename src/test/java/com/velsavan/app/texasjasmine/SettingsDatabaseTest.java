/*
 * Checks two settings tab features against a local AppServer started for each test: uploading
 * scans that were saved on the device, and downloading and deleting a service's offline database.
 * The settings tab is reached through AppFlow. Whenever a check needs the tab redrawn from the
 * current state, reopen is used to leave it and come back. MainActivities.countSavedScans gives
 * the number of scans held on the device, and server.scans shows what the server received.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings tab's upload of saved scans and its offline database rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDatabaseTest {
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

    /** Leaves the settings tab and comes back, which refreshes it. */
    private static OptionsActivity reopen(MainActivities main) throws InterruptedException {
        AppFlow.tab(main, "scan");
        return AppFlow.tab(main, "settings");
    }

    @Test
    public void uploadsTheScansSavedOnTheDevice() throws Exception {
        // Adds a record-type service 4 named Inventory to the account's service list.
        server.define("account.1.services=1,2,3,4\nservice.4.name=Inventory\nservice.4.type=record\nservice.4.tag.auto_sync_up_url=");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Inventory");
        OptionsActivity settings = AppFlow.tab(main, "settings");
        // Clicking the on-server checkbox makes scans save on the device; the alert it raises is
        // dismissed so it cannot cover later steps.
        settings.findViewById(R.id.optionsOnServerCB).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ManualActivity manual = AppFlow.tab(main, "manual");
        EditText input = manual.findViewById(R.id.scanManualInput);
        input.setText("PKG-1");
        // IME_ACTION_GO submits the typed code, which is kept on the device, so the server's list
        // stays empty.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 1);
        assertTrue(server.scans().isEmpty());

        // Only after reopening does the tab show the upload row and a saved count containing 1.
        settings = reopen(main);
        View upload = settings.findViewById(R.id.optionsUploadScans);
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertTrue(((TextView) settings.findViewById(R.id.savedScans)).getText().toString().contains("1"));
        upload.performClick();
        // The upload empties the device store and the server ends up with exactly the one code
        // typed earlier; after that the upload row is GONE again.
        AppFlow.waitFor(() -> MainActivities.countSavedScans() == 0);
        assertEquals(1, server.scans().size());
        assertEquals("PKG-1", server.scans().get(0).tid);
        assertEquals(View.GONE, reopen(main).findViewById(R.id.optionsUploadScans).getVisibility());
    }

    /**
     * Parts (offline) starts without a database file; downloading writes a non-empty file and sets
     * main.serviceDatabase, after which the reopened tab shows the delete row instead of the
     * download row.
     */
    @Test
    public void downloadsTheOfflineDatabaseAndDeletesItOnlyAfterTheConfirmation() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        OptionsActivity settings = AppFlow.tab(main, "settings");
        File db = settings.getDatabasePath(main.activeService.dbFileName(settings));
        assertFalse(db.exists());

        settings.findViewById(R.id.optionsDownloadDb).performClick();
        AppFlow.waitFor(() -> db.length() > 0 && main.serviceDatabase != null);
        settings = reopen(main);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.deleteDB).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.optionsDownloadDb).getVisibility());

        // The negative button of the confirmation leaves the file in place; only the positive one
        // deletes it, shows the db_delete_confirmed toast, returns to the services tab and brings
        // the download row back.
        settings.findViewById(R.id.deleteDB).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(db.exists());

        settings.findViewById(R.id.deleteDB).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(db.exists());
        assertEquals(settings.getString(R.string.db_delete_confirmed), ShadowToast.getTextOfLatestToast());
        assertEquals("services", main.getTabHost().getCurrentTabTag());
        settings = AppFlow.tab(main, "settings");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.optionsDownloadDb).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.deleteDB).getVisibility());
    }
}
