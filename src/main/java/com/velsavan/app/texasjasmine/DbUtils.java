/*
 * Writes a SQLite table out as a quoted CSV file, finds companion files that sit beside a database
 * file, and resets a database's journal mode. listPartsOf and hasParts both build on listParts,
 * which matches sibling files by path prefix.
 */
package com.velsavan.app.texasjasmine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Helpers for exporting SQLite tables and inspecting database files.
 */
public class DbUtils {

    private static String lineSeparator = System.getProperty("line.separator");
    private static String columnMarker = "^c,l^";
    private static String rowMarker = "^r|w^";
    private static String rowEndMarker = rowMarker + lineSeparator;

    /**
     * Returns a stats text, not the data. The elapsed time uses integer division, so an export
     * taking 1.9 seconds reports 1 second.
     */
    public static String exportTable(SQLiteDatabase source, String tableName, File outputFile)
                                                        throws IOException {
        long started = System.currentTimeMillis();
        Cursor cursor = source.query(tableName, null, null, null, null, null, null);
        int rowsExported = 0;
        // The output file is only opened when the table has at least one row, so an empty table
        // writes no file, not even a header, and reports rows 0.
        if(cursor.moveToFirst()) {
            BufferedWriter output = new BufferedWriter(new FileWriter(outputFile));
            ContentValues cv = new ContentValues();
            String[] fieldNames = cursor.getColumnNames();
            int cols = fieldNames.length;
            for (int i = 0; i < cols; i++) {
                output.append(escapeCsvField(fieldNames[i]));
                if(i < (cols - 1)) output.append(",");
            }
            output.newLine();
            do {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                for (int i = 0; i < cols; i++) {
                    // Each row is copied into the reused ContentValues and read back by column
                    // name in header order. A SQL NULL becomes an empty quoted field.
                    output.append(escapeCsvField(cv.getAsString(fieldNames[i])));
                    if (i < (cols - 1)) output.append(",");
                }
                output.newLine();
                rowsExported++;
            } while(cursor.moveToNext());
            output.flush();
            output.close();
        }
        cursor.close();
        long elapsed = (System.currentTimeMillis() - started) / 1000;
        return "\n\tStats: rows " + rowsExported + " in " + elapsed + " seconds";
    }

    public static LinkedList<File> listPartsOf(SQLiteDatabase sdb){
        String path = sdb.getPath();
        return listParts(new File(path));
    }
    /**
     * Collects files in the same folder whose absolute path starts with the primary path and is
     * longer. For example, app.db yields app.db-journal but not app.db itself. Returns null when
     * the folder can't be listed or an error occurs, and an empty list when nothing matches.
     */
    public static LinkedList<File> listParts(File primary){
        LinkedList<File> parts = null;
        try{
            String orig = primary.getAbsolutePath();
            File folder = primary.getParentFile();
            if (folder.isDirectory()) {
                File[] containedFiles = folder.listFiles();
                if(containedFiles!=null) {
                    parts = new LinkedList<>();
                    for (File file : containedFiles) {
                        String name = file.getAbsolutePath();
                        if(name.startsWith(orig) && name.length()>orig.length()) parts.add(file);
                    }
                }
            }
        }
        catch (Exception e){
            Log.e("readr", "Trouble checking for multi-part database.", e);
        }
        return parts;
    }

    public static boolean hasParts(SQLiteDatabase db){
        LinkedList<File> parts = listPartsOf(db);
        return parts != null && parts.size() > 0;
    }

    /**
     * Doubles backslashes and quotes and turns each line separator into a backslash followed by a
     * newline, then wraps the result in quotes. For example, a"b becomes "a""b".
     */
    private static String escapeCsvField(String value){
        if(value==null) return "\"\"";
        return new StringBuilder("\"")
                .append(value
                    .replace("\\","\\\\")
                    .replace("\"","\"\"")
                    .replaceAll(regexQuote(lineSeparator), "\\\\\n")
                )
                .append("\"").toString();
    }

    /**
     * Makes replaceAll match the separator literally instead of as a pattern.
     */
    private static String regexQuote(String s) {
        return "\\Q" + s + "\\E";
    }

    public static void disableJournal(SQLiteDatabase db){
        try{
            Cursor result = db.rawQuery("PRAGMA journal_mode=OFF", null);
            // reading the cursor makes the pragma run
            DatabaseUtils.dumpCursorToString(result);
            result.close();
        } catch(Exception e){
            Log.e("db", "Failed to turn off journal_mode", e);
        }
        try{
            Cursor persist = db.rawQuery("PRAGMA journal_mode=PERSIST", null);
            // reading the cursor makes the pragma run
            persist.moveToFirst();
            persist.close();
        } catch(Exception e){
            Log.e("db", "Failed to change journal_mode to PERSIST", e);
        }
    }

}
