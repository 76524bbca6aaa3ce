/*
 * A search screen whose results can be long-pressed to feed the row id into the shared scanner as
 * if it had been scanned. When the active service offers a direct web lookup and the lookup tab is
 * showing, the local search is hidden and the web page opens instead.
 */
package com.velsavan.app.texasjasmine;

import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class LookupActivity extends SearchResumeActivity implements AdapterView.OnItemLongClickListener {

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuChecks(menu);
        return true;
    }

    @Override
    boolean isSearchDisabled() {
        MainActivities main = MainActivities.currentInstance;
        // Opens the web lookup and sends the user back to the scan tab, returning true so the
        // caller treats search as disabled; otherwise the search view is shown again.
        if (main.activeService != null && main.activeService.hasDirectLookup
                && main.isCurrentTab("lookup")) {
            // disabled search, open the web lookup instead
            findViewById(R.id.searchViewRoot).setVisibility(View.GONE);
            SearchActivity.openWebPage(main, main.activeService.directLookupUrl, "Lookup");
            main.switchTab("scan");
            return true;
        }
        findViewById(R.id.searchViewRoot).setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    void setupLayout() {
        setContentView(R.layout.search_db_view);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
        Object rowObj = parentView.getAdapter().getItem(position);
        if (rowObj != null) {
            // Cursor-backed adapters return the cursor moved to the row, which readRow converts;
            // other adapters hold SearchResult objects directly.
            if (rowObj instanceof Cursor) {
                selectedRow = readRow((Cursor) rowObj);
            } else {
                selectedRow = (SearchTask.SearchResult) rowObj;
            }
            // Only when a scanner is available is the id processed and the list refreshed;
            // returning true consumes the long press so no normal click follows.
            if (ensureScanner()) {
                this.scanner.processScanValue(selectedRow.id);
                this.refreshSearch();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back while settings are shown clears the search and resets the settings flag.
        if (MainActivities.currentInstance != null && MainActivities.currentInstance.isSettingsVisible()) {
            clearSearch(null);
            MainActivities.currentInstance.setSettingsVisible(false);
        }
    }

    @Override
    protected void bindItemClick(ListView resultListView) {
        super.bindItemClick(resultListView);
        // The long-press listener is added on top of the base click binding.
        resultListView.setOnItemLongClickListener(this);
    }
}
