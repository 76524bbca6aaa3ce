/*
 * Lists the records that match a text query, either from the active service's local SQLite table
 * or through an online SearchTask when the service scans online. handleIntent reads the query from
 * search intents and calls runSearch, which picks the path: the online path hands off to
 * SearchTask, and the local path runs loadPage, which opens a paged cursor, counts matches in a
 * BackgroundTask, then binds the adapter, the stats label and the prev/next buttons. Filter flags
 * picked in the options menu shape both the SQL WHERE clause and the online search type, and they
 * are copied into a static map keyed by service id. Tapping a row stores it in selectedRow and
 * opens a dialog whose OK button submits the value to the ScanEngine2 and reruns the search.
 * savedOffset and savedCount carry the page position across refreshes and pauses, and -1 means
 * start again from the first page.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;

public class SearchActivity extends BaseListActivity implements AdapterView.OnItemClickListener
{
    /**
     * Cap on rows the local count query looks at; when totalCount comes back equal to it, the
     * stats label shows it with a trailing "+".
     */
    public static int PAGE_SIZE_LIMIT = 1000;
	/**
	 * A numeric count equal to this value is shown with a trailing "+" by formatCount.
	 */
	private static int ONLINE_LIMIT_VALUE = 10000;

    private TextView scanServiceLabelView;
    TextView infoLabel;

    Button prevButton;
	Button nextButton;

    View clearButton;
    SwipeRefreshLayout refreshLayout;

    View statsView;
    TextView errorStatView;
    TextView validStatView;
    TextView invalidStatView;

    /**
     * Per-service copy of the six filter flags; its defaults match the activity's own defaults of
     * showing every record and searching both columns.
     */
    private static class LookupFilterState {
        boolean showAll = true;
        boolean showScanned = false;
        boolean showUnscanned = false;
        boolean searchAll = true;
        boolean searchValue = false;
        boolean searchResponse = false;
    }

    TextView queryField;

    int pageSize = 50;		// the page size
    int pageCount;			// number of records on current page
    int totalCount;			// total number of matching records
    int pageOffset;			// zero-based offset of the first record on the page

    /**
     * -1 means no saved position: runSearch then starts local paging at offset 0. A new query or a
     * filter change resets both values to -1.
     */
    int savedOffset = -1, savedCount = -1;
    ScanEngine2      scanner = null;

    AppSettings  currentService     = null;
    /**
     * Static, so the remembered filters outlive this activity instance; entries are keyed by
     * service id and created on first lookup.
     */
    private static HashMap<String, LookupFilterState> filterStates = new HashMap<String, LookupFilterState>();

    SearchTask     lookup             = null;
    SearchTask.SearchResult selectedRow;
	String query = null;
    Cursor cursor = null;
    private
    ProgressDialog progressDialog = null;

    /**
     * Two groups of flags: show* limits by scan count, search* picks the columns.
     * onOptionsItemSelected sets one flag of a group true and the other two false.
     */
    boolean showAll = true;
    boolean showScanned = false;
    boolean showUnscanned = false;
    boolean searchAll = true;
    boolean searchValue = false;
    boolean searchResponse = false;

	public String[] getFromColumns() {
		return FROM_COLUMNS;
	}

	static String[] FROM_COLUMNS = new String[] {
		"_id", "message"
	};

	public int getItemLayout() {
		return R.layout.search_db_item;
	}

	public ContentValues getSelectedStats(String query) {
		return null;
	}

	public ContentValues getDefaultStats() {
		return null;
	}

    // LIKE arguments for the id and message columns; "%%" matches anything for a column that is not searched
    private String[] buildLikeArgs(String query) {
		// Example: query "ab" with only searchValue set gives {"%ab%", "%%"}, so the message
		// column is matched against "%%".
		query = "%" + query + "%";
		return new String[] {
				searchAll || searchValue ? query : "%%",
				searchAll || searchResponse ? query : "%%",
				};
	}

    // WHERE clause for the local lookup table, filtered by the search and scan-state options
    private String buildWhereClause(boolean useTid) {
        // buildCountQuery passes true and filters on tid; buildQuery passes false and uses _id,
        // the alias its SELECT gives tid.
        String idColumn = useTid ? "tid" : "_id";
        // With searchAll the two LIKE tests are joined by OR, so a hit in either column counts;
        // otherwise AND is used together with the "%%" argument from buildLikeArgs. Example with
        // searchValue and showScanned: "(tid LIKE ? AND message LIKE ?) AND scancount > 0".
        // showAll adds no condition.
        return "(" + idColumn + " LIKE ? " + (searchAll ? " OR " : " AND ")
                + " message LIKE ?) "
                + (showScanned ? " AND scancount > 0 " : "")
                + (showUnscanned ? " AND scancount < 1 " : "");
    }

    protected TextView findTitleView() {
        return ((TextView) findViewById(R.id.searchTitleText));
    }

    protected View findClearButton() {
        return findViewById(R.id.searchClearButton);
    }

    public String getTableName() {
		return "serviceData";
	}

	public String getServiceName() {
		// Falls back to the generic database label when there is no service or it has no dbName.
		return (currentService != null && currentService.dbName != null) ? currentService.dbName : getString(R.string.service_database);
	}

	public String getValuesLabel() {
		return getString(R.string.search_values);
	}

	public int[] getToViewIds() {
		return TO_VIEW_IDS;
	}
	static int[] TO_VIEW_IDS = new int[] { R.id._id, R.id.message };

	@SuppressWarnings("deprecation")
	void setupLayout()
	{
		// The custom title feature has to be requested before setContentView, and its layout set
		// with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search_db_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TorvoVia.setupHeaderMenu(this);

        TextView textView = (TextView)findViewById(R.id.scanServiceLabel);
		if (textView != null && MainActivities.currentInstance != null && MainActivities.currentInstance.activeService != null) {
			textView.setText(MainActivities.currentInstance.activeService.name);
		}
	}

	boolean searchOnline;

    /**
     * Updates query only for ACTION_SEARCH intents; other intents keep the current query. A query
     * that differs from the current one resets the saved position, so the new search opens on its
     * first page.
     */
    protected void handleIntent(Intent intent) {
		searchOnline = intent.getBooleanExtra("SEARCH_ONLINE", false);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String newQuery = intent.getStringExtra(SearchManager.QUERY);
			if (newQuery == null || !newQuery.equals(query)) {
				savedCount = savedOffset = -1;
			}
			query = ("".equalsIgnoreCase(newQuery) ? "" : newQuery);
		}

        currentService = MainActivities.currentInstance == null ? null : MainActivities.currentInstance.activeService;
        infoLabel.setText(R.string.search_no_results);
        // A null query is stored as "" here, which later steps such as countResults call equals
        // on.
        queryField.setText(query != null ? query : (query = ""));
        queryField.setHint(getString(R.string.search_hint) + " " + getServiceName());
		statsView.setVisibility(View.GONE);
        if (currentService == null) {
            // Without an active service there is nothing to search, so finishing is posted 10 ms
            // later rather than run inside this call.
            infoLabel.postDelayed(this::closeActivity, 10);
        } else {
            runSearch();
        }
	}

    public boolean hasOnlineService() {
        return currentService != null  &&  currentService.isOnlineScanning();
    }

    /**
     * Keeps the current position before rerunning: the online page number goes into savedCount,
     * and the local offset into savedOffset, which runSearch reads back. Pull-to-refresh and the
     * selected-row dialog's OK button both call this.
     */
    public void refreshSearch() {
        if (hasOnlineService()) {
            savedCount = (lookup != null ? lookup.page : savedCount);
        } else if (getDatabase() != null) {
            savedOffset = pageOffset;
        }
        runSearch();
    }

    /**
     * Each item is made checkable only while its flag is true, so the selected option in each
     * group is the one that shows a check mark.
     */
    void updateMenuChecks(Menu menu) {
        MenuItem menuItem;
        if ((menuItem = menu.findItem(R.id.menuLookupShowAll)) != null) {
            menuItem.setCheckable(showAll);
            menuItem.setChecked(showAll);
        }
        if ((menuItem = menu.findItem(R.id.menuLookupShowScanned)) != null) {
            menuItem.setCheckable(showScanned);
            menuItem.setChecked(showScanned);
        }
        if ((menuItem = menu.findItem(R.id.menuLookupShowUnscanned)) != null) {
            menuItem.setCheckable(showUnscanned);
            menuItem.setChecked(showUnscanned);
        }
        if ((menuItem = menu.findItem(R.id.menuLookupSearchAll)) != null) {
            menuItem.setCheckable(searchAll);
            menuItem.setChecked(searchAll);
        }
        if ((menuItem = menu.findItem(R.id.menuLookupSearchValue)) != null) {
            menuItem.setCheckable(searchValue);
            menuItem.setChecked(searchValue);
        }
        if ((menuItem = menu.findItem(R.id.menuLookupSearchResponse)) != null) {
            menuItem.setCheckable(searchResponse);
            menuItem.setChecked(searchResponse);
        }
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	NfcHelper speechHelper;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        OptionsActivity.applyHardwareAccel(getWindow(), null);

        // The layout must be in place before the findViewById calls below.
        setupLayout();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        scanServiceLabelView = (TextView)findViewById(R.id.scanServiceLabel);

        infoLabel   = (TextView)findViewById(R.id.searchLabelInfo);
        queryField  = findTitleView();
        clearButton = findClearButton();

		prevButton  = (Button)findViewById(R.id.prev_widget);
        OptionsActivity.tintCompoundDrawables(prevButton, R.color.app_header_text);
        nextButton  = (Button)findViewById(R.id.next_widget);
        OptionsActivity.tintCompoundDrawables(nextButton, R.color.app_header_text);

        statsView        = findViewById(R.id.searchStats);
        errorStatView    = (TextView)findViewById(R.id.searchStatsError);
        validStatView    = (TextView)findViewById(R.id.searchStatsValid);
        invalidStatView  = (TextView)findViewById(R.id.searchStatsInvalid);

        refreshLayout = findViewById(R.id.searchPullRefresh);
        refreshLayout.setOnRefreshListener(this::refreshSearch);
        // Runs after refreshLayout is assigned, because the scroll listener reads it on every
        // scroll.
        attachScrollListener();

        // The scanner is created before the intent is handled, since dialogs for unknown ids are
        // delegated to it.
        ensureScanner();
		initSpeechHelper(savedInstanceState);

        // no service yet: handle the intent the activity was started with
        if (currentService == null) {
            handleIntent(getIntent());
        }
        // Set again because handleIntent may have just filled currentService, which changes
        // getServiceName.
        queryField.setHint(getString(R.string.search_hint) + " " + getServiceName());
    }

    /**
     * A scanner is kept only if it is bound to this activity; one bound to another activity is
     * destroyed and rebuilt. Returns false after logging and showing a toast when construction
     * throws, and callers then skip their scanner calls. On success the scan source is set to
     * SEARCH_SUBMIT.
     */
    public boolean ensureScanner() {
        if (scanner != null) {
            if (scanner.activity != this) {
				scanner.destroy();
                scanner = null;
            }
        }
        if (scanner == null) {
            try {
                scanner = new ScanEngine2(this, false);
            } catch (Exception e) {
                Log.e("readr", "Failed to create a Scanner.", e);
                showToast(getString(R.string.search_error) + " " + e.getClass().getName());
                return false;
            }
        } else {
            scanner.activity = this;
        }
        scanner.setScanSource(ScanEngine2.ScanSource.SEARCH_SUBMIT);
        return true;
    }

    private void attachScrollListener() {
		ListView listView = getListView();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A top of 0 or more for the first child means the list is fully scrolled up; no
                // children counts as 0.
                int topRowVerticalPosition =  listView != null && listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
                // pull-to-refresh only while the list is scrolled to the top
                refreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0)  ||  refreshLayout.isRefreshing());
            }
        });
    }

    /**
     * The _id column is required and getColumnIndexOrThrow throws if it is missing; the other
     * columns fall back to "n/a". The page query selects no validity column, so rows read from it
     * carry "n/a" there.
     */
    public SearchTask.SearchResult readRow(Cursor cursor)
	{
		String foundId = null;
		String message = "";
		String validity = "n/a";
		String scanCount = "n/a";
        int index;

        index = cursor.getColumnIndexOrThrow("_id");
		foundId = cursor.getString(index);

        index = cursor.getColumnIndex("message");
		message = index == -1 ? "n/a" : cursor.getString(index);

        index = cursor.getColumnIndex("validity");
		validity = index == -1 ? "n/a" : cursor.getString(index);

        index = cursor.getColumnIndex("scancount");
		scanCount = index == -1 ? "n/a" : cursor.getString(index);

		return new SearchTask.SearchResult(foundId, message, validity, scanCount);
	}

	public void bindResultRow(SearchTask.SearchResult row, View listItem, int index) {
		TextView idValueView = (TextView)listItem.findViewById(R.id._id);
		idValueView.setText(row.id);

		// The web view gets the message first; when it takes it, the plain text view is hidden
		// rather than filled.
		boolean hasWebMessage = bindWebMessage(listItem, index, row.id, row.name);
		TextView messageView = (TextView)listItem.findViewById(R.id.message);
        messageView.setVisibility(hasWebMessage ? View.GONE : View.VISIBLE);
        if (!hasWebMessage) {
            messageView.setText(ScanEngine2.transformResponse(row.name));
        }
	}

    /**
     * Binds the online results of the current lookup; the paging buttons then follow the lookup's
     * own page state instead of pageOffset.
     */
    public void showOnlineResults() {
        setListAdapter(new SearchResultAdapter<SearchTask.SearchResult>(this, getItemLayout(), lookup.results));
        bindItemClick(getListView());

        showStats(query, lookup.sourceUrl, lookup.compareId, lookup.baseId, getDefaultStats());

        updatePagingButtons(true);
	}

	/**
	 * Passes every row to getRowView so that online results are bound by the same code as rows
	 * from the local cursor.
	 */
	class SearchResultAdapter<T> extends ArrayAdapter<T> {

        public SearchResultAdapter(Context context, int layout, List<T> resourceList) {
            super(context, layout, resourceList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, this.getItem(position));
        }
    }

    public View getRowView(int position, View convertView, Object _row) {
        View itemView = convertView;
        // A recycled convertView is reused as is and only rebound; a new row is inflated without
        // attaching, because the ListView adds the view itself.
        if (itemView == null) {
            ListView listView = (ListView) getListView();
            LayoutInflater inflater = LayoutInflater.from(listView.getContext());
            boolean attachToRoot = false;

            itemView = inflater.inflate(getItemLayout(), listView, attachToRoot);
        }
        SearchTask.SearchResult row = (SearchTask.SearchResult)_row;
        bindResultRow(row, itemView, position);
        return itemView;
    }

	/**
	 * Returns false, leaving the plain text view in use, when the row layout has no messageCWV or
	 * when restartApp(true, ...) returns true. Otherwise the transformed message is loaded into
	 * the web view, which is then shown.
	 */
	public boolean bindWebMessage(View resultItem, final int position, String responseId, String messageValue) {
		CustomWebView messageWebView = resultItem.findViewById(R.id.messageCWV);
        if (messageWebView == null  ||  MainActivities.restartApp(true, "showWebMessageIfApplicable")) {
            return false;
        }
        messageValue = ScanEngine2.transformResponse(messageValue);
        final CustomWebView webView = messageWebView;

		boolean htmlBodyLoaded = webView.loadServiceUrlWithScan(messageValue, MainActivities.currentInstance.activeService, responseId);
        // The web view takes touches away from the list, so it carries its own click listener, and
        // the position tag tells that listener which row was hit.
        webView.setOnClickListener(rowClickListener);
        webView.setTag(R.id.cwvWebPage, position);
		if (htmlBodyLoaded) {
			// After HTML content is loaded, a redraw and re-layout are posted 1 ms later.
			getListView().postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.invalidate();
					webView.requestLayout();
				}
			}, 1);
		}
		webView.setVisibility(View.VISIBLE);
        return true;
    }

    private
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without the position tag are ignored.
            Integer webPosition = (Integer)v.getTag(R.id.cwvWebPage);
            if (webPosition != null) {
                selectItem(getListAdapter(), webPosition);
            }
        }
    };

    @Override
	protected void onNewIntent(Intent newIntent) {
        // The NFC helper and scan-link handling get the intent first; if either consumes it, no
        // search runs.
        if (speechHelper != null  &&  speechHelper.handleIntent(newIntent)) {
			return;
		}

		if (ScanActivity.handleScanLinkIntent(this, newIntent)) {
			return;
		}

		// The current online mode is written into the intent, and handleIntent reads it back as
		// searchOnline.
		newIntent.putExtra("SEARCH_ONLINE", hasOnlineService());
		handleIntent(newIntent);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Each case sets one flag of its group and clears the other two, so a group never has two
        // options on at once.
        switch (item.getItemId()) {
            case R.id.menuLookupSearchAll:
                searchAll = true;
                searchValue = false;
                searchResponse = false;
                handled = true;
                break;
            case R.id.menuLookupSearchResponse:
                searchResponse = true;
                searchValue = false;
                searchAll = false;
                handled = true;
                break;
            case R.id.menuLookupSearchValue:
                searchValue = true;
                searchResponse = false;
                searchAll = false;
                handled = true;
                break;
            case R.id.menuLookupShowAll:
                showAll = true;
                showUnscanned = false;
                showScanned = false;
                handled = true;
                break;
            case R.id.menuLookupShowScanned:
                showScanned = true;
                showUnscanned = false;
                showAll = false;
                handled = true;
                break;
            case R.id.menuLookupShowUnscanned:
                showUnscanned = true;
                showScanned = false;
                showAll = false;
                handled = true;
                break;
            default:
                break;
        }
        // A changed filter is saved for the current service, the saved position is dropped, and
        // the search reruns from the first page.
        if (handled) {
            saveFilterState(currentService);
            savedCount = savedOffset = -1;
            runSearch();
        }
        return handled;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuChecks(menu);
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    protected void onResume()
	{
		super.onResume();
        // When attachActivity returns true, the rest of the resume work is skipped.
        if (TorvoVia.SessionHolder.attachActivity(this)) {
            return;
        }

		// The exact class check keeps subclasses from resuming the location service; onPause
		// applies the same check.
		if (MainActivities.currentInstance != null && getClass().equals(SearchActivity.class)) {
			MainActivities.currentInstance.resumeLocationService();
		}

        if (speechHelper != null) {
			speechHelper.enableDispatch();
        }
        if (scanner != null) {
			scanner.resume();
        }

        if (scanServiceLabelView != null  &&  MainActivities.currentInstance != null  &&  MainActivities.currentInstance.activeService != null) {
            scanServiceLabelView.setText(MainActivities.currentInstance.activeService.name);
        }
        MainActivities.applyKeepScreenOn(this);
    }

	@Override
    protected void onPause()
	{
		if (MainActivities.currentInstance != null && getClass().equals(SearchActivity.class)) {
			MainActivities.currentInstance.pauseLocationService();
		}
		if (speechHelper != null) {
			speechHelper.disableDispatch();
		}
        if (scanner != null) {
			scanner.pause();
		}
		// When finishing, the scanner and cursor are released and the saved position is zeroed;
		// otherwise the local offset and the online page are kept for the next search.
		if (isFinishing()) {
			if (scanner != null) {
				scanner.destroy();
			}
			if (cursor != null) {
				cursor.close();
			}
			savedOffset = savedCount = 0;
        } else {
			savedOffset = pageOffset;
			if (lookup != null) {
				savedCount = lookup.page;
            }
        }
        super.onPause();
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)
	    {
		    case R.layout.dialog_search_online:
		    {
			    break;
		    }

		    case R.layout.dialog_selected_barcode:
		    {
			    View rootView = dialog.findViewById(R.id.dialogSelectedBarcodeRoot);
			    // A dialog without the expected root view is left unchanged.
			    if (rootView == null) {
				    break;
			    }
			    TextView titleView = dialog.findViewById(R.id.pageTitleTextID);
			    // The title falls back to a generic label when there is no current service.
			    titleView.setText(currentService != null ? currentService.name : getString(R.string.scan_response_value_selected_title));

			    final TextView valueView = rootView.findViewById(R.id.scanValue);
                String scanValue = "";
                if (selectedRow != null) {
                    scanValue = selectedRow.id;
                }
                valueView.setText(scanValue);
				ScanEngine2.linkifyMarketLink(scanValue, valueView);

                ScanEngine2.setupLabel("value_label",
                          rootView.findViewById(R.id.scanValueLayout),
                          MainActivities.currentInstance.activeService
                         );

                String response = "";
                if (selectedRow != null) {
                    response = selectedRow.name;
                }
				CustomWebView scanValueCWV = rootView.findViewById(R.id.scanResponseCWV);

                String data = ScanEngine2.transformResponse(response);
                // The web view uses the main instance's active service when that instance exists,
                // otherwise currentService.
                scanValueCWV.loadServiceUrlWithScan(data, MainActivities.currentInstance == null ? currentService : MainActivities.currentInstance.activeService, scanValue);

                ScanEngine2.setupLabel("response_label",
                          rootView.findViewById(R.id.scanResponseLayout),
                          MainActivities.currentInstance.activeService
                         );
                break;
	        }

		    default:
	    		// Dialog ids this activity does not handle are prepared by the scanner, which is
	    		// created first if needed.
	    		if (ensureScanner()) {
                    scanner.onPrepareDialog(id, dialog);
	    		}
	    		break;
	    }
	}

    @Override
    protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog;

	    // Builds the selected-row dialog and the database-unavailable dialog here; any other id is
	    // built by the scanner.
	    switch (id)
	    {
	      case R.layout.dialog_selected_barcode:
	      {
	    	  dialog = createSelectedDialog(id);
	          break;
	      }

	      case R.string.search_db_not_available:
	      {
	    	  dialog = createUnavailableDialog(R.string.search_db_not_available);
	          break;
	      }

	      default:
	      {
	        try {
			    if (ensureScanner()) {
			    	dialog = scanner.onCreateDialog(id);
			      	break;
			    }
	    	} catch (Exception e) {
	    		Log.e("readr", "Failed to create a dialog for the scanner.", e);
	    	}
	      	// Reached only when the scanner could not be set up or its onCreateDialog threw; the
	      	// scanner is dropped and a plain alert is returned instead.
	      	scanner = null;

	        dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.search_title)
	            .setMessage("Search unavailable.")
	            .setIcon(R.drawable.ic_search)
	    	    .setPositiveButton(R.string.global_ok, null)
	            .create();
	        break;
	      }
	    }

	    return dialog;
	}

	@Override
	public boolean onSearchRequested() {
        // Opens the system search UI filled with the current query, or an empty one when there is
        // none.
        String search = query !=  null ? query : "";
        super.startSearch(search, true, null, false);
        return true;
    }

    public void openSearch(View view) {
	    onSearchRequested();
	}

    /**
     * Goes through runOnUiThread so it can be called from background work as well as the UI
     * thread.
     */
    private void showToast(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	void initSpeechHelper(Bundle savedInstanceState) {
		// The helper exists only on devices with NFC; elsewhere it stays null, and the lifecycle
		// methods check for that.
		if (NfcHelper.isNfcSupported(this)) {
			speechHelper = new NfcHelper(this);
			speechHelper.onCreate(savedInstanceState);
		} else {
			speechHelper = null;
		}
	}

    private void showStats(String query, String start, String stop, String count, ContentValues stats) {
		String message;
		// Only a count of exactly "0", ignoring spaces, counts as no results; an empty count
		// string still takes the range form.
		boolean noResults = count != null && "0".equals(count.trim());

        if (noResults) {
            message = getString(R.string.search_no_results);
        } else {
            // Example: start "51", stop "100", count "1000+" gives "(51-100) <values label>:
            // 1000+".
            message = "(" + start + "-" + stop + ") " + getValuesLabel() + ": " + formatCount(count);
        }
		infoLabel.setText(message);
        // An empty query hides the clear button and empties the field; any other query shows the
        // button.
        if ("".equals(query)) {
            queryField.setText("");
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            queryField.setText(query);
        }
        // The valid, invalid and error figures appear only when stats are given and there are
        // results.
        if (stats == null  ||  noResults) {
            statsView.setVisibility(View.GONE);
        } else {
            statsView.setVisibility(View.VISIBLE);
            validStatView.setText(stats.getAsString("valid"));
            invalidStatView.setText(stats.getAsString("invalid"));
            errorStatView.setText(stats.getAsString("error"));
        }
	}

    /**
     * Rewrites a numeric count through parseInt: "10000" becomes "10000+" and "42" stays "42". A
     * null, zero or non-numeric count, or one too large for int (parseInt throws and the exception
     * is caught), is returned unchanged.
     */
    private String formatCount(String count) {
        try {
            if (count != null  &&  StringUtils.isNumeric(count)  &&  !"0".equals(count.trim())) {
                int integral = Integer.parseInt(count);
                String suffix = integral == ONLINE_LIMIT_VALUE ? "+" : "";
                count = integral + suffix;
            }
        } catch (Exception parseExp) {
            // not a plain number: shown as given
        }
        return count;
    }

    private void showProgressDialog()
	{
		try {
    		// Returns early if a dialog is already showing, so repeated loading calls share one
    		// dialog.
    		if ((progressDialog != null) && (progressDialog.isShowing())) {
    			return;
    		}
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.global_please_wait));
    		progressDialog.setMessage(getString(R.string.global_loading));
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			SearchActivity activity = this;
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.global_cancel),
					(dialogInterface, which) -> activity.cancelProgress(dialogInterface,which));
    		// Shown only while the activity is visible; pull-to-refresh is disabled while the
    		// dialog is up.
    		if (StringUtils.isActivityVisible(this)) {
			    progressDialog.show();
                refreshLayout.setEnabled(false);
            }
	    }
            catch (Exception e)
        {
            Log.e("readr", "Exception for Showing Progress Dialog" + e);
        }
	}

	private void hideProgressDialog() {
		try {
			// Pull-to-refresh is enabled again only when a showing dialog is actually dismissed
			// here.
			if (StringUtils.isActivityVisible(this) && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
                refreshLayout.setEnabled(true);
			}
		} catch (Exception e) {
			Log.e("readr", "Exception for Dismissing Progress Dialog" + e);
		}
	}

	// cancel button of the progress dialog: stops the running online request
	private void cancelProgress(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if (lookup != null && lookup.request != null) {
			// Only an online lookup with an active request is flagged.
			lookup.request.cancelled = true;
		}
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
            // The paging buttons are hidden after a cancel.
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        }
	}

    public
    void setLoading(boolean loading) {
		// Loading turns on the refresh spinner, disables paging and shows the progress dialog;
		// finishing reverses all three.
		TextView emptyText = findViewById(android.R.id.empty);
		if (loading) {
			if (!refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(true);
			}
			nextButton.setEnabled(false);
			prevButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
			prevButton.setEnabled(true);
			// The empty-list text is set to the warning only after a load ends.
			emptyText.setText(R.string.search_empty_results_warning);
		}
		if (loading) {
			showProgressDialog();
		} else {
			hideProgressDialog();
			refreshLayout.setRefreshing(false);
		}
	}

    private
    void setPagingEnabled(boolean enabled) {
        if (clearButton != null) clearButton.setEnabled(enabled);
        if (queryField  != null) queryField.setEnabled(enabled);
    }

    private
    void updatePagingButtons(boolean isOnline) {
        if (isOnline) {
            // Online paging follows the lookup: prev shows when it has a previous page, and next
            // when hasNewId is true.
            prevButton.setVisibility(lookup.hasPreviousPage() ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(lookup.hasNewId() ? View.VISIBLE : View.GONE);
        } else {
            // Example: offset 50, 50 rows on the page, total 120 shows both buttons; at offset 100
            // with 20 rows, 120 is not below 120, so next is hidden.
            prevButton.setVisibility((pageOffset == 0) ? View.GONE : View.VISIBLE);
            nextButton.setVisibility((pageOffset + pageCount) < totalCount ? View.VISIBLE : View.GONE);
        }
    }

    public static
    void openWebPage(Activity ownerActivity, String url, String title) {
        // Session token, service id and user id are joined into a parameter string, but only for
        // URLs that contain the checked page path; for any other URL that string is null.
        String token = TorvoVia.session.requestParams.get("token");
        String sid   =  MainActivities.currentInstance.activeService.id;
        String userid = TorvoVia.session.requestParams.get("userid");
        String fullUrl = url !=  null && url.toLowerCase().contains(".torvovia.com/more/viewscans.php") ?
                            "token=" + token + "&sid=" +sid + "&userid=" + userid : null;
        // x-callback URLs open a separate activity; all other URLs open in a service dialog owned
        // by the caller.
        if (CustomWebView.isXCallbackUrl(url)) {
            ownerActivity.startActivity(XCallbackWebViewActivity.createWebifyIntent(ownerActivity, url, MainActivities.currentInstance.activeService, null));
		} else {
            final Dialog dlg = CustomWebView.createServiceDialog(ownerActivity, title, url, fullUrl, false, MainActivities.currentInstance.activeService);
            dlg.setOwnerActivity(ownerActivity);
            dlg.show();
		}
	}

    /**
     * An online service wins over a local database. The local path resumes at savedOffset, or at 0
     * when it is -1, and asks loadPage to recount. With neither available, an empty list is shown.
     */
    public void runSearch() {
		try {
			if (hasOnlineService()) {
				startOnlineSearch(query);
            } else if (getDatabase() != null) {
                pageOffset = savedOffset == -1 ? 0 : savedOffset;
                loadPage(query, true);
            }
            else {
                showEmptyList();
            }
        } catch (Exception e) {
            Log.e("readr", "Search Error", e);
            showToast(getString(R.string.search_error) + " " + e.getClass().getName());
        }
    }

	void showEmptyList() {
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[0]));
		// Zeroing the counters makes updatePagingButtons hide both buttons.
		totalCount = pageCount = pageOffset = 0;
        updatePagingButtons(false);
    }

    /**
     * The cursor is opened on the calling thread. Counting and the cursor's row count run in
     * runInBackground, and all view updates run in onBackgroundDone. pageOffset must be set before
     * the call, because buildQuery reads it.
     */
    public void loadPage(final String query, final boolean countResults) {
        final long searchStart = System.currentTimeMillis();
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
				setPagingEnabled(false);
                Cursor statsCursor = db.rawQuery(buildQuery(), buildLikeArgs(query));
                // The old cursor is closed only after the new one has been opened and is about to
                // replace it.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = statsCursor;
                final SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, getItemLayout(), cursor, getFromColumns(), getToViewIds()) {
                   @Override
                   public View getView(int position, View convertView, ViewGroup parent) {
                        View rowView = super.getView(position, convertView, parent);
						Cursor c = (Cursor)getItem(position);
                        bindCursorRow(c, rowView, position);
                        return rowView;
                    }
                };
                // Blank start, stop and count clear the label while loading; an empty count does
                // not count as "0", so the no-results text is not shown.
                showStats(query, "", "",  "", null);
                setLoading(true);
                new BackgroundTask(this) {
                    private
                    void hideLoading() {
                        setLoading(false);
                    }

                    @Override
                    public void runInBackground() {
                        // Paging with doNext or doPrev passes false, keeping the totalCount from
                        // the first load.
                        if (countResults) {
                            countResults(query);
						}
                        // getCount here makes the cursor run its query inside the background step.
                        pageCount = cursorAdapter.getCount();
                    }

					@Override
                    public void onBackgroundDone() {
                        double searchDuration = System.currentTimeMillis() - searchStart;
                        searchDuration /= 1000;

						setListAdapter(cursorAdapter);
                        ListView listView = getListView();
                        bindItemClick(listView);

                        // Example: offset 50, 50 rows, total 1000 gives start "51", stop "100",
                        // count "1000+". With no rows, start equals the offset.
                        showStats(query, "" + (pageCount > 0 ? pageOffset + 1 : pageOffset), "" + (pageOffset + pageCount), (totalCount + (totalCount == PAGE_SIZE_LIMIT ? "+" : "")), getSelectedStats(query));
                        // keep a fast search's loading indicator visible for a moment
                        if (searchDuration < 1) {
                            new Handler().postDelayed(() -> hideLoading(), 500);
                        } else {
                            setLoading(false);
						}
                        updatePagingButtons(false);
                        setPagingEnabled(true);
                    }
                };
            } else if (MainActivities.currentInstance != null) {
                showToast(getString(R.string.search_db_not_available));
            }
        }
        catch (Exception e) {
			Log.e("readr", "Search Error", e);
            showToast(getString(R.string.search_error) + " " + e.getClass().getName());
            // On failure, any online result list held by the lookup is cleared.
            if (lookup != null && lookup.results != null) {
				lookup.results.clear();
            }
        }
	}

	protected void bindItemClick(ListView listView) {
		listView.setOnItemClickListener(this);
	}

    /**
     * Reads back the id and message that SimpleCursorAdapter already put into the row's text views
     * through FROM_COLUMNS and TO_VIEW_IDS, then hands the message to the web view or rewrites the
     * text with its transformed form.
     */
    public void bindCursorRow(Cursor c, View view, int position) {
        String _id = ((TextView)view.findViewById(R.id._id)).getText().toString();
        TextView messageView = (TextView)view.findViewById(R.id.message);
        String message = messageView.getText().toString();
        boolean hasWebMessage =  bindWebMessage(view, position, _id, message);
        if (!hasWebMessage) {
            messageView.setText(ScanEngine2.transformResponse(message));
        }
        messageView.setVisibility(hasWebMessage ? View.GONE : View.VISIBLE);
    }

	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
		selectItem(parentView.getAdapter(), (int)position);
	}

    /**
     * The adapter item is a Cursor already moved to the row for local results, or a SearchResult
     * for online ones. showDialog then runs onPrepareDialog, which reads selectedRow.
     */
    public
    void selectItem(Object list, int position) {
        Object selector = ((BaseAdapter)list).getItem(position);
        if (selector instanceof Cursor) {
            selectedRow = readRow((Cursor)selector);
        } else {
            selectedRow = (SearchTask.SearchResult)selector;
        }
		showDialog(R.layout.dialog_selected_barcode);
	}

    public  void countResults(String query) {
		long totalRowCount;
        // An empty query with no scan filter counts the whole table. Otherwise the capped subquery
        // from buildCountQuery is counted, so totalCount is at most PAGE_SIZE_LIMIT.
        if (query.equals("")  &&  showAll) {
            totalRowCount = DatabaseUtils.queryNumEntries(getDatabase(), getTableName());
		} else {
            String cntQuery = "SELECT count() FROM (" + buildCountQuery() + ")";
            totalRowCount = DatabaseUtils.longForQuery(getDatabase(), cntQuery, buildLikeArgs(query));
		}
		totalCount = (int)totalRowCount;
	}

    /**
     * The back arrow cancels the dialog. OK submits the value shown in scanValue to the scanner,
     * dismisses the dialog and reruns the search at the saved position. Cancel only dismisses it.
     */
    public Dialog createSelectedDialog(int id)
    {
        final Dialog dialog;
        LayoutInflater inflater;
        View contentView;
        View.OnClickListener clickListener;

        inflater = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
        contentView = inflater.inflate(id, (ViewGroup) this.findViewById(R.id.dialogSelectedBarcodeRoot));

        dialog = new Dialog(this, R.style.AStyleDialogAsActivity);
        dialog.setContentView(contentView);

        View backView = (View) dialog.findViewById(R.id.pageTitleBackID);
        if (backView != null) {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
                 public void onClick(View v) {
                    dialog.cancel();
                 }
        });
       }

        clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.search_submit_ok) {
                    final TextView valueView = (TextView) dialog.findViewById(R.id.scanValue);

                    if (ensureScanner()) {
                        scanner.processScanValue(valueView.getText().toString());
                    }

                    dialog.dismiss();
                    refreshSearch();
                }
        else if (v.getId() == R.id.search_submit_cancel) {
                dialog.dismiss();
        }
        }
        };

        contentView.findViewById(R.id.search_submit_ok).setOnClickListener(clickListener);
        contentView.findViewById(R.id.search_submit_cancel).setOnClickListener(clickListener);

        return dialog;
    }

    /**
     * An empty ACTION_SEARCH intent is sent through onNewIntent, so clearing follows the same path
     * as a typed search; a previous non-empty query resets the saved position.
     */
    public
    void clearSearch(View view) {
        Intent intent = new Intent();
        intent.putExtra(SearchManager.QUERY, "");
        intent.setAction(Intent.ACTION_SEARCH);
        onNewIntent(intent);
    }

    public
    void doJump(View view) {
    }

    /**
     * Local paging moves forward by the rows on the current page. Example: offset 0 with 50 rows
     * gives offset 50.
     */
    public
    void doNext(View view) {
        if (hasOnlineService()) {
            lookup.nextPage();
        } else {
            pageOffset += pageCount;
			loadPage(query, false);
		}
	}

    /**
     * Steps back by a full pageSize and stops at 0. Example: offset 30 goes to 0.
     */
    public
    void doPrev(View view) {
        if (hasOnlineService()) {
            lookup.previousPage();
        } else {
            pageOffset = Math.max(0, pageOffset - pageSize);
            loadPage(query, false);
        }
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Each call builds a new SearchTask. A null searchType means both columns are searched, and a
     * null duplicateType means no scan-state filter.
     */
    public void startOnlineSearch(String query) {
        lookup = new SearchTask(query, this);
        lookup.searchType = searchResponse ? "response" : searchValue ? "value" : null;
        lookup.duplicateType = showScanned ? "scanned" : showUnscanned ? "unscanned"  : null;
        lookup.fetchResults();
    }

    /**
     * The alert cannot be cancelled, so its Close button, which finishes the activity, is the way
     * out.
     */
    protected Dialog createUnavailableDialog(final int errorId) {
        DialogInterface.OnClickListener cancellListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                closeActivity();
            }
        };

        return new AlertDialog.Builder(this).setTitle(R.string.search_invalid_title).setMessage(errorId).setIconAttribute(android.R.attr.alertDialogIcon).setPositiveButton(R.string.global_close, cancellListener).setCancelable(false).create();
    }

    // filter options are remembered per service
    private static LookupFilterState getFilterState(AppSettings service) {
        // The first lookup for a service id stores a fresh state with the default flags.
        LookupFilterState state = filterStates.get(service.id);
        if (state == null) {
            state = new LookupFilterState();
            filterStates.put(service.id, state);
        }
        return state;
    }

    /**
     * Copies the service's remembered flags into the activity fields that the queries and menu
     * read.
     */
    public void applySettings(AppSettings service) {
        LookupFilterState state = getFilterState(service);
        showAll = state.showAll;
        showScanned = state.showScanned;
        showUnscanned = state.showUnscanned;
        searchAll = state.searchAll;
        searchValue = state.searchValue;
        searchResponse = state.searchResponse;
    }

    /**
     * Writes the activity's current flags back into the shared per-service state.
     */
    public void saveFilterState(AppSettings service) {
        LookupFilterState state = getFilterState(service);
        state.showAll = showAll;
        state.showScanned = showScanned;
        state.showUnscanned = showUnscanned;
        state.searchAll = searchAll;
        state.searchValue = searchValue;
        state.searchResponse = searchResponse;
    }

    public String buildCountQuery() {
        // Example with defaults: "SELECT 1 FROM serviceData WHERE (tid LIKE ?  OR  message LIKE ?)
        // LIMIT 1000", so countResults never counts past the cap.
        String where = buildWhereClause(true) + " LIMIT " + PAGE_SIZE_LIMIT;
        return "SELECT 1 FROM " + getTableName() + " WHERE " + where;
    }

    /**
     * Reads the database from the main instance each time, so a search follows whichever database
     * that instance holds.
     */
    public SQLiteDatabase getDatabase() {
        return MainActivities.currentInstance.serviceDatabase;
    }

    /**
     * LIMIT offset, size skips offset rows and returns up to size. Example: offset 100 with page
     * size 50 returns rows 101 to 150 in case-insensitive _id order.
     */
    public String buildQuery() {
        String where = buildWhereClause(false) + "ORDER BY _id COLLATE NOCASE ASC LIMIT " + pageOffset + ", " + pageSize;
        return "SELECT tid as _id, message, scancount FROM serviceData WHERE " + where;
    }

}
