/*
 * Applies a streamed sync to the local serviceData table and repairs scan counts afterwards. As a
 * sync listener it is driven in order. First, onDetails opens either a new temporary database for
 * a full download or the live one, and begins a transaction. Next, onValue writes or deletes one
 * record per call. Finally, onSyncFinished commits or rolls back, then either swaps the temporary
 * file in through replaceDatabase or records the new version. After a swap, isDownloadAllowed
 * decides whether fixDownloadConflicts must replay local scans from the scans database onto the
 * new table.
 */
package com.velsavan.app.texasjasmine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.Objects;

public class ServiceObserver implements SyncDownJson.SyncListener {
    AppSettings service;
    /**
     * Compiled once per session and reused for every deleted record. It is reset in onDetails
     * because it belongs to the previously opened database.
     */
    private SQLiteStatement deleteStatement;
    /**
     * Collation of the table written in the current session. It comes from the sync details for a
     * temporary database and from the service for the live one.
     */
    private boolean useBinaryCollation;

    public ServiceObserver(AppSettings service) {
        Objects.requireNonNull(service, "Cannot create CRSyncDB without a service.");
        this.service = service;
    }

    /**
     * Maps ResultText to message and ScanStatus to validity, with a scan count of 1. Insert errors
     * are only logged.
     */
    private void insertMaskRecord(SQLiteDatabase db, ContentValues scan){
        try{
            ContentValues cv = new ContentValues();
            cv.put("tid", scan.getAsString("tid"));
            cv.put("message", scan.getAsString("ResultText"));
            cv.put("ScanCount", "1");
            cv.put("validity", scan.getAsString("ScanStatus"));
            db.insert("serviceData", null, cv);
        } catch(Exception e){
            Log.e("db", "Trouble adding mask item while fixing download conflicts.", e);
        }
    }

    /**
     * Returns null when the database is null, the query fails or no row comes back.
     */
    private String getMostRecentScanTimestamp(SQLiteDatabase scansDb){
        String timestamp = null;
        if(scansDb != null){
            try{
                Cursor scans = scansDb.rawQuery("SELECT MAX(timestamp) AS timestamp FROM scanData",
                        null);
                if(scans != null){
                    if(scans.moveToFirst()){
                        timestamp = scans.getString(0);
                    }
                    scans.close();
                }
            } catch(Exception e){
                Log.e("db", "getMostRecentScanTimestamp", e);
            }
        }
        return timestamp;
    }

    /**
     * Test if there is a database where we want to be.
     */
    public static boolean isDatabaseAccessible(AppSettings service, Context c) {
        File dbFile = c.getDatabasePath(service.dbFileName(c));
        return dbFile != null && dbFile.exists() && isDatabaseReadable(dbFile);
    }

    /**
     * A service can sync once it belongs to a signed-in session and is authorized for the user.
     */
    public static boolean isServiceReady(AppSettings service, Context c) {
        return service.userSession != null && service.userSession.token != null && service.isAuthorized();
    }

    /**
     * Test whether the database is likely to be usable (has correct table and can be opened and closed freely).
     */
    public static boolean isDatabaseReadable(File dbFile) {
        boolean readable = false;
        if (dbFile != null) {
            try {
                String dbPath = dbFile.getPath();
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                String[] projection = new String[] { "tid", "message", "scancount", "validity" };
                try {
                    // A missing serviceData table or column makes this query throw, which leaves
                    // readable false even though the file opened.
                    Cursor cursor = db.query("serviceData", projection, null, null, null, null, null, "1");
                    readable = true;
                    cursor.close();
                } catch (Exception e) {
                    Log.e("db", "[2]Trouble confirming DB accessibility!", e);
                }
                db.close();
            } catch (Exception e) {
                Log.e("db", "[1]Trouble confirming DB accessibility!", e);
            }
        }
        return readable;
    }

    /**
     * Matches the table's CREATE text, not its data. LIKE ignores ASCII case, so the temporary
     * table from onDetails with UNIQUE COLLATE NOCASE counts, while the binary variant does not.
     */
    public static boolean isCaseInsensitive(SQLiteDatabase db) {
        Cursor indexRows = db.query("sqlite_master",
                new String[]{"sql"},
                "type='table' AND name='serviceData' AND `sql` LIKE '%unique collate nocase%'",
                null, null, null, null);
        boolean hasIndex = (indexRows.getCount() > 0);
        indexRows.close();
        return hasIndex;
    }

    /**
     * For each scan up to the newest timestamp, a tid already in the offline table gets its
     * scancount raised by one. A missing tid is inserted only when its properties contain
     * mask_inserted. A failure opening either database is logged and ends the pass.
     */
    public void fixDownloadConflicts(Context context) {
        try{
            SQLiteDatabase scansDb = TorvoVia.openLoginDatabase(context, service.getScansDbPath(context), R.string.sql_scans_table, null);
            SQLiteDatabase offlineDb = TorvoVia.openLoginDatabase(context, service.dbFileName(context), R.string.sql_offline_table, null);

            String scansDate = getMostRecentScanTimestamp(scansDb);
            LinkedList<ContentValues> newScans = selectScansBefore(scansDb, scansDate);
            // The counter is static, so all instances share it, and it restarts at zero on each
            // pass.
            processedCount = 0;
            for (ContentValues scan : newScans){
                processedCount++;
                applyScanRow(offlineDb, scan);
            }

        } catch(Exception e){
            Log.e("readr", "Trouble fixing download conflicts.", e);
        }
    }

    private void applyScanRow(SQLiteDatabase offlineDb, ContentValues scan){
        String tid = scan.getAsString("tid");
        String properties = scan.getAsString("properties");
        try {
            ContentValues before = findValidationEntry(offlineDb, tid);
            if (before != null){
                adjustScanCount(offlineDb, tid, true);
            }
            else if (properties != null && properties.contains("mask_inserted")) {
                insertMaskRecord(offlineDb, scan);
            }
        } catch(Exception e){
            Log.e("readr", "Trouble updating scancount while fixing download conflicts.", e);
        }
    }

    private LinkedList<ContentValues> selectScansBefore(SQLiteDatabase scansDb, String date){
        String[] projection = new String[] { "tid", "ScanStatus", "ResultText", "timestamp", "properties" };
        // The date goes into the SQL text as a quoted literal. With the newest timestamp this
        // selects every scan whose timestamp is at or before it.
        String where = "timestamp <= '" + date + "'";

        LinkedList<ContentValues> scans = new LinkedList<>();
        try {
            Cursor cursor = scansDb.query("scanData", projection, where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues scan = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, scan);
                    scans.add(scan);
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            Log.e("readr", "Trouble selecting scans while fixing download conflicts.", e);
        }
        return scans;
    }

    private ContentValues findValidationEntry(SQLiteDatabase db, String tid){
        String[] columns = new String[]{ "tid", "ScanCount" };
        // The LIMIT rides on the selection text, so the query stops at the first match.
        // collationClause follows the service setting, which decides whether abc and ABC count as
        // the same tid.
        String where = "tid=? " + collationClause() + " LIMIT 1;";
        String[] args = new String[]{ tid };
        ContentValues cv = null;
        try {
            Cursor cursor = db.query("serviceData", columns, where, args, null, null, null);
            if (cursor.moveToFirst()) {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
            }
            cursor.close();
        } catch(Exception e){
            Log.e("readr", "Trouble selecting validation entry while fixing download conflicts.", e);
        }
        return cv;
    }

    /** ************************************************************************************************************************
     *                                                  Updater
     **************************************************************************************************************************/
    private SQLiteDatabase database = null;
    /**
     * Set by onDetails. onSyncFinished reads its version id and timestamp and then clears it.
     */
    private SyncDownJson.SyncDetails session = null;
    /**
     * True for a full download, where records go into a separate file that replaces the live
     * database on success.
     */
    private boolean useTempDb;
    private static int processedCount;
    private SQLiteStatement insertStatement;

    private Context getContext(){
        return this.service.userSession.context;
    }

    @Override
    public void onSyncFinished(boolean ok) {
        try {
            SQLiteDatabase db = database;
            if (db != null) {
                // Without setTransactionSuccessful, endTransaction rolls back every record written
                // since onDetails.
                if (ok) {
                    db.setTransactionSuccessful();
                }
                database.endTransaction();
            }
            if (ok) {
                if(useTempDb){
                    File from = new File(database.getPath());
                    if (!replaceDatabase(from, session.versionId, session.versionTimestamp, useBinaryCollation, getContext())) {
                        TorvoVia.trackEvent("crsync_replaceValidationDb_failed", null);
                        // The exception still passes through the finally block, which closes the
                        // database and clears the session.
                        throw new RuntimeException("Unable to move database to final destination.");
                    }
                }
                else {
                    // An in-place sync only needs the new version id and timestamp recorded.
                    service.saveCachedMod(session.versionId, session.versionTimestamp);
                }
            }
        }
        finally {
            if (database != null) {
                database.close();
            }
            database = null;
            session = null;
        }
    }

    /**
     * Returns false when local scans depend on the current table. That happens when a mask rule
     * with addValue finds a scan whose properties contain mask_inserted, or when duplicates are
     * disabled and countScans finds any scan. For example, one such rule plus one marked scan
     * gives false.
     */
    public boolean isDownloadAllowed(Context context, SQLiteDatabase scansDb) {
        boolean changesSeen = false;
        boolean usesScans = false;

        // Check for changed files
        if(service.scanMasks != null && service.scanMasks.size() > 0){
            for (ScanMaskRule mask : service.scanMasks){
                if (!mask.addValue)
                    continue;

                // A scans database is opened here only when none was passed and a context exists.
                // It is closed again right after use, so a database passed in by the caller is
                // never closed.
                boolean openedHere = scansDb == null && context!=null;
                try {
                    if (openedHere)
                        scansDb = TorvoVia.openLoginDatabase(context, service.getScansDbPath(context), R.string.sql_scans_table, null);
                    if (scansDb != null) {
                        Cursor changed = scansDb.query("scanData",
                                new String[]{"properties"},
                                "properties LIKE ?",
                                new String[]{"%mask_inserted%"},
                                null, null, null, "1");
                        if (changed != null) {
                            int tested = changed.getCount();
                            changed.close();
                            if (openedHere) {
                                scansDb.close();
                                scansDb = null;
                            }
                            if (tested > 0) changesSeen = true;
                        } else if (openedHere) {
                            scansDb.close();
                            scansDb = null;
                        }
                    }
                } catch (Exception e) {
                    Log.e("readr", "isDownloadAllowed Trouble", e);
                }
            }
        }

        // Will masks be used?
        if(service.isDuplicatesDisabled()){

            boolean openedHere = scansDb == null && context!=null;
            try {
                if (openedHere)
                    scansDb = TorvoVia.openLoginDatabase(context, service.getScansDbPath(context), R.string.sql_scans_table, null);
                if (scansDb != null) {
                    usesScans = MainActivities.countScans(scansDb) > 0;
                    if (openedHere) {
                        scansDb.close();
                    }
                }
            } catch (Exception e) {
                Log.e("readr", "isDownloadAllowed Trouble", e);
            }
        }
        return !(changesSeen || usesScans);
    }

    public boolean isSyncNeeded(Context context) {
        // Needs a signed-in, authorized service and a dbStatus above 1, so a status of 1 never
        // asks for a sync.
        return isServiceReady(service, context) && (service.dbStatus(context) > 1);
    }

    /**
     * Follows the service's current setting, whereas deleteRecord follows the collation chosen for
     * the session.
     */
    public String collationClause() {
        if (service.isCaseSensitive()) {
            return " COLLATE BINARY ";
        }
        return " COLLATE NOCASE ";
    }

    @Override
    public void onValue(SyncDownJson.SyncValue syncRecord) {
        // Both paths write through the database opened in onDetails, so records can't arrive
        // before it.
        if(syncRecord.deleted) deleteRecord(syncRecord);
        else saveRecord(syncRecord);
    }

    @Override
    public void onDetails(SyncDownJson.SyncDetails details) {
        Context context = getContext();
        this.session = details;
        useTempDb = details.needsFullDownload();
        if(database!=null) database.close();
        if (useTempDb) {
            useBinaryCollation = session.caseSensitive;
            // The temporary file is named after the live one plus .sync.tmp. A leftover from an
            // earlier run is deleted so that the CREATE TABLE below starts on an empty file.
            String tmpPath = service.dbFileName(context) + ".sync.tmp";
            File tmpFile = context.getDatabasePath(tmpPath);
            if(tmpFile.exists() && tmpFile.delete()) TorvoVia.trackEvent("crsync_delete_tmp_db", null);
            database = TorvoVia.openLoginDatabase(context, tmpPath, R.string.sql_offline_table, null);
            // Plain UNIQUE compares bytes, while COLLATE NOCASE makes abc and ABC collide on tid.
            database.execSQL(
                    useBinaryCollation ?
                            "CREATE TABLE serviceData ('tid' TEXT UNIQUE, 'message' TEXT, 'scancount' INTEGER, 'validity' INTEGER)" :
                            "CREATE TABLE serviceData ('tid' TEXT UNIQUE COLLATE NOCASE, 'message' TEXT, 'scancount' INTEGER, 'validity' INTEGER)");
        } else {
            database = TorvoVia.openLoginDatabase(context, service.dbFileName(context), R.string.sql_offline_table, null);
            useBinaryCollation = service.caseSensitive;
        }
        // Every record of the session goes into this single transaction, which onSyncFinished
        // ends.
        database.beginTransaction();
        // Statements compiled against the previous database are dropped, so the next record
        // compiles them for the new one.
        insertStatement = null;
        deleteStatement = null;
    }

    private void deleteRecord(SyncDownJson.SyncValue record) {
        String collation = this.useBinaryCollation ? " COLLATE BINARY " : " COLLATE NOCASE ";
        String[] args = new String[]{record.value };
        if(deleteStatement==null) {
            deleteStatement = database.compileStatement(
                    "DELETE FROM serviceData WHERE tid=?"
                    + collation);
        }
        deleteStatement.clearBindings();
        deleteStatement.bindAllArgsAsStrings(args);
        deleteStatement.execute();
    }

    private void saveRecord(SyncDownJson.SyncValue record) {
        // All values are bound as strings, so a scanCount of 3 is sent as the text 3. OR REPLACE
        // overwrites a row whose tid collides under the column's collation.
        String[] args = new String[]{record.value, record.message, "" + record.scanCount, "" + record.validity};
        if(insertStatement==null) {
            insertStatement = database.compileStatement(
                    "insert OR replace into serviceData (tid, message, scancount, validity) Values(?,?,?,?)");
        }
        insertStatement.clearBindings();
        insertStatement.bindAllArgsAsStrings(args);
        insertStatement.execute();
    }

    /**
     * Going up builds UPDATE serviceData SET scancount=scancount+1 WHERE tid=? followed by
     * collationClause. Going down adds scancount>0, so a count at zero is left unchanged. Errors
     * are only logged.
     */
    private void adjustScanCount(SQLiteDatabase db, String tid, boolean up){
        try {
            db.execSQL("UPDATE serviceData SET scancount=`scancount`" +
                    (up ? "+1" : "-1") +
                    " WHERE tid=? " +
                    (up ? " " : "AND scancount>0 ")
                    + collationClause(), new String[]{tid});
        } catch(Exception e){
            Log.e("readr", "Trouble incrementing scancount while fixing downlod conflicts.", e);
        }
    }

    /**
     * Swaps the candidate in only if it passes isDatabaseReadable and renameWithRetries moves it
     * onto the live path. It then records the version, stores the session collation and refreshes
     * the service. Scans are replayed when isDownloadAllowed reports they would otherwise be lost.
     */
    public boolean replaceDatabase(File candidate, String syncId, String syncTime, boolean caseSensitive, Context context) {
        if (isDatabaseReadable(candidate)
                && StringUtils.renameWithRetries(candidate, context.getDatabasePath(service.dbFileName(context)), 2)) {
            service.saveCachedMod(syncId, syncTime);
            service.caseSensitive = caseSensitive;
            service.refreshDatabase();
            if(!isDownloadAllowed(context, null))
                fixDownloadConflicts(context);
            return true;
        }
        return false;
    }
}
