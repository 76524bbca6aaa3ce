/*
 * Reads and writes the service and scan SQLite databases held by the current MainActivities
 * instance and returns rows as JSON arrays. The filtered queries build a WHERE clause from
 * optional parts and bind each value as an argument, while the Ordered variants take a condition
 * and sort written by the caller. Service rows become one JSON object per row keyed by column
 * alias, and scan rows are shaped by CustomValidator.createScanRecord. With no activity or
 * database, every query returns an empty array and the insert reports false.
 */
package com.velsavan.app.texasjasmine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataQueries {

    /**
     * The aliases become the JSON keys written by cursorToJsonArray, and queryServiceData sorts on
     * the value alias.
     */
    private static final String[] SERVICE_COLUMNS={
            "tid as value",
            "message as response",
            "validity as isValid",
            "scancount as scanCount" };

    /**
     * scanCursorToJsonArray looks columns up by these aliases, so renaming one means changing it
     * there too.
     */
    private static final String[] SCAN_COLUMNS={
            "tid as scanValue",
            "ScanStatus as scanStatus",
            "ResultText as scanResponse",
            "timestamp",
            "answers",
            "properties" };

    /**
     * Each non-null filter adds one condition. A value or message is matched exactly or, when not
     * exact, as a substring; for example value "12" with exactValue false binds "%12%" to tid LIKE
     * ?. The limit is concatenated as text rather than bound.
     */
    static JSONArray queryServiceData(String value, boolean exactValue, String message, boolean exactMessage, String isValid, String limit, boolean orMode){
        // Use the max range and order by tid
        MainActivities activity=MainActivities.currentInstance;
        SQLiteDatabase db=activity!=null?activity.serviceDatabase:null;
        List<String> args=new LinkedList<>();
        if(db!=null) {
            if(limit==null){
                limit="100000"; // absolute max
            }
            // OR joins the message condition only when both value and message are given; otherwise
            // every condition uses AND.
            String condition = orMode && value != null && message != null ? "OR" : "AND";
            // The leading 1 is always true, so each appended condition can begin with AND or OR.
            // args.add returns true for a LinkedList, so an argument is recorded exactly when its
            // condition is appended, keeping args in the same order as the ? placeholders. The
            // whole string is passed as the selection, so the collation, ORDER BY and LIMIT text
            // follow the conditions in the generated SQL.
            StringBuilder cmd = new StringBuilder("1 ")
                    .append(value != null && exactValue && args.add(value) ? "AND tid=? " : "") // exact value match
                    .append(value != null && !exactValue && args.add("%" + value + "%") ? "AND tid LIKE ? " : "") // partial value match
                    .append(message != null && exactMessage && args.add(message) ? condition + " message=? " : "") // exact message match
                    .append(message != null && !exactMessage && args.add("%" + message + "%") ? condition + " message LIKE ? " : "") // partial message match
                    .append(isValid != null && args.add(isValid) ? "AND validity=? " : "") // Valid code match
                    .append(collateClause())
                    .append(" ORDER BY value LIMIT ").append(limit).append(";");
            // No separate ORDER BY or LIMIT arguments are given because both are already inside
            // the selection text.
            return cursorToJsonArray(db.query("serviceData",
                    SERVICE_COLUMNS,
                    cmd.toString(),
                    args.toArray(new String[0]),
                    null,
                    null,
                    null
            ));
        }else{
            return new JSONArray();
        }
    }

    /**
     * criterion must be a complete SQL condition, because it is used as-is with no bound
     * arguments; sort defaults to the value alias.
     */
    static JSONArray queryServiceDataOrdered(String criterion, String sort, String limit){
        MainActivities activity=MainActivities.currentInstance;
        SQLiteDatabase db=activity!=null?activity.serviceDatabase:null;
        if(db!=null){
            limit=limit==null?"100000":limit; // absolute max
            sort=sort==null?"value":sort;
            // For example, criterion "validity=1" with default sort and limit on a
            // case-insensitive service gives validity=1 COLLATE NOCASE ORDER BY value LIMIT
            // 100000;.
            String cmd=criterion + collateClause() + " ORDER BY " + sort + " LIMIT " + limit + ";";
            return cursorToJsonArray(db.query("serviceData",
                    SERVICE_COLUMNS,
                    cmd,
                    null,
                    null,
                    null,
                    null
            ));
        }else{
            return new JSONArray();
        }
    }

    /**
     * Stores or replaces one service row and reports success as a positive row id. tid must be
     * non-blank, validity must parse to 0 or 1, and scanCount must parse to a non-negative
     * integer; otherwise nothing is written and false is returned.
     */
    static boolean insertServiceData(String tid, String message, String validity, String scanCount){
        long rowId=-1;
        try {
            MainActivities activity = MainActivities.currentInstance;
            SQLiteDatabase db = activity != null ? activity.serviceDatabase : null;
            if (db!=null && StringUtils.isNotBlank(tid)) {
                ContentValues cv = new ContentValues();
                cv.put("tid", tid);
                cv.put("message", StringUtils.isNotBlank(message) ? message : "");
                if (StringUtils.isNotBlank(validity) && StringUtils.isNotBlank(scanCount)) {
                    // A non-numeric validity or scanCount throws NumberFormatException, which the
                    // catch below logs, leaving rowId at -1.
                    int valid = Integer.parseInt(validity);
                    int count = Integer.parseInt(scanCount);
                    if ((valid == 1 || valid == 0) && count >= 0) {
                        cv.put("validity", valid);
                        cv.put("scancount", count);
                        // CONFLICT_REPLACE deletes any row that collides on a unique constraint
                        // before inserting this one; a failed insert returns -1.
                        rowId = db.insertWithOnConflict("serviceData", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
        }catch(Exception ex){
            Log.e("readr", "COV upload error", ex);
        }
        return rowId > 0;
    }

    /**
     * Uses BINARY for case-sensitive services and NOCASE otherwise, including when no service is
     * active.
     */
    private static String collateClause(){
        // apply collation based on service configuration
        AppSettings cfg=MainActivities.currentInstance.activeService;
        String clause=cfg!=null && cfg.isCaseSensitive()?" COLLATE BINARY ":" COLLATE NOCASE ";
        return clause;
    }

    /**
     * Maps each column name to its text value, with SQL NULL stored as an empty string. An empty
     * cursor yields an empty array, and the cursor is closed after the last row.
     */
    private static JSONArray cursorToJsonArray(Cursor cursor){
        JSONArray data=new JSONArray();
        cursor.moveToFirst();
        // iterate each row and add the data of each column
        while (!cursor.isAfterLast()) {
            int colCount = cursor.getColumnCount();
            JSONObject colData=new JSONObject();
            for (int i = 0; i < colCount; i++) {
                // Find column name.
                try {
                    String colname = cursor.getColumnName(i);
                    if (colname != null) {
                        String val = cursor.getString(i);
                        if (val == null) {
                            val = "";
                        }
                        colData.put(colname,val);
                    }
                } catch (Exception e) {
                    // A column that fails to read is logged and left out of that row's object,
                    // while the other columns and rows still go through.
                    Log.e("readr", "getResultsAndClose trouble", e);
                }
            }
            data.put(colData);

            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * A missing alias makes getColumnIndexOrThrow throw IllegalArgumentException instead of
     * producing a partial record.
     */
    private static JSONArray scanCursorToJsonArray(Cursor cursor){
        JSONArray data=new JSONArray();
        cursor.moveToFirst();
        // iterate each row and add the data
        while (!cursor.isAfterLast()) {
            // build the scan record and append to output
            JSONObject scanRecord=CustomValidator.createScanRecord(
                    cursor.getString(cursor.getColumnIndexOrThrow("scanValue")),
                    cursor.getString(cursor.getColumnIndexOrThrow("scanStatus")),
                    cursor.getString(cursor.getColumnIndexOrThrow("scanResponse")),
                    cursor.getString(cursor.getColumnIndexOrThrow("answers")),
                    cursor.getString(cursor.getColumnIndexOrThrow("properties")),
                    MainActivities.currentInstance.activeService
            );
            data.put(scanRecord);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Works like queryServiceData but on scanData, matching tid, ResultText and ScanStatus, with
     * no collation or ORDER BY, so row order is whatever SQLite returns.
     */
    static JSONArray queryScanData(String value, boolean exactValue, String resultText, boolean exactResultText, String scanStatus, String limit, boolean orMode){
        MainActivities activity=MainActivities.currentInstance;
        SQLiteDatabase db=activity!=null?activity.scansDatabase:null;
        List<String> args=new LinkedList<>();
        if(db!=null) {
            if(limit==null){
                limit="100000"; // absolute max
            }
            String condition = orMode && value != null && resultText != null ? "OR" : "AND";
            StringBuilder cmd = new StringBuilder("1 ")
                    .append(value != null && exactValue && args.add(value) ? "AND tid=? " : "") // exact value match
                    .append(value != null && !exactValue && args.add("%" + value + "%") ? "AND tid LIKE ? " : "") // partial value match
                    .append(resultText != null && exactResultText && args.add(resultText) ? condition + " ResultText=? " : "") // exact resultText match
                    .append(resultText != null && !exactResultText && args.add("%" + resultText + "%") ? condition + " ResultText LIKE ? " : "") // partial resultText match
                    .append(scanStatus != null && args.add(scanStatus) ? "AND ScanStatus=? " : "") // scanStatus match
                    .append("LIMIT ").append(limit).append(";"); // limit
            return scanCursorToJsonArray(db.query("scanData",
                    SCAN_COLUMNS,
                    cmd.toString(),
                    args.toArray(new String[0]),
                    null,
                    null,
                    null
            ));
        }else{
            return new JSONArray();
        }
    }

    /**
     * Same contract as queryServiceDataOrdered, but on scanData, with a default sort of timestamp
     * ASC.
     */
    static JSONArray queryScanDataOrdered(String criterion, String sort, String limit){
        // Use with direct access for custom queries for filtering/sorting
        MainActivities activity=MainActivities.currentInstance;
        SQLiteDatabase db=activity!=null?activity.scansDatabase:null;
        if(db!=null){
            limit=limit==null?"100000":limit; // absolute max
            sort=sort==null?"timestamp ASC":sort;
            String cmd=criterion + collateClause() + " ORDER BY " + sort + " LIMIT " + limit + ";";
            return scanCursorToJsonArray(db.query("scanData",
                    SCAN_COLUMNS,
                    cmd,
                    null,
                    null,
                    null,
                    null
            ));
        }else{
            return new JSONArray();
        }
    }


}
