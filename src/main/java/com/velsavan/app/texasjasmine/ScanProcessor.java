/*
 * Prepares one scan's ContentValues for submission: answers marked with transfer status are
 * reparsed so pending file uploads can be counted, and any change is written back to the scanData
 * table of the subclass's database. When nothing is pending and retry is enabled, share links in
 * the answers are checked too, and an unresolved link counts as one more pending file. scanInfo is
 * not set by the constructor and is passed on to the pending-file count.
 */
package com.velsavan.app.texasjasmine;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

abstract class ScanProcessor {
    ImageTransferListener scanInfo;
    ContentValues values;
    Context appContext;
    private boolean retryEnabled;

    ScanProcessor(ContentValues values, Context context, boolean enableRetry) {
        this.values = values;
        appContext = context.getApplicationContext();
        retryEnabled = enableRetry;
    }

    abstract SQLiteDatabase getDatabase();

    /**
     * Returns false when links are still empty after fixing or when a Dropbox link is not synced;
     * fixed links update only the in-memory values, not the database.
     */
    private boolean submitAnswers(String answers) {
        if (DropboxUtils.hasEmptyLink(answers)) {
            answers = DropboxUtils.fixLinksInHtml(appContext, answers);
            if (DropboxUtils.hasEmptyLink(answers)) {
                //Cannot get links, try again later
                return false;
            } else {
                //there are valid share links of files
                values.put("answers", answers);
            }
        }
        if (DropboxUtils.hasDropboxLink(answers)) {
            //if there are dropbox links, then submit only if all are valid
            return DropboxUtils.allSynced(appContext, answers);
        }
        //there are no dropbox links
        return true;
    }

    //Returns number of files pending transfer
    private int processAnswers(String answers) throws Exception {
        int pendingFileCount = 0;
        if (OfflineDbQuery.isTransferStatus(answers)) {
            LinkedHashMap<String, String> answerMap = QaFormBuilder.parseAnswersWithPrefix(answers, false);
            pendingFileCount = OfflineDbQuery.countPendingFilesIn(answerMap, scanInfo, appContext);
            String newAnswers = QaFormBuilder.serializeAnswers(answerMap);
            if (!answers.equals(newAnswers)) {
                values.put("answers", newAnswers);
                saveAnswers(newAnswers);
            }
        }
        return pendingFileCount;
    }

    /**
     * Updates only the answers column of the row matched by tid and timestamp; a missing tid or
     * timestamp, or a null database, skips the write silently, while zero matched rows throws with
     * the save-failure message.
     */
    private void saveAnswers(String answers) throws Exception {
        String tid = values.getAsString("tid");
        String timestamp = values.getAsString("timestamp");
        if (tid != null && timestamp != null) {
            // This local ContentValues shadows the field so that only the answers column is
            // written.
            ContentValues values = new ContentValues();
            values.put("answers", answers);
            SQLiteDatabase database = getDatabase();
            if (database != null) {
                int rowsUpdated = database.update(
                        "scanData",
                        values,
                        "tid=? AND timestamp=?",
                        new String[]{tid, timestamp});
                if (rowsUpdated == 0) {
                    throw new Exception(appContext.getString(R.string.crcfile_failed_to_save));
                }
            }
        }
    }

    //Returns number of files pending transfer
    int process() throws Exception {
        // Concatenating with "" turns a missing answers entry into the text "null".
        String answers = values.get("answers") + "";
        int pendingFiles = processAnswers(answers);
        // A count of -1 skips the link check. Example: 0 pending files and a link that cannot be
        // resolved yet make submitAnswers false, so 1 is returned.
        if (pendingFiles != -1 && pendingFiles <= 0 && retryEnabled) {
            //once all files for this scan are done, try to reprocess if there are share links
            if (!submitAnswers(values.get("answers") + "")) {
                pendingFiles++;
            }
        }
        return pendingFiles;
    }

    @Override
    public String toString() {
        return "Scan " + values;
    }
}
