/*
 * Checks the offline database of service 3 as the app gets it, keeps it and exports it. Each test
 * signs in and picks "Parts (offline)". The sync tests then start CRSync and wait on
 * SearchFlow.waitForDatabase, which takes the database version. lookupValues refreshes the lookup
 * tab and reads what it lists, so results are checked as the user sees them. Server definitions
 * made during a test stand for later changes on the server. Two tests need no sync service: they
 * hand SyncDownJson files written to the cache, or export an in-memory table to CSV.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ToggleButton;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The offline database (job 7): the auto-sync service downloads it whole with Ion and then applies the
 * server's changes as deltas (SyncDownJson into the service's ServiceObserver); the checks that decide when;
 * the settings tab's download and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDbSyncTest {
    private AppServer server;
    /**
     * Stopped in stopServer; tests that stop it themselves set it to null.
     */
    private CRSync sync;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        // Every test in this class sees this auto_sync_down_delay tag on service 3 from its first
        // sign-in.
        server.define("service.3.tag.auto_sync_down_delay=0.2");
    }

    @After
    public void stopServer() {
        // The sync service is stopped before the server goes, while its requests still have a
        // server to reach.
        SearchFlow.stopSync(sync);
        server.stop();
    }

    private List<String> lookupValues(MainActivities main, String info) throws Exception {
        LookupActivity lookup = AppFlow.tab(main, "lookup");
        SearchFlow.pullToRefresh(lookup);
        // Waits for the list's summary text, such as "(1-3) Values: 3", so the values are read
        // only after the refresh has loaded.
        SearchFlow.shows(lookup, info);
        return SearchFlow.values(lookup);
    }

    @Test
    public void theDatabaseComesWholeAndThenTheServersChangesComeAsDeltas() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        sync = SearchFlow.startSync(main);

        SearchFlow.waitForDatabase(main, "3");
        assertEquals(List.of("P-100", "P-200", "P-300"), lookupValues(main, "(1-3) Values: 3"));
        // Kept to check later that the deltas changed this same database object rather than a new
        // one.
        android.database.sqlite.SQLiteDatabase whole = main.serviceDatabase;

        // Three changes in one definition: P-400 added as valid "Sprocket", P-100 emptied so it
        // goes away, and P-200 marked invalid with a new response. The test then waits for version
        // 6.
        server.define("service.3.value.P-400=1|Sprocket\nservice.3.value.P-100=\nservice.3.value.P-200=0|Gadget (withdrawn)");
        SearchFlow.waitForDatabase(main, "6");
        assertEquals(List.of("P-200", "P-300", "P-400"), lookupValues(main, "(1-3) Values: 3"));
        // Responses follow the list order P-200, P-300, P-400.
        assertEquals(List.of("Gadget (withdrawn)", "Recalled part", "Sprocket"), SearchFlow.responses(AppFlow.tab(main, "lookup")));
        assertTrue("a delta is written into the open database", whole == main.serviceDatabase);
    }

    @Test
    public void aDatabaseDeletedInTheSettingsComesBackWhole() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        sync = SearchFlow.startSync(main);
        SearchFlow.waitForDatabase(main, "3");

        OptionsActivity settings = AppFlow.tab(main, "settings");
        settings.findViewById(R.id.deleteDB).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the delete; idling the main looper lets the dialog's work run before the
        // service is picked again.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AppFlow.pickService(main, "Parts (offline)");
        // The version stays 3 throughout, and a sync pass that was under way when the file went may
        // first leave an empty one; the next pass brings the database back whole.
        SearchFlow.await(() -> hasValues(main));
        assertEquals(List.of("P-100", "P-200", "P-300"), lookupValues(main, "(1-3) Values: 3"));
    }

    private static boolean hasValues(MainActivities main) {
        try {
            // queryNumEntries throws a RuntimeException for a null database, a closed one or one
            // without serviceData, and each of these counts as not yet loaded.
            return DatabaseUtils.queryNumEntries(main.serviceDatabase, "serviceData") > 0;
        } catch (RuntimeException notYet) {
            return false;
        }
    }

    @Test
    public void whileTheDownloadIsPausedChangesWaitUntilTheManualDownloadFetchesThem() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        sync = SearchFlow.startSync(main);
        SearchFlow.waitForDatabase(main, "3");
        ScanActivity scan = AppFlow.tab(main, "scan");
        // Tapping the scan count label opens CRSyncActivity, where the download toggle is.
        scan.findViewById(R.id.scanCountLabel).performClick();
        CRSyncActivity status = AppFlow.open(AppFlow.nextStarted(scan));
        ToggleButton auto = status.findViewById(R.id.crsyncDownToggle);
        assertEquals("Auto", auto.getText().toString());

        auto.performClick();
        assertEquals("Manual", auto.getText().toString());
        // Turning the toggle to Manual changes the ongoing notification's title at once.
        assertEquals("Database sync is off", notification());
        assertEquals(View.VISIBLE, status.findViewById(R.id.crsyncDownManual).getVisibility());
        server.define("service.3.value.P-400=1|Sprocket");
        // The condition is never true, so this waits the whole span; the version still being 3
        // afterwards shows the new P-400 was not fetched while paused.
        SearchFlow.await(() -> false, 40);
        assertEquals("3", main.activeService.getCachedMod());

        status.findViewById(R.id.crsyncDownManual).performClick();
        SearchFlow.waitForDatabase(main, "4");
        assertEquals(List.of("P-100", "P-200", "P-300", "P-400"), lookupValues(main, "(1-4) Values: 4"));
        // A second manual download with nothing new on the server still ends with the success
        // toast.
        status.findViewById(R.id.crsyncDownManual).performClick();
        AppFlow.waitFor(() -> ShadowToast.showedToast(status.getString(R.string.db_download_db_down_success)));

        SearchFlow.stopSync(sync);
        // Cleared so stopServer does not stop the service a second time; with it stopped, no
        // notification remains.
        sync = null;
        assertEquals(null, notification());
    }

    /** The title of the auto-sync service's ongoing notification, or null without one. */
    private static String notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the first notification is read, so the check assumes the sync service's
        // notification is the only one.
        return shown.isEmpty() ? null : shadowOf(shown.get(0)).getContentTitle().toString();
    }

    private static File reply(MainActivities main, String json) throws Exception {
        // Each call overwrites the same cache file, so a later reply replaces the earlier one.
        File file = new File(main.getCacheDir(), "syncdown.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aDeltaIsAppliedWholeOrNotAtAllWhateverFormItsDeletionsTake() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Parts (offline)");
        OptionsActivity settings = AppFlow.tab(main, "settings");
        settings.findViewById(R.id.optionsDownloadDb).performClick();
        SearchFlow.waitForDatabase(main, "3");
        AppSettings parts = main.activeService;

        // Shared start of both replies: a successful answer that would move the database to
        // version 9.
        String head = "{\"status\":\"success\",\"message\":\"m\",\"data\":{\"syncDetails\":{\"versionId\":\"9\",\"versionTimestamp\":\"t9\",";
        // totalChanges says 3 but one change follows, so parse throws, and the unchanged version 3
        // and the three listed rows show that nothing was applied.
        File broken = reply(main, head + "\"isFullDownload\":false,\"totalChanges\":3},\"changes\":["
                + "{\"value\":\"P-100\",\"deleted\":true}]}}");
        try {
            new SyncDownJson().parse(broken, parts.fileChecker);
            throw new AssertionError("a short delta was taken");
        } catch (RuntimeException expected) {
            // the count of changes differs from totalChanges
        }
        assertEquals("3", parts.getCachedMod());
        assertEquals(List.of("P-100", "P-200", "P-300"), lookupValues(main, "(1-3) Values: 3"));

        // Deletions come as true, "1", null and 0: the first two delete P-100 and P-200, and the
        // last two keep P-300, now updated, and add P-700, leaving two rows at version 9.
        File delta = reply(main, head + "\"isFullDownload\":false,\"totalChanges\":4},\"changes\":["
                + "{\"value\":\"P-100\",\"deleted\":true},{\"value\":\"P-200\",\"deleted\":\"1\"},"
                + "{\"value\":\"P-300\",\"message\":\"Recalled (all batches)\",\"validity\":0,\"scanCount\":2,\"deleted\":null},"
                + "{\"value\":\"P-700\",\"message\":\"Spring\",\"validity\":1,\"scanCount\":0,\"deleted\":0}]}}");
        new SyncDownJson().parse(delta, parts.fileChecker);

        assertEquals("9", parts.getCachedMod());
        assertEquals(List.of("P-300", "P-700"), lookupValues(main, "(1-2) Values: 2"));
        assertEquals(List.of("Recalled (all batches)", "Spring"), SearchFlow.responses(AppFlow.tab(main, "lookup")));
    }

    @Test
    public void theCsvExportQuotesEveryFieldAndEscapesQuotesBackslashesAndLineBreaks() throws Exception {
        // A null path gives an in-memory database, so the export needs no app database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE serviceData (tid TEXT, message TEXT, scancount INTEGER)");
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.csv");
        assertTrue(DbUtils.exportTable(db, "serviceData", csv).contains("rows 0"));
        // An empty table reports "rows 0" and writes no file.
        assertFalse(csv.exists());

        // The rows hold a double quote, a line break, a backslash and a NULL, the cases the export
        // must escape.
        db.execSQL("INSERT INTO serviceData VALUES ('A\"1', 'two\nlines', 3), ('B\\2', NULL, 0)");
        assertTrue(DbUtils.exportTable(db, "serviceData", csv).contains("rows 2"));

        // Every field is quoted, the header too. A"1 becomes "A""1" with the quote doubled. The
        // line break is kept but has a backslash before it. B\2 becomes "B\\2" with the backslash
        // doubled. NULL becomes "", and the integer 3 becomes "3".
        assertEquals("\"tid\",\"message\",\"scancount\"\n\"A\"\"1\",\"two\\\nlines\",\"3\"\n\"B\\\\2\",\"\",\"0\"\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }
}
