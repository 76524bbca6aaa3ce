/*
 * Lists saved scans, either from the on-device scanData table or from an online lookup, binds them
 * into list rows, and opens a detail dialog where a scan's answers can be edited and saved,
 * printed, or the scan deleted. The searchOnline flag picks the mode; handleIntent sets it from
 * the SEARCH_ONLINE extra, and the device and cloud buttons rewrite that extra and call
 * handleIntent again. Row binding and long clicks set selectedScan and editedScan, and
 * onPrepareDialog fills the dialog from them and builds the question form through answerHelper.
 * Saving runs startSave, then performSave, then a local or server save, and finally onSaveResult
 * on the UI thread, while deletion goes through a confirmation dialog to deleteSelectedScan.
 */
package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Registers itself as the list's long-click listener in bindItemClick, so long presses come to
 * onItemLongClick.
 */
public class SearchScansActivity extends SearchResumeActivity implements AdapterView.OnItemLongClickListener
{
    /**
     * The two arrays are parallel: the column at index i is shown in the view at index i, so _id
     * goes to R.id._id, message to R.id.message and timestamp to R.id.scan_time.
     */
    static String[] projectionColumns = { "_id", "message", "timestamp" };
    static int[] columnViewIds = { R.id._id, R.id.message, R.id.scan_time };

    /**
     * Cached result of MainActivities.countSavedScans, refreshed in updateModeButtons and
     * enterDeviceMode.
     */
    long scanCount;
    TextView deviceButton, cloudButton;
    View uploadButton;

    /**
     * selectedScan is the row most recently bound or the row the dialog was last prepared for;
     * editedScan is the row that save and delete act on, set in onPrepareDialog and
     * onItemLongClick.
     */
    private SearchResultItem.DetailedSearchResult selectedScan = null;
    private SearchResultItem.DetailedSearchResult editedScan = null;
    /**
     * Holds the question form state between onPrepareDialog, which builds the form, and
     * performSave, which validates and collects the answers from it.
     */
    QaFormBuilder answerHelper = new QaFormBuilder();
    FeedbackPlayer trashSound = null, alertSound = null;
    String statusNote = "";

    @Override
    public String[] getFromColumns() { return projectionColumns; }

    @Override
    public int[] getToViewIds() { return columnViewIds; }

    @Override
    public int getItemLayout() { return R.layout.search_scans_item; }

    /**
     * Reused by getSelectedStats, which fills this one instance on every call and returns it, so a
     * caller holding an earlier result sees it change.
     */
    ContentValues statsValues = new ContentValues();
    @Override
    public ContentValues getDefaultStats()
    {
        if (lookup != null) {
            ContentValues defaultStats = new ContentValues();
            defaultStats.put("valid", lookup.targetId);
            defaultStats.put("invalid", lookup.rawText);
            defaultStats.put("error", lookup.dataSet);
            return defaultStats;
        }
        return null;
    }

    @Override
    void setupLayout() {
        setContentView(R.layout.search_scans_view);
        uploadButton = findViewById(R.id.uploadButton);
    }

    @Override
    protected TextView findTitleView() { return (TextView) findViewById(R.id.searchQueryText); }

    @Override
    protected void handleIntent(Intent intent)
    {
        deviceButton = this.findViewById(R.id.deviceButton);
        cloudButton = this.findViewById(R.id.cloudButton);

        searchOnline = intent.getBooleanExtra("SEARCH_ONLINE", false);
        cloudButton.setSelected(searchOnline);
        deviceButton.setSelected(!searchOnline);
        updateModeButtons(searchOnline);

        super.handleIntent(intent);
    }

    private void updateModeButtons(boolean cloudMode)
    {
        deviceButton.setTypeface(Typeface.DEFAULT_BOLD);
        cloudButton.setTypeface(Typeface.DEFAULT_BOLD);

        // the upload button is only shown on the device list when there are saved scans
        if (!cloudMode) {
            scanCount = MainActivities.countSavedScans();
            AppSettings service = ((MainActivities)this.getParent()).activeService;
            // realTime is true only when a service exists and reports that it is not on-device;
            // with no service, the upload button can still show.
            boolean realTime = (service != null && !service.isOnDevice());

            if (scanCount > 0 && !realTime) {
                uploadButton.setVisibility(View.VISIBLE);
                return;
            }
        }
        uploadButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean hasOnlineService() { return searchOnline; }

    @Override
    public String buildQuery()
    {
        String LIMIT = " ORDER BY timestamp DESC LIMIT " + pageOffset + ", " + pageSize;
        final String searchQ = "_id LIKE ? OR message LIKE ?" + LIMIT;
        return "SELECT tid as _id, ResultText as message, ScanStatus as validity, answers, timestamp, properties FROM scanData WHERE " + searchQ;
    }

    @Override
    public String getTableName() { return "scanData"; }

    @Override
    public String getServiceName() { return getString(R.string.search_title); }

    @Override
    public String getValuesLabel() { return getString(R.string.search_scans); }

    @Override
    public boolean ensureScanner() { return false; }

    @Override
    public void startOnlineSearch(String searchText) {
        lookup = new SearchResultItem(searchText, this);
        lookup.fetchResults();
    }

    @Override
    public void selectItem(Object itemObject, int x)
    {
        if (!searchOnline && currentService != null && (currentService.canEdit || currentService.canDelete) && MainActivities.shouldAutoSync()) {
            Toast.makeText(this, R.string.crsync_turnoff_sync_error, Toast.LENGTH_SHORT).show();
            return;
        }

        super.selectItem(itemObject, x);
    }

    @Override
    public String buildCountQuery() {
        String searchQ = "tid LIKE ? OR ResultText LIKE ? LIMIT " + SearchActivity.PAGE_SIZE_LIMIT;
        return "SELECT 1 FROM " + getTableName() + " WHERE " + searchQ;
    }

    @Override
    public ContentValues getSelectedStats(String searchTerm)
    {
        try {
            String LIMIT = " LIMIT " + SearchActivity.PAGE_SIZE_LIMIT;
            String searchQ = "tid LIKE ? OR ResultText LIKE ?" + LIMIT;
            String sql = "SELECT SUM(CASE WHEN ScanStatus=1 THEN 1 ELSE 0 END) as valid, "
                            + "SUM(CASE WHEN ScanStatus=0 THEN 1 ELSE 0 END) as invalid, "
                            + "SUM(CASE WHEN ScanStatus!=1 AND ScanStatus!=0 THEN 1 ELSE 0 END) as error "
                            + "FROM scanData WHERE " + searchQ;

            SQLiteDatabase db = getDatabase();
            if (db == null) {
                if (MainActivities.currentInstance != null) {
                    Toast.makeText(MainActivities.currentInstance, "Database Not Found!", Toast.LENGTH_LONG).show();
                }
                return null;
            }

            String likeTerm = "%" + searchTerm + "%";
            Cursor c = db.rawQuery(sql, new String[]{ likeTerm, likeTerm });
            // An aggregate-only query always returns one row, so moveToFirst succeeds even with no
            // matches; the SQL SUM values are then NULL.
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, statsValues);
            c.close();
            return statsValues;
        } catch (Exception ex) {
            Log.e("readr", "Failed to collect search scans stats!", ex);
            return null;
        }
    }

    public void enterCloudMode(View v)
    {
        if (searchOnline) return;
        if (shouldUseNativeSearch()) {
            String url = (currentService == null) ? "" : currentService.directHistoryUrl;
            SearchActivity.openWebPage(this, url, "History");
        }
        else {
            Intent intent = this.getIntent();
            intent.putExtra("SEARCH_ONLINE", true);
            handleIntent(intent);
        }
    }

    public void enterDeviceMode(View v)
    {
        if (!searchOnline) return;
        Intent intent = this.getIntent();
        scanCount = MainActivities.countSavedScans();
        intent.putExtra("SEARCH_ONLINE", false);
        if (scanCount < 1) {
            showToast(getString(R.string.search_empty_results_warning), Toast.LENGTH_LONG);
        }
        handleIntent(intent);
    }

    private void showToast(String text, int duration) {
        Toast toast = Toast.makeText(this, text, duration);
        toast.setGravity(Gravity.CENTER,0, 0);
        toast.show();
    }
    
    @Override
    public SearchTask.SearchResult readRow(Cursor cursor)
    {
        String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        int colIdx = cursor.getColumnIndex("message");
        String message = (colIdx == -1) ? "n/a" : cursor.getString(colIdx);
        colIdx = cursor.getColumnIndex("validity");
        String validity = (colIdx == -1) ? "n/a" : cursor.getString(colIdx);
        String timestamp;
        colIdx = cursor.getColumnIndex("timestamp");
        timestamp = (colIdx == -1) ? "n/a" : cursor.getString(colIdx);
        colIdx = cursor.getColumnIndex("answers");
        String answers = (colIdx == -1) ? "n/a" : cursor.getString(colIdx);
        colIdx = cursor.getColumnIndex("properties");
        String properties = (colIdx == -1) ? "n/a" : cursor.getString(colIdx);

        UserSession s = TorvoVia.session.currentSession;
        String group = (s == null) ? "???" : s.appId;
        return new SearchResultItem.DetailedSearchResult(id, message, validity, answers, group, timestamp, properties);
    }

    @Override
    public void bindCursorRow(Cursor cursor, View view, int position) {
        SearchTask.SearchResult result = readRow(cursor);
        bindResultRow(result, view, position);
    }

    @Override
    public void bindResultRow(SearchTask.SearchResult result, View view, int position)
    {
        if (result != null)
        {
            // Each bound row overwrites selectedScan. onPrepareDialog replaces it from
            // selectedRow when one is set.
            selectedScan = (SearchResultItem.DetailedSearchResult) result;
            ((TextView) view.findViewById(R.id._id)).setText(selectedScan.id);
            TextView msg = (TextView) view.findViewById(R.id.message);
            String txt = ScanEngine2.transformResponse(selectedScan.name);
            msg.setText(txt);

            String time = hasOnlineService() ? selectedScan.subtitle : MainActivities.formatDisplayTime(selectedScan.subtitle);
            ((TextView) view.findViewById(R.id.scan_time)).setText(time);
            ((TextView) view.findViewById(R.id.scan_user)).setText(selectedScan.title);

            TextView answersList = (TextView) view.findViewById(R.id.scan_answers);
            // The answers block is hidden before the check, so a reused row view never keeps the
            // previous row's answers; it is shown again only when the summary is non-empty.
            View.class.cast(view.findViewById(R.id.scan_answers_layout)).setVisibility(View.GONE);
            String scanText = selectedScan.url;
            if (scanText != null) {
                txt = QaFormBuilder.summarizeAnswers(scanText);
                if (!txt.equals("")) {
                    answersList.setText(txt);
                    view.findViewById(R.id.scan_answers_layout).setVisibility(View.VISIBLE);
                }
            }

            ImageView statusImage = (ImageView) view.findViewById(R.id.statusImage);
            if (statusImage != null) {
                statusImage.setImageResource(selectedScan.getStatusIcon());
            }
            // The plain message is hidden when bindWebMessage reports it handled this row.
            msg.setVisibility(bindWebMessage(view, position, result.id, result.name)
                    ? View.GONE
                    : View.VISIBLE);
        }
    }

    @Override
    public Dialog createSelectedDialog(int layoutResId)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View screenView = inflater.inflate(R.layout.dialog_selected_scan, (ViewGroup) findViewById(R.id.dialogSelectedScanRoot));
        final Dialog dialog = new ScanEngine2.ResponseDialog(this, R.style.AStyleDialogAsActivity);
        dialog.setContentView(screenView);

        View pageTitleBackButton = dialog.findViewById(R.id.pageTitleBackID);
        if (pageTitleBackButton != null) {
            pageTitleBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.editScanDelete) {
                    showDialog(R.string.global_delete);
                    dialog.dismiss();
                }
                else if (v.getId() == R.id.editScanSave) {
                    startSave(dialog);
                }
                else if (v.getId() == R.id.editScanClose) {
                    dialog.dismiss();
                }
                else if (v.getId() == R.id.printButton) {
                    // Print builds its record from selectedScan, which onPrepareDialog points at
                    // the row this dialog shows, and passes it to the current service's
                    // printFormat.
                    JSONObject cloudRecord = CustomValidator.createScanRecord(selectedScan.id, selectedScan.status, selectedScan.name, null, null, currentService);
                    SearchActivity activity = SearchScansActivity.this;
                    activity.currentService.printFormat(activity, cloudRecord);
                }
            }
        };
        screenView.findViewById(R.id.editScanSave).setOnClickListener(cl);
        screenView.findViewById(R.id.editScanDelete).setOnClickListener(cl);
        screenView.findViewById(R.id.editScanClose).setOnClickListener(cl);
        screenView.findViewById(R.id.printButton).setOnClickListener(cl);

        return dialog;
    }

    @Override
    protected void bindItemClick(ListView list)
    {
        super.bindItemClick(list);
        list.setOnItemLongClickListener(this);
    }

    @Override
    boolean hasNewSearchTerm(Intent intent) {
        if (super.hasNewSearchTerm(intent)) {
            searchOnline = MainActivities.currentInstance.activeService.isOnlineScanning();
            intent.putExtra("SEARCH_ONLINE", searchOnline);
            if (shouldUseNativeSearch()) {
                searchOnline = false;
                intent.putExtra("SEARCH_ONLINE", searchOnline);
            }
            return true;
        }
        return false;
    }

    /**
     * Account changes and refreshes trigger nothing on this screen.
     */
    public void onAccountChanged(AppSettings settings){ }
    public void onAccountRefreshed(AppSettings settings){ }

    private boolean isOnlineEditable()
    {
        return (hasOnlineService() && currentService != null && currentService.editOnlineScan);
    }

    private boolean shouldUseNativeSearch() {
        // True when the active service has a directHistoryUrl and either the URL contains neither
        // of the two viewscans paths, or editOnlineScan is set and nativeCloudHistory is not 3,
        // since && binds tighter than ||. A URL containing the first path with editOnlineScan off
        // gives false; the same URL with editOnlineScan on and nativeCloudHistory 2 gives true. It
        // is false when there is no main instance, no service or no URL.
        MainActivities main = MainActivities.currentInstance;
        if (main != null && main.activeService != null) {
            AppSettings settings = main.activeService;
            if (settings.directHistoryUrl != null && (!settings.directHistoryUrl.contains(".scanhub.example/more/viewscans") && !settings.directHistoryUrl.contains(".scanhub-tls.example/more/viewscans") || (settings.editOnlineScan && settings.nativeCloudHistory != 3))) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (NfcHelper.hasTag(intent) || ScanActivity.isScanLinkIntent(intent))
            Toast.makeText(this, R.string.global_goto_scan_tab, Toast.LENGTH_SHORT).show();
        else super.onNewIntent(intent);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Without a current selectedRow, the dialog keeps the last selectedScan.
        selectedScan = (selectedRow == null) ? selectedScan : (SearchResultItem.DetailedSearchResult) selectedRow;
        // Aliasing editedScan to the displayed row makes save and delete from this dialog act on
        // the scan the user is looking at.
        editedScan = this.selectedScan;
        if (editedScan != null && id == R.layout.dialog_selected_barcode)
        {
            View dialogContent = dialog.findViewById(R.id.dialogSelectedScanRoot);
            // Returning here skips scheduleButtonUpdate, so the buttons keep whatever visibility
            // they had before.
            if (dialogContent == null) return;

            TextView scanValue = (TextView) dialogContent.findViewById(R.id.scanValue);
            ScanEngine2.setupLabel("value_label", dialogContent.findViewById(R.id.scanValueLayout), MainActivities.currentInstance.activeService);

            scanValue.setText(selectedScan.id);
            ScanEngine2.linkifyMarketLink(selectedScan.id, scanValue);

            CustomWebView scanResponse = (CustomWebView) dialogContent.findViewById(R.id.scanResponseCWV);
            ScanEngine2.setupLabel("response_label", dialogContent.findViewById(R.id.scanResponseLayout), MainActivities.currentInstance.activeService);
            scanResponse.loadServiceContent(ScanEngine2.transformResponse(selectedScan.name), MainActivities.currentInstance.activeService, selectedScan.id, selectedScan.status, null);

            final TextView scanTime = (TextView) dialogContent.findViewById(R.id.scan_time);
            scanTime.setVisibility(View.VISIBLE);
            scanTime.setText(hasOnlineService() ? selectedScan.subtitle : MainActivities.formatDisplayTime(selectedScan.subtitle));

            TextView scanUser = (TextView) dialogContent.findViewById(R.id.scan_user);
            scanUser.setVisibility(View.VISIBLE);
            scanUser.setText(selectedScan.title);

            final TextView title = (TextView) (dialogContent.findViewById(R.id.pageTitleTextID));
            // An icon id of 0 removes the end drawable when the service hides status icons.
            int icon = MainActivities.currentInstance.activeService.isStatusIconHidden() ? 0 : selectedScan.getStatusIcon();
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
            // "1" maps to 1 and "0" maps to 0; anything else, including null or "2", maps to -1,
            // which then chooses the title text and the background colour.
            int scanStatus = "1".equals(selectedScan.status)
                    ? 1
                    : (("0".equals(selectedScan.status))
                        ? 0
                        : -1);
            title.setText(MainActivities.currentInstance.activeService.statusTitle(scanStatus, SearchScansActivity.this));
            dialogContent.setBackgroundColor(MainActivities.currentInstance.activeService.statusColor(scanStatus, this));
            TorvoVia.tintPageTitle(dialog);

            View editQuestionView = dialog.findViewById(R.id.editQuestionView);
            boolean hasQuestions = false;
            if (currentService != null) {
                    // No form is built when the service defines no questions and either the screen
                    // is in device mode or the online scan has no stored answers.
                    if ((!hasOnlineService() || editedScan.url == null) && (currentService.questions == null || currentService.questions.size() <= 0))
                    {
                        hasQuestions = false;
                    } else {
                        LinkedHashMap<String, String> valueMap = null;
                        if (editedScan != null && editedScan.url != null) {
                            valueMap = QaFormBuilder.parseAnswers(editedScan.url);
                        }
                        String qna_mode;
                        // Answers are editable online when the service has editOnlineScan, and in
                        // device mode when it has canEdit; otherwise they are shown read-only. For
                        // example, device mode with canEdit false gives "show_asked_qna".
                        if (!hasOnlineService() || currentService == null || !currentService.editOnlineScan) {
                            if (!hasOnlineService() && currentService != null && currentService.canEdit) {
                                qna_mode = "edit_asked_qna";
                            } else {
                                qna_mode = "show_asked_qna";
                            }
                        } else {
                            qna_mode = "edit_asked_qna";
                        }

                        // An online scan with no parsed answers, on a service without online
                        // editing, has nothing to show or edit, so no form is built.
                        if (hasOnlineService() && !StringUtils.isNonEmptyMap(valueMap) && (currentService == null || !currentService.editOnlineScan)) {
                            hasQuestions = false;
                        } else {
                            String customValidator = null;
                            // The online path passes a null question list, so the form comes from
                            // the stored answers alone; the device path passes the service's
                            // questions. Setting editQuestionView to null marks the form as built,
                            // so the hide step below leaves it visible.
                            if (hasOnlineService()) {
                                editQuestionView.setVisibility(View.VISIBLE);
                                String validator = currentService.id;
                                String scanId = selectedScan.id;
                                String status = selectedScan.status;
                                String scanCode = selectedScan.name;
                                answerHelper.buildQuestions(dialog, null, qna_mode, null, validator, valueMap, scanId, status, scanCode, this);
                                editQuestionView = null;
                                hasQuestions = true;
                            } else {
                                if (currentService != null && (StringUtils.isNonEmptyCollection(currentService.questions) || currentService.canEdit)) {
                                    editQuestionView.setVisibility(View.VISIBLE);
                                    LinkedList<Question> linkedList = currentService.questions;
                                    customValidator = currentService.id;
                                    String scanId = selectedScan.id;
                                    String status = selectedScan.status;
                                    String scanCode = selectedScan.name;
                                    answerHelper.buildQuestions(dialog, null, qna_mode, linkedList, customValidator, valueMap, scanId, status, scanCode, this);
                                    editQuestionView = null;
                                    hasQuestions = true;
                                } else {
                                    hasQuestions = false;
                                }
                            }
                        }

                        // The form's own submit and cancel buttons are hidden because saving goes
                        // through the dialog's editScanSave button and startSave.
                        View qnaButtons = dialog.findViewById(R.id.qNaSubmitCancelButtons);
                        if (qnaButtons != null) qnaButtons.setVisibility(View.GONE);
                    }
            }

            // Still non-null only when no form was built, so the empty question area is hidden.
            if (editQuestionView != null) {
                editQuestionView.setVisibility(View.GONE); //if question view has no questions
            }

            // Save needs a built form: in device mode it also needs canEdit, and online it also
            // needs isOnlineEditable.
            final boolean localEditable = currentService != null && currentService.canEdit && hasQuestions;
            final boolean onlineEditable = isOnlineEditable() && hasQuestions;
            scheduleButtonUpdate(dialog, onlineEditable, localEditable, scanUser);
        }
    }

    private void scheduleButtonUpdate(final Dialog dialog, final boolean onlineEditable, final boolean localEditable, View view)
    {
        // show or hide the action buttons after a short delay
        view.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                View closeButton = dialog.findViewById(R.id.editScanClose);
                View deleteButton = dialog.findViewById(R.id.editScanDelete);
                View saveButton = dialog.findViewById(R.id.editScanSave);
                View printButton = dialog.findViewById(R.id.printButton);

                printButton.setVisibility(currentService.hasMobiprintScript() ? View.VISIBLE : View.GONE);
                boolean hideDelete = hasOnlineService() || !currentService.canDelete;
                deleteButton.setVisibility(hideDelete ? View.GONE : View.VISIBLE);
                boolean hideSave = hasOnlineService() ? !onlineEditable : !localEditable;
                saveButton.setVisibility(hideSave ? View.GONE : View.VISIBLE);
                ScanEngine2.setupBackButton(dialog, true);

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) deleteButton.getLayoutParams();
                param.weight = hideSave ? 0.7f : 0.3f;
                dialog.findViewById(R.id.editScanButtons).requestLayout();
                closeButton.setVisibility((hideDelete && hideSave) ? View.VISIBLE : View.GONE);
                ScrollView contentPane = (ScrollView) dialog.findViewById(R.id.dialogSelectedScanScroll);
                if (contentPane != null) contentPane.scrollTo(0, 0);
            }
        }, 20);

        // This calls the superclass ensureScanner explicitly, because this class's own override
        // always returns false.
        if (super.ensureScanner()) {
            scanner.validationDialog = dialog;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MainActivities.currentInstance != null && MainActivities.currentInstance.isNavRestricted()) {
            clearSearch(null);
            MainActivities.currentInstance.setNavRestricted(false);
        }
    }

    private void startSave(final Dialog dialog)
    {
        final boolean online = isOnlineEditable();
        final boolean syncQ = currentService.hasCustomValidation();
        boolean useInternet = !online && answerHelper.noWebCollectViews() && !syncQ;
        Runnable action = new Runnable() {
            @Override
            public void run() {
                performSave(online, syncQ, dialog);
            }
        };
        if (useInternet) {
            action.run();
        }
        else {
            (new Thread(action)).start();
        }
    }

    private void performSave(final boolean online, final boolean syncQ, final Dialog dialog)
    {
        int errorResId = answerHelper.validateAnswers(online, this);
        LinkedHashMap<String, String> answers = answerHelper.collectAnswers();
        String errorMsg = (errorResId == -1) ? null : getString(errorResId);
        // The stored properties are kept unless the validator replaces them.
        String propertiesText = (editedScan != null) ? editedScan.date : null;

        if (errorMsg == null && editedScan != null && syncQ)
        {
            String answersText = QaFormBuilder.serializeAnswers(answers);
            JSONObject record = CustomValidator.createCloudScanRecord(editedScan.id, editedScan.status, editedScan.name, answersText, propertiesText, MainActivities.currentInstance.activeService, online);
            JSONObject resultObj = MainActivities.currentInstance.activeService.customValidate(record, CustomValidator.SubmitMode.UPDATE);
            if (resultObj != null) {
                errorMsg = CustomValidator.getErrorMessage(resultObj);
                if (errorMsg == null) {
                    String validatedAnswers = CustomValidator.resolveScanValue(answersText, record, resultObj, CustomValidator.SubmitMode.UPDATE);
                    // Answers are parsed again only when the validator returned a different
                    // string.
                    if (!answersText.equals(validatedAnswers)) { // validator modified the answers string
                        answers = QaFormBuilder.parseAnswersWithPrefix(validatedAnswers, false);
                    }
                    // Merged properties are written back into editedScan.date, so a later save of
                    // the same row starts from the validator's properties.
                    JSONObject properties = CustomValidator.mergeProperties(record, resultObj);
                    if (properties != null) {
                        propertiesText = (properties != null) ? CustomValidator.encodePairs(properties, false) : null;
                        editedScan.date = propertiesText;
                    }
                }
            }
        }

        // A null error means success; online saves go to the server, all others update the local
        // row.
        if (errorMsg == null) {
            String error = (online) ? saveAnswersToServer(answers, propertiesText) : saveAnswersLocally(answers, propertiesText);
            errorMsg = error;
        }

        final String errorMessage = errorMsg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSaveResult(errorMessage, online, dialog);
            }
        });
    }

    private void onSaveResult(String error, final boolean online, final Dialog dialog)
    {
        if (error != null) {
            new android.app.AlertDialog.Builder(this)
                    .setNegativeButton(R.string.global_ok,null)
                    .setMessage(error)
                    .setTitle(R.string.global_alert)
                    .create()
                    .show();
        }
        else {
            if (online) startOnlineSearch(query);
            else loadPage(query, false);
            Toast.makeText(this, R.string.scan_edits_saved, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    private String saveAnswersToServer(LinkedHashMap<String, String> answers, String propertyText)
    {
        try {
            if (editedScan != null) {
                LinkedHashMap<String, String> properties = QaFormBuilder.parseProperties(propertyText);
                String result = ScanEngine2.submitAnswers(this, answerHelper, currentService, editedScan.identifier, editedScan.id, properties, answers);
                return result;
            }
            return getString(R.string.scan_response_save_failed) + " [4]";
        }
        catch (Exception ex) {
            Log.e("readr", "Save question answers to server failed", ex);
            return getString(R.string.scan_response_save_failed) + " [5]";
        }
    }

    private String saveAnswersLocally(LinkedHashMap<String, String> answers, String propertyText)
    {
        try {
            SQLiteDatabase db = getDatabase();
            if (editedScan == null || db == null) {
                return getString(R.string.scan_response_save_failed) + " [2]";
            }

            String answersText = QaFormBuilder.serializeAnswers(answers);
            boolean editFailed = true;
            ContentValues values = new ContentValues();

            values.put("answers", answersText);
            values.put("properties", propertyText);
            int count = db.update("scanData", values, "tid=? AND timestamp=?",
                    new String[]{ editedScan.id, editedScan.subtitle });
            // A count of 0 means no row had this tid and timestamp, so the caller gets the
            // try-again message.
            editFailed = count < 1;

            if (!editFailed) return null;
            return getString(R.string.scan_response_record_fail_try_again);
        }
        catch (Exception ex) {
            Log.e("readr", "Save question answers on-device failed", ex);
        }
        return getString(R.string.scan_response_save_failed) + " [3]";
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        Object l = adapterView.getAdapter().getItem(position);
        if (MainActivities.shouldAutoSync()) {
            Toast.makeText(this, R.string.crsync_turnoff_sync_error, Toast.LENGTH_SHORT).show();
        }
        else {
            if (l != null) {
                editedScan = (l instanceof Cursor) ? (SearchResultItem.DetailedSearchResult) readRow((Cursor) l) : (SearchResultItem.DetailedSearchResult) l;
                selectedRow = editedScan;
                if (!hasOnlineService() && currentService.canDelete)
                {
                    showDialog(R.string.global_delete);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the rows matching the edited scan's tid and timestamp. On success it decrements the
     * id's scan count when duplicates are disabled, reloads the page, and plays the trash sound
     * when sound is on, creating the player on first use. If nothing was deleted, a failure toast
     * is shown. Nothing happens without a database or a scan.
     */
    public void deleteSelectedScan(){
        SQLiteDatabase db = getDatabase();
        if (db != null && editedScan != null)
        {
            int count = db.delete("scanData",
                                    "tid=? AND timestamp=?",
                                    new String[]{ editedScan.id, editedScan.subtitle });
            if (count > 0) {
                if (MainActivities.currentInstance.activeService.isDuplicatesDisabled()) {
                    ScanEngine2.decrementScanCount(editedScan.id);
                }
                loadPage(query, true);
                Toast.makeText(this, "Scans Deleted", Toast.LENGTH_SHORT).show();
                if (MainActivities.currentInstance != null && MainActivities.currentInstance.soundEnabled) {
                    if (trashSound == null) {
                        trashSound = new FeedbackPlayer(this, R.raw.trash);
                    }
                    trashSound.play();
                }
            }
            else {
                Toast.makeText(this, R.string.scan_failed_to_delete_scan, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        if (id == R.string.global_delete)
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            if (selectedScan != null) deleteSelectedScan();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            return builder.setMessage(R.string.search_scans_delete_note)
                    .setPositiveButton(R.string.global_delete, dialogClickListener)
                    .setNegativeButton(R.string.global_cancel, null)
                    .setTitle(R.string.search_scans_delete_title)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    public void uploadScans(final View view)
    {
        MainActivities activities = (MainActivities) getParent();
        activities.checkUploadNeeded(R.string.global_sync_db_sub_title, null, new Runnable() {
            @Override
            public void run() {
                SearchScansActivity.this.handleIntent(SearchScansActivity.this.getIntent());
            }
        }, false);
    }

    @Override
    protected View findClearButton() {
        return (clearButton == null) ? findViewById(R.id.searchQueryText) : clearButton;
    }

    @Override
    public SQLiteDatabase getDatabase() { return MainActivities.currentInstance.scansDatabase; }
}
