package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.torvovia.libs.scanengine.ScanEngine;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The tab host that TorvoVia opens after sign-in (extras isOffline and loginMessage). It holds the
 * active service with its scans and offline databases, the scan state the scan screens share,
 * the bound auto-sync service, and the upload of saved scans and download of the offline
 * database. Dialogs shown on it are built by the scanner or by the services tab.
 */
public class MainActivities extends ScreenStateActivity implements CRSync.SyncConnection {

    private static final String[] TABS = {"services", "scan", "lookup", "history", "manual", "settings"};
    private static final String DB_TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    public static MainActivities currentInstance;
    public static LocationTracker locationService;

    AppSettings activeService;
    /** The active service's scanData database. */
    SQLiteDatabase scansDatabase;
    /** The active service's offline serviceData database. */
    SQLiteDatabase serviceDatabase;
    /** The emergency mode's scans database. */
    SQLiteDatabase backupScansDatabase;
    boolean offlineMode;
    /** Scans are sent to the server (true) or saved on the device. */
    boolean online = true;
    boolean soundEnabled = true;
    boolean numericEntry;
    boolean serviceChanged;
    int autoNextMode;
    ScanEngine.ScannerMode extraSettings;
    /** Failed upload attempts of the active service; null when it has no upload URL. */
    Integer uploadRetryCount;
    String scanValue, scanStatus, resultText;
    LinkedHashMap<String, String> lastScanResult;
    CRSync syncTask;
    private ServiceConnection syncConnection;
    private boolean scanInProgress, navRestricted, settingsVisible;
    private String savedServiceId;
    private NfcHelper nfcHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        // Without a session (e.g. restored after the process ended) the sign-in screen below shows.
        if (TorvoVia.SessionHolder.attachActivity(this)) {
            finish();
            return;
        }
        offlineMode = getIntent().getBooleanExtra("isOffline", false);
        online = !offlineMode;
        savedServiceId = savedInstanceState == null ? null : savedInstanceState.getString("activeService");
        // The services tab applies the signed-in session once its list is loaded, and so opens a
        // service that opens by itself (ServicesActivity.applySessionUpdate).
        TorvoVia.session.pendingSession = TorvoVia.session.currentSession;
        TorvoVia.setupCustomTitle(this, R.layout.main_tabs, 0, null);
        TabHost tabHost = getTabHost();
        Class<?>[] screens = {ServicesActivity.class, ScanActivity.class, LookupActivity.class, SearchScansActivity.class, ManualActivity.class, OptionsActivity.class};
        int[] labels = {R.string.tab_services, R.string.tab_scan, R.string.tab_lookup, R.string.tab_history, R.string.tab_manual, R.string.tab_settings};
        for (int i = 0; i < TABS.length; i++) {
            tabHost.addTab(tabHost.newTabSpec(TABS[i]).setIndicator(getString(labels[i]))
                    .setContent(new Intent(this, screens[i])));
        }
        tabHost.setOnTabChangedListener(this::onTabChanged);
        updateTabs();
        if (NfcHelper.isNfcSupported(this)) {
            nfcHelper = new NfcHelper(this);
            nfcHelper.onCreate(savedInstanceState);
        }
        String loginMessage = getIntent().getStringExtra("loginMessage");
        if (StringUtils.isNotBlank(loginMessage)) {
            showDialog(R.id.login_dialog);
        }
        TorvoVia.setupHeaderMenu(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentInstance = this;
        if (!TorvoVia.SessionHolder.attachActivity(this) && nfcHelper != null) {
            nfcHelper.enableDispatch();
        }
    }

    @Override
    protected void onPause() {
        if (nfcHelper != null) {
            nfcHelper.disableDispatch();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activeService != null) {
            outState.putString("activeService", activeService.id);
        }
    }

    @Override
    protected void onDestroy() {
        if (currentInstance == this) {
            if (syncConnection != null) {
                CRSync.disconnect(this);
            }
            pauseLocationService();
            closeDatabases();
            currentInstance = null;
        }
        super.onDestroy();
    }

    /** NFC tags and scan links that reach the app while it is open. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && (nfcHelper == null || !nfcHelper.handleIntent(intent))) {
            ScanActivity.handleScanLinkIntent(this, intent);
        }
    }

    /** Keys from a keyboard wedge scanner go to the scan tab. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Activity current = getCurrentActivity();
        if (event.getAction() == KeyEvent.ACTION_DOWN && current instanceof ScanActivity
                && ((ScanActivity) current).handleWedgeKey(event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The title bar's menu: Help, Contact, About and the orientation lock; on the lookup tab, its search filters. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity current = getCurrentActivity();
        if (current instanceof LookupActivity && current.onOptionsItemSelected(item)) {
            return true;
        }
        return TorvoVia.handleMenuItem(this, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getCurrentActivity() instanceof LookupActivity) {
            getCurrentActivity().onPrepareOptionsMenu(menu);
        }
        MenuItem item = menu.findItem(R.id.app_orientation);
        if (item != null) {
            item.setTitle(TorvoVia.isOrientationLocked() ? R.string.main_menu_orien_unlock_title : R.string.main_menu_orien_lock_title);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Back leaves a tab for the scan tab, the scan tab for the services, and the services exit. */
    @Override
    public void onBackPressed() {
        if (isCurrentTab("services")) {
            finishAffinity();
        } else if (!isCurrentTab("scan") && activeService != null) {
            switchTab("scan");
        } else {
            switchTab("services");
        }
    }

    /** Results of activities started on this host: request 1 is the settings', others the scanner's. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity child = getLocalActivityManager().getActivity(requestCode == 1 ? "settings" : "scan");
        if (child instanceof OptionsActivity) {
            ((OptionsActivity) child).onActivityResult(requestCode, resultCode, data);
        } else if (child instanceof ScanActivity) {
            ((ScanActivity) child).onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The services tab and the scanner show their dialogs on this activity. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == R.id.login_dialog) {
            return new AlertDialog.Builder(this).setTitle(R.string.global_alert).setMessage("")
                    .setPositiveButton(R.string.global_ok, null).create();
        }
        ServicesActivity services = getServicesTab();
        if (id == R.string.global_service_title && services != null) {
            return services.onCreateDialog(id);
        }
        if (ScanActivity.sharedScanner != null) {
            return ScanActivity.sharedScanner.onCreateDialog(id);
        }
        return createModeDialog(this, id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ServicesActivity services = getServicesTab();
        if (id == R.id.login_dialog && TorvoVia.session.currentSession != null) {
            // The login message of the current session (it changes when the services are refreshed).
            ((AlertDialog) dialog).setMessage(CustomWebView.toSpanned("" + TorvoVia.session.currentSession.messageText));
        } else if (id == R.string.global_service_title && services != null) {
            services.onPrepareDialog(id, dialog);
        } else if (id != R.id.login_dialog && ScanActivity.sharedScanner != null) {
            ScanActivity.sharedScanner.onPrepareDialog(id, dialog);
        }
    }

    private ServicesActivity getServicesTab() {
        Activity services = getLocalActivityManager().getActivity("services");
        return services instanceof ServicesActivity ? (ServicesActivity) services : null;
    }

    private void onTabChanged(String tag) {
        TorvoVia.setupHeaderMenu(this);
        Activity current = getCurrentActivity();
        if ("scan".equals(tag) && current instanceof ScanActivity) {
            ((ScanActivity) current).resumeScanning();
        }
    }

    /** The tabs other than services show only while a service is active; block_history hides the history. */
    private void updateTabs() {
        for (int i = 1; i < TABS.length; i++) {
            boolean blocked = "history".equals(TABS[i]) && activeService != null && activeService.blockHistory;
            getTabWidget().getChildTabViewAt(i).setVisibility(activeService != null && !blocked ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isCurrentTab(String tag) {
        return tag.equals(getTabHost().getCurrentTabTag());
    }

    public boolean isTabEnabled(String tag) {
        for (int i = 0; i < TABS.length; i++) {
            View tab = getTabWidget().getChildTabViewAt(i);
            if (TABS[i].equals(tag) && tab != null) {
                return tab.getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    public void switchTab(String tag) {
        getTabHost().setCurrentTabByTag(tag);
    }

    boolean isScanInProgress() {
        return scanInProgress;
    }

    void setScanInProgress(boolean inProgress) {
        scanInProgress = inProgress;
    }

    /** Set when a service is chosen; the scans search clears itself once and resets it. */
    boolean isNavRestricted() {
        return navRestricted;
    }

    void setNavRestricted(boolean restricted) {
        navRestricted = restricted;
    }

    /** Set when a service is chosen; the lookup clears its search once and resets it. */
    boolean isSettingsVisible() {
        return settingsVisible;
    }

    void setSettingsVisible(boolean visible) {
        settingsVisible = visible;
    }

    /**
     * Makes the service the active one: opens its databases, loads its scan preferences, shows
     * the scan tabs and binds the auto-sync service to it.
     */
    void setActiveService(AppSettings service) {
        activeService = service;
        serviceChanged = true;
        scansDatabase = TorvoVia.openLoginDatabase(this, service.getScansDbPath(this), R.string.sql_scans_table, scansDatabase);
        ensureOfflineDb(this);
        soundEnabled = OptionsActivity.getBooleanPref("sound", true);
        // A service that sets its auto-next mode fixes it; the settings show the same.
        autoNextMode = service.autoNextType > 0 ? service.autoNextType : TorvoVia.session.prefs.getInt(OptionsActivity.autoNextKey(), 0);
        numericEntry = TorvoVia.session.prefs.getBoolean(OptionsActivity.getNumericModeKey(), false);
        // The scan engine's mode the settings stored for this service (null hides it for other services).
        extraSettings = service.usesExternalDecoder() ? OptionsActivity.readScannerMode() : null;
        uploadRetryCount = StringUtils.isNotBlank(service.uploadScansUrl) && !"0".equals(service.uploadScansUrl) ? 0 : null;
        updateTabs();
        TorvoVia.setupHeaderMenu(this);
    }

    /** Reopens the active service's offline database, or closes it when there is no service. */
    void ensureOfflineDb(Context context) {
        if (serviceDatabase != null) {
            serviceDatabase.close();
            serviceDatabase = null;
        }
        if (activeService != null && context.getDatabasePath(activeService.dbFileName(context)).exists()) {
            serviceDatabase = TorvoVia.openLoginDatabase(context, activeService.dbFileName(context), R.string.sql_offline_table, null);
        }
    }

    private void closeDatabases() {
        for (SQLiteDatabase db : new SQLiteDatabase[]{scansDatabase, serviceDatabase, backupScansDatabase}) {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        scansDatabase = serviceDatabase = backupScansDatabase = null;
    }

    /**
     * Called by the services tab once its list is loaded: after the host was recreated, the
     * service that was active is made active again.
     */
    static void restoreSession(Activity activity) {
        MainActivities main = currentInstance;
        if (main != null && main.activeService == null && main.savedServiceId != null) {
            AppSettings service = TorvoVia.session.currentSession.findService(main.savedServiceId);
            main.savedServiceId = null;
            if (service != null) {
                main.setActiveService(service);
                CRSync.connect(main, TorvoVia.session.currentSession, service.id);
            }
        }
    }

    /** After a login in online mode, saved scans go up at once when the service syncs them. */
    void syncOnlineScans() {
        if (!offlineMode && syncTask != null && activeService != null && activeService.hasAutoSync()) {
            syncTask.setNextScanIndex(0);
        }
    }

    /** Binds the auto-sync service again to the active service (after it was stopped). */
    static void resumeSync() {
        MainActivities main = currentInstance;
        if (main != null && main.activeService != null && TorvoVia.session.currentSession != null) {
            CRSync.connect(main, TorvoVia.session.currentSession, main.activeService.id);
        }
    }

    /** Refreshes the services list (the services tab's pull-to-refresh). */
    void refreshServices() {
        ServicesActivity services = getServicesTab();
        if (services != null) {
            services.onUpdateServices(null);
        }
    }

    /** Starts the tab host again with the same session. */
    void restartActivity() {
        Intent intent = new Intent(getIntent());
        finish();
        startActivity(intent);
    }

    void showSignOutWarning() {
        StringUtils.showDialog(this, getString(R.string.services_sign_out), getString(R.string.main_sign_out_msg),
                getString(R.string.services_sign_out), getString(R.string.global_cancel), true,
                new StringUtils.DialogCallback() {
                    @Override
                    public void onPositive() {
                        signOut();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    /** Ends the session and returns to the sign-in screen, which then does not sign in by itself. */
    void signOut() {
        TorvoVia.trackEvent("Sign Out", null);
        AppRuntime.clear();
        TorvoVia.storeCredentials(false, null, null);
        LanguageUtils.clearRemotePreferences(this);
        TorvoVia.session.currentSession = null;
        TorvoVia.session.requestParams.clear();
        setResult(R.id.refresh_services);
        finish();
    }

    // ---- auto-sync service (CRSync.SyncConnection)

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public CRSync getService() {
        return syncTask;
    }

    @Override
    public void setService(CRSync service) {
        syncTask = service;
    }

    @Override
    public ServiceConnection getConnection() {
        return syncConnection;
    }

    @Override
    public void setConnection(ServiceConnection connection) {
        syncConnection = connection;
    }

    static boolean shouldAutoSync() {
        MainActivities main = currentInstance;
        return main != null && main.activeService != null && main.activeService.hasAutoSync();
    }

    // ---- location

    void resumeLocationService() {
        if (locationService != null) {
            locationService.requestUpdate();
        }
    }

    void pauseLocationService() {
        if (locationService != null) {
            locationService.stopUpdates();
        }
    }

    // ---- upload of saved scans, download of the offline database

    /** Thrown by a transfer that must not start. */
    static class UploadException extends Exception {
        UploadException(String message) {
            super(message);
        }
    }

    /**
     * With saved scans waiting, asks to upload them first and runs onDone after a successful
     * upload; with none, runs onDone at once.
     */
    void checkUploadNeeded(int titleRes, String message, final Runnable onDone, final boolean emergency) {
        long count = emergency ? EmergencyMode.countSavedScans() : countSavedScans();
        if (count <= 0) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        new AlertDialog.Builder(this).setTitle(titleRes)
                .setMessage(message != null ? message : getString(R.string.main_upload_saved_scans_msg, count))
                .setPositiveButton(R.string.crsync_upload_scan_btn, (d, w) -> uploadScans(this, onDone, emergency))
                .setNegativeButton(R.string.global_cancel, null).show();
    }

    /** A DB sync: saved scans go up first, then the offline database is checked. */
    void startSyncOrPrompt(boolean emergency) {
        checkUploadNeeded(R.string.global_sync_db_sub_title, null, this::startDbCheck, emergency);
    }

    /**
     * Uploads the saved scans database of the active service (or of the emergency mode) to the
     * service's upload URL; on success the uploaded scans are removed and onDone runs.
     */
    void uploadScans(final Activity activity, final Runnable onDone, final boolean emergency) {
        final AppSettings service = activeService;
        if (service == null || uploadRetryCount == null) {
            Toast.makeText(activity, R.string.db_upload_fail, Toast.LENGTH_LONG).show();
            return;
        }
        final String dbName = emergency ? EmergencyMode.getDbName() : service.getScansDbPath(this);
        final File file = getDatabasePath(dbName);
        WebLoader.Transfer transfer = new WebLoader.Transfer(file, service.uploadScansUrl, service.buildParams(this)) {
            @Override
            public void onStart() throws UploadException {
                if ((emergency ? EmergencyMode.countSavedScans() : countSavedScans()) <= 0) {
                    throw new UploadException("No saved scans to upload");
                }
                // Empty Dropbox links are filled in before the scans go; files still syncing hold them back.
                if (DropboxUtils.fixEmptyLinks(activity, emergency ? backupScansDatabase : scansDatabase) > 0) {
                    throw new UploadException(getString(R.string.crcfile_sync_view_warning));
                }
            }

            @Override
            public void onComplete() {
                String[] status = ResponseParser.getStatusAndText(result);
                if (succeeded && "1".equals(status[0])) {
                    uploadRetryCount = 0;
                    SQLiteDatabase db = emergency ? backupScansDatabase : scansDatabase;
                    if (db != null && db.isOpen()) {
                        db.delete(getString(R.string.sql_scans_table), null, null);
                    }
                    if (onDone != null) {
                        onDone.run();
                    }
                } else {
                    uploadRetryCount++;
                    if (emergency) {
                        EmergencyMode.showUploadError(activity);
                    }
                }
            }
        };
        startTransfer(activity, transfer, R.string.db_upload_scan_title, () -> uploadScans(activity, onDone, emergency));
    }

    /**
     * Asks the service for its current offline database and downloads it when the copy on the
     * device is missing or out of date.
     */
    void startDbCheck() {
        final AppSettings service = activeService;
        if (service == null) {
            return;
        }
        new Thread(() -> {
            service.fetchDbInfo(this);
            runOnUiThread(() -> {
                if (service.dbUrl == null || !DatabaseChecker.isDownloadNeeded(service, false)) {
                    Toast.makeText(this, service.dbUrl == null ? R.string.settings_db_missing : R.string.db_download_db_down_success, Toast.LENGTH_SHORT).show();
                    return;
                }
                File file = getDatabasePath(service.dbFileName(this));
                WebLoader.Transfer transfer = new WebLoader.Transfer(service.dbUrl, file, service.buildParams(this)) {
                    @Override
                    public void onComplete() {
                        if (succeeded) {
                            service.refreshDatabase();
                        }
                    }
                };
                startTransfer(this, transfer, R.string.db_download_db_down_title, this::startDbCheck);
            });
        }).start();
    }

    /** Runs a WebLoader transfer with its progress dialog: OK closes, Try again retries, Cancel stops. */
    private void startTransfer(Activity activity, WebLoader.Transfer transfer, int titleRes, Runnable retry) {
        final WebLoader.TransferTask<WebLoader.Transfer, Long, Long> task = WebLoader.getTransfer(transfer.url);
        View content = LayoutInflater.from(activity).inflate(R.layout.transfer_progress, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleRes).setView(content).setCancelable(false)
                .setPositiveButton(R.string.global_ok, null)
                .setNeutralButton(R.string.global_try_again, (d, w) -> retry.run())
                .setNegativeButton(R.string.global_cancel, (d, w) -> task.cancelTransfer()).create();
        dialog.show();
        task.attachActivity(activity);
        task.attachDialog(dialog);
        task.execute(transfer);
    }

    // ---- counts

    /** Rows in a scans database; 0 without one. */
    static long countScans(SQLiteDatabase db) {
        return db == null || !db.isOpen() ? 0 : DatabaseUtils.queryNumEntries(db, "scanData");
    }

    /** Scans of the active service saved on the device and waiting for upload. */
    static long countSavedScans() {
        MainActivities main = currentInstance;
        return main == null || main.activeService == null ? 0 : countScans(main.scansDatabase);
    }

    static long countScansForService(AppSettings service) {
        MainActivities main = currentInstance;
        if (main != null && service == main.activeService) {
            return countScans(main.scansDatabase);
        }
        Context context = service.userSession.context;
        if (!context.getDatabasePath(service.getScansDbPath(context)).exists()) {
            return 0;
        }
        SQLiteDatabase db = TorvoVia.openLoginDatabase(context, service.getScansDbPath(context), R.string.sql_scans_table, null);
        try {
            return countScans(db);
        } finally {
            db.close();
        }
    }

    // ---- restart and screen

    /**
     * Returns true, and starts the app anew at the sign-in screen, when the session or this tab
     * host is gone (for example after the process was restarted); callers stop then.
     */
    static boolean restartApp(boolean track, String where) {
        if (currentInstance == null || TorvoVia.session == null || TorvoVia.session.currentSession == null) {
            TorvoViaApp.restartWithLog(track ? "Restart App - " + where : null);
            return true;
        }
        return false;
    }

    static void applyKeepScreenOn(Activity activity) {
        if (OptionsActivity.getBooleanPref("keepscreenon", false)) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ---- dialogs

    static Dialog buildMessageDialog(Activity activity, int messageRes) {
        return new AlertDialog.Builder(activity).setMessage(messageRes).setPositiveButton(R.string.global_ok, null).create();
    }

    /** The online, offline and upload explanations; the upload one offers the upload. */
    static Dialog createModeDialog(Activity activity, int messageRes) {
        if (messageRes != R.string.scan_dialog_upload_msg || currentInstance == null) {
            return buildMessageDialog(activity, messageRes);
        }
        return new AlertDialog.Builder(activity).setMessage(messageRes)
                .setPositiveButton(R.string.crsync_upload_scan_btn, (d, w) -> currentInstance.uploadScans(activity, null, false))
                .setNegativeButton(R.string.global_cancel, null).create();
    }

    // ---- time formats

    /** Local time as stored in the databases and compared with SQLite's DATETIME. */
    static String formatDbTimestamp(long millis) {
        return new SimpleDateFormat(DB_TIMESTAMP, Locale.US).format(new Date(millis));
    }

    static String formatUtcTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String formatDisplayDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    static String formatDateMillis(long millis) {
        return formatDisplayDate(new Date(millis));
    }

    /** A database timestamp for display; text that is not one is returned as it is. */
    static String formatDisplayTime(String dbTimestamp) {
        try {
            return formatDisplayDate(new SimpleDateFormat(DB_TIMESTAMP, Locale.US).parse(dbTimestamp));
        } catch (Exception e) {
            return dbTimestamp;
        }
    }

    /** The time between two database timestamps in words, e.g. "3 minutes". */
    static String timeDifference(String now, String then) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DB_TIMESTAMP, Locale.US);
            long seconds = Math.abs(format.parse(now).getTime() - format.parse(then).getTime()) / 1000;
            long[] sizes = {86400, 3600, 60, 1};
            String[] units = {"day", "hour", "minute", "second"};
            for (int i = 0; i < sizes.length; i++) {
                long n = seconds / sizes[i];
                if (n > 0 || i == sizes.length - 1) {
                    return n + " " + units[i] + (n == 1 ? "" : "s");
                }
            }
        } catch (Exception e) {
            Log.e("readr", "Bad timestamp " + now + " / " + then, e);
        }
        return "?";
    }
}
