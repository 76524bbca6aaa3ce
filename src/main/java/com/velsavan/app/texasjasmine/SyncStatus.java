/*
 * Uploads locally stored scans from the scanData table to a configured HTTP endpoint, one scan per
 * request, and deletes each row once the server accepts it. start must be called first to set the
 * context, settings, interval and paused flag; syncNext is then called repeatedly. Each call that
 * is not throttled by the interval or blocked by pausing or an active request picks the oldest
 * valid row and posts it. The response callback parses the result, deletes the row, adjusts counts
 * and notifies listeners on the main thread. The database handle is cached per settings id and
 * reopened when the owner changes. The paused flag persists in preferences, and scan-limit errors
 * can set it.
 */
package com.velsavan.app.texasjasmine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SyncStatus
{
    public interface SyncListener
    {
        void onSynced(ScanRecord scan, long remaining);
        void onError(String error);
    }

    private Context context = null;
    private AppSettings session = null;
    private SQLiteDatabase database = null;
    private String ownerId = null;
    /**
     * Being a set, it ignores duplicate adds; notifications copy it to an array first, so a
     * listener may remove itself during a callback.
     */
    private HashSet<SyncListener> listeners = new HashSet<SyncListener>();
    private HttpRequest request = null;
    private long intervalMs = 2000L;
    /**
     * Updated at the end of every syncNext call that is not cut short by the remaining delay,
     * including calls made while paused or busy.
     */
    private long lastSyncTime;
    /**
     * The query limit is nextIndex + 1; a negative value stops nextScan from reading and makes
     * isPaused report true. Here it is only ever set to 0, by start.
     */
    protected int nextIndex = 0;
    private boolean paused = false;
    /**
     * Goes false when a request is sent and back to true only after its response has been handled;
     * together with request.active it decides isUploading.
     */
    private boolean idle = true;
    int pendingFlag = 0;
    /**
     * Counts 2003 errors toward the pause threshold; it is reset only by a 2066 error that does
     * not also contain 2003.
     */
    private int limitErrorCount = 0;

    private void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
        // Clearing the owner lets the next openDatabase adopt whatever settings it is given.
        ownerId = null;
    }

    private boolean deleteLocalScan(ScanRecord scan, AppSettings current) {
        boolean success = false;
        SQLiteDatabase db = openDatabase(current);
        if (db != null && scan != null) {
            // A row is identified by its tid and timestamp pair, the same key that saveAnswers
            // uses and that the scanid hash is built from.
            int rows = db.delete("scanData",
                    "tid=? AND timestamp=?",
                    new String[]{scan.getString("tid"), scan.getString("timestamp")});
            if (rows > 0) {
                success = true;
            }
            if (!success) {
                // Deleting zero rows counts as an error; the caller then skips the count update
                // and the synced notification.
                notifyError("Synced scan failed to delete from device.");
            }
        }
        return success;
    }

    private SQLiteDatabase getDatabase() {
        return openDatabase(session);
    }

    private SQLiteDatabase openDatabase(AppSettings current) {
        // Reopens when there is no handle or the settings id differs. Null settings close the
        // handle and return null, and an open failure is only logged, leaving the result null.
        if (database == null || !isSameOwner(current)) {
            closeDatabase();
            if (current == null) {
                return null;
            }
            try 
            {
                database = TorvoVia.openLoginDatabase(context,
                        current.getScansDbPath(context), R.string.sql_scans_table, null);
                ownerId = current.id;
            }
            catch (Exception ex)
            {
                Log.e("readr", "CRSyncUp open DB failed.", ex);
            }
        }
        return database;
    }

    private ScanRecord nextScan() {
        ScanRecord scan = null;
        SQLiteDatabase db = getDatabase();
        if (db != null && nextIndex > -1) {
            try {
                // Rows are ordered oldest first; with nextIndex 0 the limit is 1, so the single
                // row read is the oldest stored scan.
                Cursor cursor = db.query(
                        "scanData",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "timestamp ASC",
                        ""+(nextIndex + 1));
                int total = cursor.getCount();
                if (nextIndex > -1 && total > nextIndex) {
                    cursor.moveToFirst();
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    cursor.close();
                    ScanRecord moreScan = new ScanRecord(values);
                    // An invalid record is not uploaded and stays in the table, so the next call
                    // checks the same oldest row again.
                    if (moreScan.isValid()) {
                        scan = moreScan;
                    } else {
                        notifyError(context.getString(R.string.crcfile_sync_view_warning));
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                Log.e("readr", "Failure in CRSyncUp.getNext", ex);
                notifyError("Failed to retrieve a scan record to sync.");
            }
        }
        return scan;
    }

    private void uploadScan(final ScanRecord scan) {
        if (scan == null) {
            return;
        }
        // A fresh request is created per scan, and its URL is built from the settings, the scan's
        // tid and autoSyncUpUrl.
        request = HttpClientFactory.getInstance().newSession();
        final String syncUrl = CustomWebView.buildUrl(session,
                scan.getString("tid"), session.autoSyncUpUrl);
        request.setUrl(syncUrl);
        request.setMethod("POST");
        request.timeoutMs = 15000;
        TorvoVia.fillRequestParams(context);
        final LinkedHashMap<String, String> nameValues = ScanEngine2.buildRequestParams();
        nameValues.put("sid", session.id);
        // The MD5 of tid followed by timestamp gives the same scanid every time the same stored
        // scan is retried.
        nameValues.put("scanid", CryptoUtils.md5String(scan.getString("tid")
                + scan.getString("timestamp")));
        nameValues.put("auto_sync_scan", "true");
        nameValues.put("scan_updated",
                MainActivities.formatDbTimestamp(System.currentTimeMillis()));
        nameValues.put("device_timestamp", scan.getString("timestamp"));
        // Scan columns go in last, so a column with the same name as an earlier parameter replaces
        // it in the map.
        scan.fillMap(nameValues);
        request.setParams(nameValues);
        TorvoVia.applyUdidParams(request, context);
        // Capturing the settings and request makes the callback act on this upload's values even
        // if start or a later upload replaces the fields.
        final AppSettings cfg = session;
        final HttpRequest req = request;
        idle = false;
        request.execute(null, new Runnable() {
            @Override
            public void run() {
                handleUploadResponse(req, scan, cfg);
                idle = true;
            }
        }, -1);
    }

    private void handleUploadResponse(HttpRequest request, ScanRecord scan,
            AppSettings current) {
        // Uses the same monitor as start and syncNext, so response handling does not interleave
        // with them.
        synchronized (this) {
            ScanEngine2.ScanResultInfo resultInfo = ResponseParser.parseScanResult(
                    request.getResponse(), current.useRawResponseOnError);
            String syncStatus = resultInfo.status;
            // Both "1" and "0" count as accepted; any other status leaves the row in place for a
            // later retry.
            boolean success = "1".equals(syncStatus) || "0".equals(syncStatus);
            if (!success) {
                handleErrorCode(resultInfo.text);
                notifyError("Trouble sending scan to the cloud.\n\n"
                        + resultInfo.text);
            } else if (deleteLocalScan(scan, current)) {
                TorvoVia.session.currentSession.addScans(-1, 1);
                notifySynced(scan, current);
                CollectFileMap.deleteOrphansIfDue(false);
            }
        }
    }

    private void savePausedState(boolean paused) {
        if (TorvoVia.session != null 
                && TorvoVia.session.editor != null 
                && session != null) {
            // The key has the form userId + "_u_" + settings id + "_sync_up_paused", e.g. user u7
            // and id 42 give u7_u_42_sync_up_paused, matching isSyncPaused; commit writes
            // synchronously.
            String key = session.userSession.userId + "_u_" + session.id + "_sync_up_paused";
            TorvoVia.session.editor.putBoolean(key, paused);
            TorvoVia.session.editor.commit();
        }
    }

    private void notifySynced(final ScanRecord scan, final AppSettings config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() 
        {
            @Override
            public void run() {
                SyncListener[] listenerList = listeners.toArray(new SyncListener[0]);
                // The remaining count is taken on the main thread from the database of the
                // settings used for this upload.
                long remaining = MainActivities.countScans(openDatabase(config));
                for (SyncListener listener : listenerList) {
                    listener.onSynced(scan, remaining);
                }
            }
        });
    }

    private void notifyError(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() 
        {
            @Override
            public void run() {
                SyncListener[] listenerList = listeners.toArray(new SyncListener[0]);
                for (SyncListener listener : listenerList) {
                    listener.onError(message);
                }
            }
        });
    }

    private void handleErrorCode(final String message) {
        // A 2066 error pauses at once and tracks an event; a 2003 error pauses only on its third
        // count, since counts 1 and 2 return early. A message containing both codes takes the 2003
        // path.
        if (message != null && (message.contains("[cr_error_2066]")
                || message.contains("[cr_error_2003]"))) {
            if (message.contains("[cr_error_2003]")) {
                ++limitErrorCount;
                if (limitErrorCount < 3) {
                    return;
                }
            } else {
                limitErrorCount = 0;
            }
            setPaused(true);
            if (message.contains("[cr_error_2066]")) {
                TorvoVia.trackEvent("Known Issue - Over Scan Limit", null);
            }
            // Posting to the main looper lets the toast be raised from whatever thread delivered
            // the response.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private boolean isSameOwner(AppSettings config) {
        // When nothing is open, ownerId is null and any non-null settings match; null settings
        // never match.
        return config != null 
                && (ownerId == null || ownerId.equals(config.id));
    }

    private boolean isUploading() {
        return request != null && request.active && !idle;
    }

    public static boolean isSyncPaused(AppSettings config, boolean dflt) {
        if (TorvoVia.session != null 
                && TorvoVia.session.prefs != null
                && config != null) {
            String key = config.userSession.userId + "_u_" + config.id
                    + "_sync_up_paused";
            // A missing preference keeps the supplied default.
            dflt = TorvoVia.session.prefs.getBoolean(key, dflt);
        }
        return dflt;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        savePausedState(paused);
    }

    public synchronized void start(AppSettings config, Context context) {
        this.context = context;
        this.session = config;
        nextIndex = 0;
        // A zero or negative delay falls back to 2000 ms; e.g. 0 gives 2000 and 5000 stays 5000.
        intervalMs = config == null || config.autoSyncUpDelayMs <= 0L ? 2000
                : config.autoSyncUpDelayMs;
        paused = isSyncPaused(config, false);
    }

    public synchronized void syncNext() {
        // At most one upload starts per call. The delay check sits inside this branch, so paused
        // or busy calls still reach the timestamp update below.
        if (!paused && session != null && session.hasValidAutoSyncUpUrl()
                && !isUploading()) {
            if (getRemainingDelay() > 0L) {
                return;
            }
            ScanRecord scan = nextScan();
            uploadScan(scan);
        }
        lastSyncTime = System.currentTimeMillis();
    }

    public void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public long getRemainingDelay() {
        // E.g. with intervalMs 2000, a last sync 500 ms ago gives 1500, while one 2500 ms ago
        // gives 0.
        long elapsed = System.currentTimeMillis() - lastSyncTime;
        if (elapsed < intervalMs) {
            return intervalMs - elapsed;
        }
        return 0L;
    }

    public void release() {
        closeDatabase();
    }

    public long getPendingCount() {
        return MainActivities.countScans(getDatabase());
    }

    public boolean isPaused() {
        return paused || this.nextIndex < 0;
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }
    
    class ScanRecord
    {
        ContentValues values;
        
        ScanRecord(ContentValues values)
        {
            this.values = values;
        }

        private void fillMap(LinkedHashMap<String, String> map) {
            // The answers and properties columns expand into many parameters, ScanStatus and
            // ResultText are renamed, and every other column is copied with its value stringified,
            // so a null value becomes "null".
            Iterator<Map.Entry<String, Object>> it = values.valueSet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                if ("answers".equals(entry.getKey())) {
                    map.putAll(QaFormBuilder.parseAnswersWithPrefix(
                            entry.getValue()+"", false));
                } else if ("properties".equals(entry.getKey())) {
                    map.putAll(QaFormBuilder.parseProperties(entry.getValue() + ""));
                } else {
                    String key = entry.getKey();
                    String value = entry.getValue()+"";
                    if ("ScanStatus".equals(key)) {
                        key = "status";
                    } else if ("ResultText".equals(key)) {
                        key = "text";
                    }
                    map.put(key, value);
                }
            }
        }

        private boolean checkAttachments(String answers) {
            // Empty links get one repair attempt, and the scan is rejected if any remain. The
            // repaired text goes into values only, not the database; Dropbox links then pass only
            // when all are synced.
            if (DropboxUtils.hasEmptyLink(answers)) {
                answers = DropboxUtils.fixLinksInHtml(context, answers);
                if (DropboxUtils.hasEmptyLink(answers)) { // If still
                                                          // has
                                                          // empty links
                    return false;
                }
                values.put("answers", answers);
            }
            if (DropboxUtils.hasDropboxLink(answers)) {
                return DropboxUtils.allSynced(context, answers);
            }
            return true;
        }

        private boolean normalizeAnswers(String answers) {
            boolean success = true;
            // Only answers recognized as a transfer status are parsed. If counting pending files
            // changes the serialized answers, the new text replaces them in memory and in the row,
            // and the scan is valid only with zero pending files.
            if (OfflineDbQuery.isTransferStatus(answers)) {
                LinkedHashMap<String, String> map = QaFormBuilder
                        .parseAnswersWithPrefix(answers, false);
                int count = OfflineDbQuery.countPendingFiles(map, context);
                String prunedAnswers = QaFormBuilder.serializeAnswers(map);
                if (!answers.equals(prunedAnswers)) { // Answers were modified
                    values.put("answers", prunedAnswers);
                    saveAnswers(prunedAnswers);
                }
                success = count == 0;
            }
            return success;
        }

        private void saveAnswers(String answers) {
            String tid = values.getAsString("tid");
            String timestamp = values.getAsString("timestamp");
            // Without both key columns there is no row to address, so the update is skipped.
            if (tid != null && timestamp != null) {
                ContentValues values = new ContentValues();
                values.put("answers", answers);
                SQLiteDatabase db = getDatabase();
                if (db != null) {
                    db.update("scanData", values,
                            "tid=? AND timestamp=?", new String[] { tid,
                                    timestamp });
                }
            }
        }

        String getString(String key) {
            return values.getAsString(key);
        }

        boolean isValid() {
            // A missing answers value becomes the string "null"; the second check re-reads values
            // because normalizeAnswers may have replaced the answers.
            String answers = "" + values.get("answers");
            if (!normalizeAnswers(answers)) {
                return false;
            }
            if (!checkAttachments(""+values.get("answers"))) {
                return false;
            }
            return true;
        }

        @Override 
        public String toString() {
            return "Scan " + values;
        }
    }
}
