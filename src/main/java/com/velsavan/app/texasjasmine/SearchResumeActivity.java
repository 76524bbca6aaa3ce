/*
 * A search screen hosted inside a parent activity that reruns its pending search each time it
 * comes back to the front. onResume closes the screen when there is no parent, returns early in
 * two parent states, and otherwise runs runPendingSearch 100 ms later. The "search_on_resume"
 * intent extra gates that rerun: onNewIntent sets it false so the next resume skips the search and
 * sets it back to true, and a change of the parent's active service name clears the search instead
 * of repeating it.
 */
package com.velsavan.app.texasjasmine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class SearchResumeActivity extends SearchActivity {

    private String lastQuery = "";

    private void runPendingSearch(){

        if (isSearchDisabled()) return;

        Intent thisIntent = getIntent();
        boolean hasNewSearchTerm = hasNewSearchTerm(thisIntent);

        // A missing extra counts as true, so a fresh intent searches on its first resume.
        if (thisIntent.getBooleanExtra("search_on_resume", true)) {
            if (hasNewSearchTerm)
                clearSearch(null);
            else
                handleIntent(thisIntent);
        } else {
            thisIntent.putExtra("search_on_resume", true);
        }

    }

    @Override
    void initSpeechHelper(Bundle savedInstanceState){
        // Leaves this screen without a speech helper.
        speechHelper = null;
    }

    @Override
    public void clearSearch(View view){
        super.clearSearch(view);
        getIntent().putExtra("search_on_resume", true);
    }

    @Override
    public void closeActivity(){
        onBackPressed();
    }

    boolean hasNewSearchTerm(Intent thisIntent){

        MainActivities parent = MainActivities.currentInstance;

        if (parent != null){

            AppSettings service = parent.activeService;

            if (service != null){

                // lastQuery holds the active service's name and starts as "", so the first resume
                // with an active service counts as new and resets savedOffset and savedCount to
                // -1.
                if (!lastQuery.equals(service.name)){

                    lastQuery = MainActivities.currentInstance.activeService.name;
                    thisIntent.putExtra("search_on_resume", true);
                    savedOffset = savedCount = -1;
                    return true;

                }
            }
        }

        return false;

    }

    boolean isSearchDisabled(){
        return false;
    }

    @Override
    public void onBackPressed() {

        MainActivities parent = MainActivities.currentInstance;

        if (parent != null){
            parent.onBackPressed();
        }else{
            super.onBackPressed();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is handled right here, so the following resume must not rerun the old
        // search on top of it.
        getIntent().putExtra("search_on_resume", false);
        intent.putExtra("SEARCH_ONLINE", hasOnlineService());
        intent.setClass(this, MainActivities.class);
        handleIntent(intent);
    }

    @Override
    protected void onResume(){

        super.onResume();

        if (getParent() == null){
            closeActivity();
            return;
        }else {

            // No search is scheduled when attachActivity returns true or when the parent's
            // "services" tab is current.
            if (TorvoVia.SessionHolder.attachActivity(getParent()))
                return;

            if (MainActivities.currentInstance.isCurrentTab("services"))
                return;

        }

        final SearchResumeActivity  self = this;
        final Handler               handler = new Handler();
        handler.postDelayed(self::runPendingSearch, 100L);

    }

}
