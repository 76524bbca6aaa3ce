/*
 * Exposes database queries and stored preferences to JavaScript in a web view. Each method is
 * annotated with JavascriptInterface and forwards to DataQueries or OptionsActivity. Query results
 * cross back to the page as strings through toString().
 */
package com.velsavan.app.texasjasmine;

import android.webkit.JavascriptInterface;

/**
 * Every preference key is prefixed with "crcov_", so the page can only read and write keys under
 * that prefix. The shared and plain accessors differ only in the boolean passed to
 * OptionsActivity.
 */
public class WebDbBridge {
    @JavascriptInterface
    public String scanQuery(String columnNames, String inArgs, String sortColumn) {
        // Scan data and service data go through separate DataQueries methods with the same
        // argument shapes.
        return DataQueries.queryScanDataOrdered(columnNames, inArgs, sortColumn).toString();
    }

    @JavascriptInterface
    public String scanSearch(String columnNames, boolean isPreset, String searchTerm, boolean sameCols,
                             String sortColumn, String toSearch, boolean exactMatch) {
        return DataQueries.queryScanData(columnNames, isPreset, searchTerm, sameCols, sortColumn, toSearch,
                exactMatch).toString();
    }

    @JavascriptInterface
    public String dbQuery(String columnNames, String inArgs, String sortColumn) {
        return DataQueries.queryServiceDataOrdered(columnNames, inArgs, sortColumn).toString();
    }

    @JavascriptInterface
    public boolean dbUpsert(String columnNames, String values, String keyColumn, String keyValue) {
        // Returns DataQueries' boolean result to the page unchanged.
        return DataQueries.insertServiceData(columnNames, values, keyColumn, keyValue);
    }

    @JavascriptInterface
    public String dbSearch(String columnNames, boolean isPreset, String searchTerm, boolean sameCols,
                           String sortColumn, String toSearch) {
        // The six-argument form always searches with exactMatch set to false.
        return dbSearch(columnNames, isPreset, searchTerm, sameCols, sortColumn, toSearch, false);
    }

    @JavascriptInterface
    public String dbSearch(String columnNames, boolean isPreset, String searchTerm, boolean sameCols,
                           String sortColumn, String toSearch, boolean exactMatch) {
        return DataQueries.queryServiceData(columnNames, isPreset, searchTerm, sameCols, sortColumn, toSearch,
                exactMatch).toString();
    }

    @JavascriptInterface
    public String getSharedString(String key, String defaultValue) {
        return OptionsActivity.getStringPref("crcov_" + key, defaultValue, false);
    }

    @JavascriptInterface
    public boolean putSharedString(String key, String value) {
        return OptionsActivity.putStringPref("crcov_" + key, value, false);
    }

    @JavascriptInterface
    public String getString(String key, String defaultValue) {
        return OptionsActivity.getStringPref("crcov_" + key, defaultValue, true);
    }

    @JavascriptInterface
    public boolean putString(String key, String value) {
        return OptionsActivity.putStringPref("crcov_" + key, value, true);
    }
}
