/*
 * Shows and controls the two sync jobs of the running CRSync service: an upload section for saved
 * scans and a download section for the offline database, each with a toggle, a progress view and a
 * manual view. onResume takes the service and settings from the current main activity, closes the
 * screen when auto sync is inactive, then registers for both jobs' callbacks; onPause removes
 * them. Every callback and toggle ends in refreshState, which hides a section whose direction the
 * settings lack and otherwise picks its manual or progress view. Database details are read on a
 * background thread into downMemo and redrawn through the handler.
 */
package com.velsavan.app.texasjasmine;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

public class CRSyncActivity extends BaseActivity implements
        SyncStatus.SyncListener,
        DatabaseChecker.SyncListener {
    /**
     * Intent extra key. When it is present, the text opens in a web view once no scans are pending
     * on resume.
     */
    static final String SHOW_MESSAGE_ON_COMPLETE = "CRSyncActivity.SHOW_MESSAGE_ON_COMPLETE";
    /**
     * Tied to the looper of the thread that creates the activity. The loader thread in
     * showDownloadState posts its redraw through it.
     */
    private final Handler h = new Handler();
    private CRSync ser = null;
    private AppSettings service = null;
    private String showMessage = null;
    private TextView upStatusText, upProgressText;
    private TextView downStatusText, downProgressText;
    private ProgressBar upProgressBar, downProgressBar;
    private ToggleButton upToggle, downToggle;
    private View downProgressView, downManualView, upProgressView, upManualView;
    /**
     * Largest pending-scan count seen, and -1 until onResume first reads it. It serves as the
     * upload total, so the bar fills as the pending count drops.
     */
    private long maxSynced = -1;
    /**
     * Last database sync error. It is shown instead of the summary until a progress update or the
     * download toggle clears it.
     */
    private Exception lastError;

    /**
     * Download progress in bytes from onProgressUpdate; both are reset to 0 on error.
     */
    private long down = 0, sum = 0;
    /**
     * Last-sync text and item count for the download section. Null means not loaded yet, which
     * makes showDownloadState start a loader thread.
     */
    private String[] downMemo = null;

    /**
     * MainActivities.resumeSync runs first, then the bound service and the active settings are
     * taken from the current main activity. With no service, or with auto sync inactive, it shows
     * a toast and finishes.
     */
    private void loadService(){
        MainActivities.resumeSync();
        if(MainActivities.currentInstance != null){
            ser = MainActivities.currentInstance.getService();
            service = MainActivities.currentInstance.activeService;
        }
        boolean done = ser == null || !ser.isActive();
        if(done){
            Toast.makeText(this, R.string.crsync_awaiting_service, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * A max below 1 gives an indeterminate bar: -1 shows the preparing text, 0 hides the bar and
     * shows the waiting text. Otherwise the percentage comes from val and max; for example, 512000
     * of 1024000 with size true gives "50% (500/1000 KB)". The bar values are cast to int.
     */
    static void updateProgress(ProgressBar pb, TextView pt, long val, long max, boolean size) {
        boolean flat = max < 1;
        pb.setIndeterminate(flat);
        pb.setVisibility(max == 0 ? View.GONE : View.VISIBLE);
        if(flat){
            pt.setText(max == -1 ? R.string.crsync_prepare_down : R.string.crsync_waiting_for_updates);
        }
        else {
            pb.setMax((int) max);
            pb.setProgress((int) val);
            pt.setText(((int) (100F * ((float) val / max))) + "% " + (size ? ("(" + (((int) val) / 1024) + "/" + (((int) max) / 1024) + " KB)") : ""));
        }
    }

    /**
     * Counts the rows of the offline table in the file, opened read-only. Returns -1 when the
     * settings do not use an on-device database or when opening or counting fails.
     */
    private long downloadedSaved(String dbFile) {
        long downloaded = -1;
        try {
            if(service.isOnDeviceDatabase()){
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
                String tableName = getString(R.string.sql_offline_table);
                downloaded = DatabaseUtils.queryNumEntries(db, tableName);
                db.close();
            }
        } catch (Exception e) {
            Log.e("db", "Trouble Counting Downloaded Items!", e);
        }
        return downloaded;
    }

    /**
     * Runs on a background thread. While the database file is missing or is a directory downMemo
     * holds placeholders. Otherwise it holds the last sync text and the item count, falling back
     * to the file's modified time.
     */
    private void loadDbInfo(){
        File file = getDatabasePath(service.dbFileName(this));
        boolean bad = !file.exists() || file.isDirectory();
        if(bad){
            downMemo = new String[] {"?", "?"};
            return;
        }

        // The count slot is filled by downloadedSaved below.
        downMemo = new String[] {"?", "?"};
        // A known modTime gets a GMT suffix. Otherwise the cached value is stored back into the
        // settings and shown as it is, and the file time is used only when that value is null too.
        if(service.modTime != null)
            downMemo[0] = service.modTime + " GMT";
        else {
            service.modTime = service.getCachedModTime();
            downMemo[0] = service.modTime != null ? service.modTime : MainActivities.formatDateMillis(file.lastModified());
        }

        downMemo[1] = downloadedSaved(file.getAbsolutePath()) + "";
    }

    /**
     * Clears the progress and downMemo so that the next redraw reloads the database details, and
     * keeps the error for display.
     */
    @Override
    public void onError(Exception e){
        lastError = e;
        sum = 0;
        down = 0;
        downMemo = null;
        refreshState();
    }

    @Override
    public void onSynced(SyncStatus.ScanRecord progress, long lastScanCount) {
        refreshState();
    }

    /**
     * Acts only when the activity was started with a message, and then replaces this screen with a
     * web view for it.
     */
    private void openWebViewIfNeeded() {
        if(showMessage == null)
            return;

        //Have a success message? Launch the WebView.
        Intent i = XCallbackWebViewActivity.createWebifyIntent(this, showMessage, service, null);
        startActivity(i);
        finish();
    }

    /**
     * needsManual shows the manual view in place of the progress view. When downMemo is null, a
     * thread fills it and posts refreshState 50 ms later. By then downMemo is set, so that redraw
     * starts no further load.
     */
    private void showDownloadState(boolean needsManual){
        downManualView.setVisibility(needsManual ? View.VISIBLE : View.GONE);
        downProgressView.setVisibility(needsManual ? View.GONE : View.VISIBLE);
        findViewById(R.id.crsyncDownView).setVisibility(View.VISIBLE);
        if(downMemo == null) {
            new Thread(){
                private void refresh(){
                    refreshState();
                }

                public void run() {
                    loadDbInfo();
                    final Thread me = this;
                    h.postDelayed(this::refresh, 50);
                }
            }.start();
        }

        // An error replaces the summary with the failure text, the current time and the error's
        // message.
        if(lastError != null) {
            downStatusText.setText(getString(R.string.crsync_failed_to_sync_error) + " " +
                    MainActivities.formatDateMillis(System.currentTimeMillis()) + ".\n" + lastError.getLocalizedMessage());
        } else {
            String[] st = downMemo != null ? downMemo : new String[]{"?", "?"};
            downStatusText.setText(getString(R.string.crsync_last_sync_time) + " " + st[0] + ". " +
                    getString(R.string.crsync_db_item_count) + ": " + st[1] + ".");
        }

        // The bar is drawn only in progress mode; a sum of 0 hides it.
        if(!needsManual) updateProgress(downProgressBar, downProgressText, down, sum, true);
    }

    /**
     * A checked toggle means that job runs. The upload manual view appears when the scan sync is
     * paused and the upload URL is not "0". The download manual view appears when the database
     * sync is paused and the download URL starts with http. Needs ser and service set, as onResume
     * ensures before registering listeners.
     */
    private void refreshState() {
        boolean validToggleState = service.hasValidAutoSyncUpUrl();
        if(!validToggleState)
            findViewById(R.id.crsyncUpView).setVisibility(View.GONE);
        else {
            findViewById(R.id.crsyncUpView).setVisibility(View.VISIBLE);
            boolean isManual = !ser.isScanSyncPaused();
            upToggle.setChecked(isManual);
            showUploadState(!isManual && !"0".equals(service.uploadScansUrl));
        }

        validToggleState = service.hasAutoSyncDown();
        if(!validToggleState)
            findViewById(R.id.crsyncDownView).setVisibility(View.GONE);
        else {
            boolean isManual = !ser.isDbSyncPaused();
            downToggle.setChecked(isManual);
            boolean isOffline = service.autoSyncDownUrl != null && service.autoSyncDownUrl.startsWith("http");
            showDownloadState(!isManual && isOffline);
        }
    }

    /**
     * The largest pending count seen is the total. With maxSynced 10 and 4 pending, the bar shows
     * "6 / 10". With nothing pending and no earlier total, the no-saved-scans text is shown.
     */
    private void showUploadState(boolean needsManual) {
        upManualView.setVisibility(needsManual ? View.VISIBLE : View.GONE);
        upProgressView.setVisibility(needsManual ? View.GONE : View.VISIBLE);
        long rem = ser.getPendingScanCount();

        if(needsManual){
            upStatusText.setText(getString(R.string.crsync_manual_upload) + " - " + rem);
        }
        else {
            upStatusText.setText(R.string.crsync_synced_default_msg);
            if(rem > maxSynced) maxSynced = rem;
            long max = maxSynced;
            long totalSaved = max;
            long uploadedScans = max - rem;

            boolean flat = rem == 0 && max == 0;
            upProgressBar.setVisibility(flat ? View.GONE : View.VISIBLE);
            if (flat) {
                upProgressText.setText(R.string.crsync_no_saved_scans);
            }
            else {
                upProgressBar.setMax((int) totalSaved);
                upProgressBar.setProgress((int) uploadedScans);
                upProgressText.setText(uploadedScans + " / " + totalSaved);
            }

            upStatusText.setText(R.string.crsync_synced_default_msg);
        }
    }

    /**
     * The message and the current time overwrite the status text that refreshState has just set.
     */
    @Override
    public void onError(String errorMessage) {
        refreshState();
        upStatusText.setText(errorMessage + "  " + MainActivities.formatDateMillis(System.currentTimeMillis()));
    }

    /**
     * Asks the current main activity, if there is one, for a manual database check.
     */
    public void onClickDownload(View v){
        MainActivities m = MainActivities.currentInstance;
        if(m != null) m.startDbCheck();
    }

    /**
     * Clears any shown error, then pauses the database sync while the toggle is unchecked; the
     * service also rebuilds its notification.
     */
    public void onClickSyncDownToggle(View v) {
        if(ser == null)
            return;
        lastError = null;
        boolean paused = ser != null && !downToggle.isChecked();
        ser.setDbSyncPaused(paused);
        refreshState();
    }

    public void onClickSyncUpToggle(View v) {
        if(ser == null)
            return;
        boolean paused = ser != null && !upToggle.isChecked();
        ser.setScanSyncPaused(paused);
        refreshState();
    }

    /**
     * Asks the current main activity, if there is one, for a manual scan upload.
     */
    public void onClickUpload(View v){
        MainActivities m = MainActivities.currentInstance;
        if(m != null) m.uploadScans(this, null, false);
    }

    /**
     * Only binds the views and reads the message extra; the service is fetched in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TorvoVia.setupCustomTitle(this, R.layout.crsync_view, R.string.crsync_title, null);
        upToggle = (ToggleButton) findViewById(R.id.crsyncUpToggle);
        upProgressView = findViewById(R.id.crsyncUpProgress);
        upProgressBar = (ProgressBar) findViewById(R.id.crsyncUpProgressBar);
        upProgressText = (TextView) findViewById(R.id.crsyncUpProgressText);
        upStatusText = (TextView) findViewById(R.id.crsyncUpStatusText);

        downToggle = (ToggleButton) findViewById(R.id.crsyncDownToggle);
        downProgressView = findViewById(R.id.crsyncDownProgress);
        downProgressBar = (ProgressBar) findViewById(R.id.crsyncDownProgressBar);
        downProgressText = (TextView) findViewById(R.id.crsyncDownProgressText);
        downStatusText = (TextView) findViewById(R.id.crsyncDownStatusText);

        upManualView = findViewById(R.id.crsyncUpManual);
        downManualView = findViewById(R.id.crsyncDownManual);

        showMessage = this.getIntent().getStringExtra(SHOW_MESSAGE_ON_COMPLETE);
    }

    @Override
    public void onPause(){
        if(ser != null){
            ser.removeScanSyncListener(this);
            ser.removeDbSyncListener(this);
        }

        super.onPause();
    }

    /**
     * maxSynced is seeded once from the pending count. If the count is below 1, a pending
     * completion message opens at once and finishes this screen. Listeners are added after the
     * first redraw.
     */
    @Override
    protected void onResume() {
        loadService();
        if(ser != null && service != null){
            if(maxSynced == -1)
                maxSynced = ser.getPendingScanCount();
            if(maxSynced < 1)
                openWebViewIfNeeded();
            refreshState();
            //Listen:
            ser.addScanSyncListener(this);
            ser.addDbSyncListener(this);
        } else {
            finish();
        }
        super.onResume();
    }

    /**
     * A progress update clears any stored error, and refreshState redraws the download bar from
     * current and total.
     */
    @Override
    public void onProgressUpdate(long current, long total){
        lastError = null;
        down = current;
        sum = total;
        refreshState();
    }
}
