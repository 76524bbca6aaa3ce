/*
 * Runs a paged online search for a SearchActivity. fetchResults builds a POST request carrying
 * session, device and paging parameters, shows the loading state, and executes it. When the
 * request completes, this Runnable is posted to the UI thread, where run parses the response,
 * shows a toast on failure, and clears loading. The page counter and the current request are kept
 * between calls so nextPage and previousPage can refetch.
 */
package com.velsavan.app.texasjasmine;

import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

public class SearchTask implements Runnable {
    String baseId = "0";
    String sourceUrl = "";
    String compareId = "";
    String targetId = "";
    String rawText = "";
    String dataSet = "";
    String searchType = null;
    String duplicateType = null;
    HttpRequest request;
    int page = 0;
	SearchActivity activity;
	String query;
    ArrayList<SearchResult> results;
	
    public SearchTask(String term, SearchActivity activity) {
        super();
        this.activity = activity;
        this.query = term;
        // Starts from the activity's saved page, or from 0 when none is saved (-1).
        this.page = Math.max(0, activity.savedCount);
        this.results = new ArrayList<SearchResult>();
    }

    private void showToast(String[] responseData) {
        // The second entry of the parsed response is used as the message key, so the array needs
        // at least two entries.
        String toastMessage = LanguageUtils.localizeMessage(activity, responseData[1]);
        Toast toast = Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showResult(String[] responseData) {
        // Only failures show anything here; success produces no toast.
        if (!ResponseParser.isSuccess(responseData)) {
            Runnable runnable = () -> SearchTask.this.showToast(responseData);
            activity.runOnUiThread(runnable);
        }
    }

    static class SearchResult {
        String id;
        String name;
        String status;
        String message;

        public SearchResult(String id, String name, String status, String message) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.message = message;
        }

        public int getStatusIcon() {
            // "1" gives the success icon and "0" the failure icon; any other value, null included,
            // gives the warning icon.
            if ("1".equals(status)) {
                return R.drawable.ic_state_success_24dp;
            } else if ("0".equals(status)) {
                return R.drawable.ic_state_failure_24dp;
            } else {
                return R.drawable.ic_state_warning_24dp;
            }
        }
    }

    public void fetchResults() {
        this.results.clear();
        activity.showOnlineResults();
        activity.setLoading(true);
        // prepareRequest returns without making a request when no service is active. An unchanged
        // field therefore means nothing can be sent, including on the first call, when both are
        // null.
        HttpRequest previousRequest = this.request;
        this.prepareRequest();
        if (this.request == previousRequest) {
            activity.setLoading(false);
            return;
        }
        this.request.addParam("page", "" + this.page);

        if (this.searchType != null) {
            this.request.addParam("search_type", this.searchType);
        }

        if (this.duplicateType != null) {
            this.request.addParam("duplicate_type", this.duplicateType);
        }

        // The completion callback may not run on the UI thread, so it posts run there, where the
        // activity can be updated.
        this.request.execute(null, new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(SearchTask.this);
            }
        }, R.string.global_processing);
    }

    public String getSid() {
        return MainActivities.currentInstance.activeService.searchUrl;
    }

    public String getSearchVersion() {
        return "1";
    }

    public boolean hasNewId() {
        // True only when compareId is non-blank and differs from baseId; for example baseId "0"
        // with compareId "15" gives true, and compareId " " gives false.
        if (this.baseId != null && this.compareId != null && this.compareId.trim().length() > 0) {
            return !this.baseId.equals(this.compareId);
        } else {
            return false;
        }
    }

    public boolean hasPreviousPage() {
        return this.page > 0;
    }

    public void prepareRequest() {
        // Without an active service there is nothing to target, and request is left as it was.
        if (MainActivities.currentInstance == null || MainActivities.currentInstance.activeService == null) {
            return;
        }

        // Each call makes a new session, which is what lets fetchResults detect that a request was
        // prepared.
        this.request = HttpClientFactory.getInstance().newSession();
        TorvoVia.fillRequestParams(this.activity);
        request.setUrl(getSid());
        request.setMethod("POST");
        TorvoVia.applyUdidParams(request, this.activity);
        AppSettings sourceService = MainActivities.currentInstance.activeService;
        UserSession userSession = TorvoVia.session.currentSession;
        String deviceId2 = TorvoVia.getUdid(MainActivities.currentInstance);

        request.addParam("udid", deviceId2);
        request.addParam("userid", userSession.userId);
        request.addParam("deviceid", userSession.deviceId);
        request.addParam("token", userSession.token);
        request.addParam("sid", sourceService.id);

        request.addParam("query", this.query);
        request.addParam("search_ver", this.getSearchVersion());
    }

    public void nextPage() {
        this.page++;
        fetchResults();
    }

    public void previousPage() {
        // Nothing bounds the page from below here; hasPreviousPage is the check that it is above
        // 0.
        this.page--;
        fetchResults();
    }

    public String[] parseResponse(String responseText) {
        return ResponseParser.parseResults(responseText, this, this.getSearchVersion());
    }

    @Override
    public void run() {
        // Cancel may come after the answer was posted here; a cancelled search shows no results.
        if (this.request.cancelled) {
            return;
        }
        // Parsing happens before the activity is updated, so the result views refresh after the
        // parser has seen the response.
        this.showResult(this.parseResponse(this.request.getResponse()));
		activity.showOnlineResults();
		activity.setLoading(false);
	}
}
