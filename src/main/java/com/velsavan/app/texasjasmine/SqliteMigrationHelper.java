package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;

/**
 * A utility class to handle migration between database schema versions and
 * database file names.
 */
public class SqliteMigrationHelper {
    
    /**
     * Copy one table to temporary, recreate it, and then copy all data back to
     * the new format.
     */
    private static synchronized void alterTableWithBackup(SQLiteDatabase db, String tableName,
                                                          LinkedList<String> commonColumns, String createTableCmd) {
        // 1. Get a comma separated list of all common columns
        String columnList = commonColumns.get(0);
        // commonColumns must not be empty, since get(0) fails otherwise; e.g. [id, code, ts] gives
        // "id,code,ts".
        for (int i = 1; i < commonColumns.size(); i++) {
            columnList += ("," + commonColumns.get(i));
        }
        // Statements are joined with newlines and split again below, since execSQL runs one
        // statement per call; createTableCmd must therefore be a single line.
        final String ALTER_TABLE = "CREATE TEMPORARY TABLE " + tableName + "_backup(" + columnList + ");\n"
                // 2. Copy the existing records over into a temporary backup table.
                + "INSERT INTO " + tableName + "_backup SELECT " + columnList + " FROM " + tableName + ";\n"
                // 3. Drop and create the table based on the new schema.
                + "DROP TABLE " + tableName + ";\n" + createTableCmd + ";\n"
                // 4. Reinsert the previous data into the new table format.
                + "INSERT INTO " + tableName + "(" + columnList + ") SELECT " + columnList + " FROM " + tableName + "_backup;\n"
                // 5. Drop the backup table.
                + "DROP TABLE " + tableName + "_backup;";
        // Start the transaction phase
        db.beginTransaction();
        // Any failing statement skips setTransactionSuccessful, so the whole sequence rolls back
        // and the old table stays; the error is only logged.
        try {
            // 6. Parse and run the ALTER_TABLE query.
            String[] alterCmds = ALTER_TABLE.split("\n");
            for (String cmd : alterCmds) {
                db.execSQL(cmd);
            }
            // 7. Mark the update transaction as successful.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("db", "Error executing ALTER_TABLE", e);
        } finally {
            // 8. End the transaction.
            db.endTransaction();
        }
    }
    
    private static boolean isScanDataTable(String tableName) {
        // Only scanData is ever migrated.
        return "scanData".equals(tableName);
    }
    
    /**
     * Return the column names that both tables have in common (compared
     * case-insensitively).
     */
    private static LinkedList<String> getCommonColumns(SQLiteDatabase db, String originalTable, String newTable) {
        // get all columns in the original table
        Cursor original = db.query(originalTable, null, null, null, null, null, null, "1");
        // Limit 1: only the column names are needed.
        Cursor newTableCursor = db.query(newTable, null, null, null, null, null, null, "1");
        String[] originalColumns = (original == null) ? new String[0] : original.getColumnNames();
        String[] newColumns = (newTableCursor == null) ? new String[0] : newTableCursor.getColumnNames();
        // compare to all columns in the new table
        LinkedList<String> commonColumns = new LinkedList<String>();
        // Names keep the original table's spelling and order.
        for (String oColName : originalColumns) {
            for (String nColName : newColumns) {
                if (oColName.equalsIgnoreCase(nColName)) {
                    commonColumns.add(oColName);
                }
            }
        }
        return commonColumns;
    }
    
    /**
     * Find an existing table schema from a detected database connection.
     */
    private static String getTableSchema(SQLiteDatabase db, String tableName) {
        // Returns the CREATE statement SQLite stored for that name.
        return DatabaseUtils.stringForQuery(db, "SELECT sql FROM sqlite_master WHERE name=?", new String[]{tableName});
    }
    
    /**
     * Rename database files with the same prefix from that of an old database.
     */
    private static void renameDatabaseFiles(File oldDbFile, final String newDbName) {
        File[] files;
        File baseDir = oldDbFile.getParentFile();
        if (baseDir != null) {
            final String oldName = oldDbFile.getName();
            files = baseDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    // Matches only companion files, e.g. "old.db-journal" for "old.db"; the main
                    // file itself is renamed by the caller.
                    return filename.length() > oldName.length() && filename.startsWith(oldName);
                }
            });
            for (File f : files) {
                // e.g. "old.db-journal" becomes "new.db-journal" for the new name "new.db".
                String newSubPath = f.getName().replace(oldName, newDbName);
                f.renameTo(new File(baseDir, newSubPath));
            }
        }
    }
    
    /**
     * Renames an existing old database (and its companion files) to the new
     * name, if no database with the new name exists yet.
     *
     * @return The name of the database file to use: the old name if renaming
     * the database file failed, else the new name.
     */
    protected static String resolveDatabaseName(Context context, final String oldName, final String newName) {
        File newDbFile = context.getDatabasePath(newName);
        // An existing new database is never overwritten; the old one is then left alone.
        if (!newDbFile.exists()) {
            File oldDbFile = context.getDatabasePath(oldName);
            if (oldDbFile.exists()) {
                // rename all the old database files into equivalent ones
                // with the new names
                renameDatabaseFiles(oldDbFile, newName);
                // Companion files have already been renamed when the main file's rename is tried.
                if (!oldDbFile.renameTo(newDbFile)) {
                    return oldName;
                }
            }
        }
        return newName;
    }
    
    /**
     * Turns a create statement for the table into one for a temporary table
     * named with a "2" suffix.
     */
    private static String toTempCreateStatement(String createTableCmd, String tableName) {
        // Exact, case-sensitive match: "CREATE TABLE scanData(...)" becomes "CREATE TEMPORARY
        // TABLE scanData2(...)".
        return createTableCmd.replace("CREATE TABLE " + tableName, "CREATE TEMPORARY TABLE " + tableName + "2");
    }
    
    /**
     * For the scanData table, recreates the table with the given schema if it
     * differs from the existing one, keeping the data of the shared columns.
     *
     * @param db The database connection that was initially opened.
     * @param tableCreate The latest table schema.
     * @return The open database access reference.
     */
    protected static SQLiteDatabase upgradeSharedColumns(Context context, final String oldDbName,
                                                         final String tableName, SQLiteDatabase db, String tableCreate) {
        LinkedList<String> commonCols;
        if (isScanDataTable(tableName)) {
            // First check for existing table definition
            String tableDef = getTableSchema(db, tableName);
            // Only a schema text differing from the stored one, ignoring case, triggers the
            // rebuild; a missing schema on either side skips it.
            if ((tableDef != null) && (tableCreate != null) && !tableDef.equalsIgnoreCase(tableCreate)) {
                try {
                    // The temporary copy of the new schema serves only to read its column names.
                    db.execSQL(toTempCreateStatement(tableCreate, tableName));
                    commonCols = getCommonColumns(db, tableName, tableName + "2");
                    db.execSQL("DROP TABLE " + tableName + "2");
                    // With no shared column nothing is rebuilt and the table keeps its old schema.
                    if (commonCols.size() > 0) {
                        /*
                         * CREATE TEMPORARY TABLE <datatable>_backup (<commoncolumns>);
                         * INSERT INTO <datatable>_backup SELECT <commoncolumns> FROM <datatable>;
                         * DROP TABLE <datatable>;
                         * < alterTableStmt >;
                         * INSERT INTO <datatable>(<commoncolumns>) SELECT <commoncolumns>
                         * FROM <datatable>_backup;
                         * DROP TABLE <datatable>_backup;
                         */
                        alterTableWithBackup(db, tableName, commonCols, tableCreate);
                    }
                } catch (Exception e) {
                    // On failure the table is left as it was and the same connection is returned.
                    Log.e("db", "Shared Columns Test FAIL", e);
                }
            }
        }
        return db;
    }
}
