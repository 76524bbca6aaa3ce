package com.velsavan.app.texasjasmine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Iterates through the rows of the scanData table whose answers carry file
 * transfer status and hands each one to a {@link ScanProcessor}. The pass can
 * optionally be repeated every few seconds until stopped.
 */
public class ScanDataReader implements Runnable {

    /*
     * Select only answers that (probably) contain file transfer metadata.
     */
    private static final String TRANSFER_STATUS_PATTERN[] = {"%\"__crc_file_transfer_status__\"%"};
    /**
     * Both LIKE patterns include the quotes, so only the quoted key matches, not any text that
     * merely contains it. They are arrays because rawQuery takes its bind values as a String[].
     */
    private static final String FILE_ID_PATTERN[] = {"%\"crc_file_id\"%"};

    interface ScanDataListener extends ImageTransferListener {

        /**
         * An error occurred
         */
        void onError(Exception lastError);

        /**
         * Not a literal progress notification
         *
         * @param rowsLeft to process in this pass
         */
        void onProgress(int rowsLeft);

        /**
         * The given row (and corresponding data) was just processed.
         *
         * @param rowValues
         * @param rc result of the {@link ScanProcessor} run for this row
         *
         */
        void onRowProcessed(ContentValues rowValues, int rc);

        /**
         * The given row is about to be processed.
         *
         * @param rowValues
         *
         */
        void onRowStart(ContentValues rowValues);
    }

    /**
     * Cleared to stop repeats and exit the run loop
     */
    private boolean running;

    private boolean repeat;
    private SQLiteDatabase database;
    private Context appContext;
    private ScanDataListener listener;
    private int lastCount;
    private Exception lastError;

    /**
     * Pass in a literal database.
     *
     * @param database
     */
    public ScanDataReader(Context context, SQLiteDatabase database) {
        this.appContext = context.getApplicationContext();
        this.database = database;
    }

    /**
     * Collects the file info of all answers in this table that reference a file id.
     * @param database
     * @param wantedFileIds 
     * @return true if we could read everything
     */
    static boolean loadFileInfo(SQLiteDatabase database, 
            LinkedHashMap<String, CollectFileInfo> wantedFileIds) {
        Cursor cursor = null;
        boolean ok = false;
        try {
            cursor = database.rawQuery(
                    "SELECT answers, timestamp, tid FROM scanData WHERE answers LIKE ?",
                    FILE_ID_PATTERN);

            //Build a collection of mapping_file_ids
            while (cursor.moveToNext()) {
                ContentValues tmpValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, tmpValues);
                
                CollectFileInfo[] shortList = OfflineDbQuery.extractFileInfos("" + tmpValues.get("answers"));
                for (CollectFileInfo info: shortList){
                    // A file id found in several rows keeps the info from the last row but stays
                    // at the map position of its first row.
                    wantedFileIds.put(info.getCrcFileId(), info);
                }
            }
            // This is set only once every row has been read. On failure, entries from rows read
            // before the error stay in wantedFileIds.
            ok = true;
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            Log.e("readr", "Trouble scanning DB for file collection info.", e);
            if(cursor != null){
                cursor.close();
            }
            ok = false;
            
        } 
        return ok;
    }

    /**
     * Returns the rows matching at query time minus those whose processing returned 0, or -1 if
     * the query fails. Example: 5 rows with 3 succeeding gives 2. Rows skipped after stop() still
     * count as left.
     */
    private int migrateAnswers() {
        int rowsLeft = -1;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT answers, timestamp, tid FROM scanData WHERE answers LIKE ?",
                    TRANSFER_STATUS_PATTERN);
            rowsLeft = cursor.getCount();

            // One processor serves every row and writes through this reader's database.
            ScanProcessor scanProcessor = new ScanProcessor(new ContentValues(), appContext, false) {
                @Override
                SQLiteDatabase getDatabase() {
                    return ScanDataReader.this.database;
                }

            };
            scanProcessor.scanInfo = listener;

            while (running && cursor.moveToNext()) {
                scanProcessor.values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, scanProcessor.values);
                // The listener gets a copy, so clearing values for the next row does not change
                // what it was handed.
                ContentValues rowClone = new ContentValues(scanProcessor.values);
                int rc;

                if (listener != null) {
                    listener.onRowStart(rowClone);
                }
                rc = scanProcessor.process();
                if (rc == 0) {
                    rowsLeft--;
                }
                if (listener != null) {
                    listener.onRowProcessed(rowClone, rc);
                }
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            Log.e("readr", "Trouble making answers cloud ready.", e);
            // A failed pass must not report 0, which would look like a finished pass.
            if (rowsLeft == 0) {
                rowsLeft = -1;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (listener != null) {
                listener.onError(e);
            }

        }
        return rowsLeft;
    }

    public void stop() {
        running = false;
    }

    public void setListener(ScanDataListener listener) {
        this.listener = listener;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public void run() {
        // Set here, so a stop() called before run() starts has no effect.
        running = true;
        lastError = null;
        do {
            lastCount = migrateAnswers();
            if (listener != null) {
                listener.onProgress(lastCount);
            }
            if (repeat) {
                try {
                    // An interrupt only ends the sleep early. The loop goes on until stop() or
                    // setRepeat(false).
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    Log.e("readr", "Trouble sleep thread", e);
                }
            }

        } while (running && repeat);

    }
}
