/*
 * Hosts the scan tab: it builds a ScanEngine2 scanner, routes taps, double taps and long presses
 * on the trigger area to camera, NFC-status or simulated-sync actions, and keeps a bottom bar of
 * action labels (pending scans, emergency uploads, GPS, shared answers, kiosk counter) in step
 * with the active service held by MainActivities.currentInstance. Scans reach the rest of the app
 * as broadcasts from several paths: view intents through handleScanLinkIntent and broadcastScan,
 * and keyboard-wedge keystrokes buffered in wedgeInput that are submitted on Enter or after a
 * quiet timeout. onCreate creates the scanner and views; onResume attaches or removes the optional
 * camera decode overlay, resumes the scanner, registers sync listeners that onPause removes, and
 * refreshes the labels. The static sharedScanner holds the most recently created scanner and is
 * cleared in onDestroy only while it still refers to this activity's scanner.
 */
package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecodeComponent;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Implements several listener interfaces so that sync progress, location changes and click,
 * long-click and double-click events all call back into the same instance; most state lives in
 * view fields set by setupViews and in the static MainActivities.currentInstance.
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, LocationTracker.LocationUpdateListener, SyncStatus.SyncListener, DatabaseChecker.SyncListener, DoubleClickListener.ClickListener
{
	/**
	 * Created in onCreate, or again in performTap if it is still null; it stays null when the
	 * ScanEngine2 constructor throws, which is why most callers check it.
	 */
	ScanEngine2 scanner;
	View bottomBar;
	Button searchButton, manualButton;
	TextView serviceLabel;
	//shows the keyboard wedge input collected so far
	View keyboardDisplay;
	TextView keyboardDisplayText;
	//buttons along the bottom of the scan view
	View geoLabel, scanCountLabel, emergencyCountLabel, sharedQaLabel, kioskCountLabel;
	//only set while boost camera scan is enabled and legacy mode is off
	private SEDecodeComponent decodeComponent;

	/**
	 * Simulation task started and stopped by toggleSyncTask; it is separate from MainActivities'
	 * own syncTask, which supplies the pause state and the listener registration.
	 */
	private DbSyncTask syncTask = null;
	ScanHistory scanHistory = null;
	/**
	 * Characters typed by a keyboard wedge since the last submit; null means nothing is buffered,
	 * and handleWedgeKey sets it back to null after Enter or when the last character is deleted.
	 */
	String wedgeInput = null;
	/**
	 * Time of the latest buffered character, read by keyWedgeTimeoutTask to tell whether typing
	 * has gone quiet.
	 */
	long lastKeyTimeMillis = 0l;
	private static int keyWedgeTimeoutMillis = 3000;
	/**
	 * Runs on a new background thread after each buffered character: it sleeps the full timeout,
	 * then submits the buffer as if Enter were pressed, but only if no key arrived during the last
	 * third of that time. Example with 3000 ms: a key at t=0 starts a thread that wakes at 3000;
	 * if another key came at 2500, delta is 500, not over 1000, so that thread does nothing and
	 * the later thread decides.
	 */
	Runnable keyWedgeTimeoutTask = new Runnable(){
		public void run(){
			try {
				Thread.sleep(keyWedgeTimeoutMillis);
			} catch (InterruptedException e) {}//ignore

			if(wedgeInput != null){
				long delta = System.currentTimeMillis() - lastKeyTimeMillis;
				if(delta > keyWedgeTimeoutMillis / 3){
					// The null check is repeated on the UI thread because an Enter key or another
					// timeout thread may have submitted and cleared the buffer between the
					// background check and this posted run.
					runOnUiThread(() -> { if(wedgeInput != null) handleWedgeKey(KeyEvent.KEYCODE_ENTER, null); });
				}
			}
		}
	};
	/**
	 * Shows the wedge buffer only when it holds non-blank text; it touches views, so background
	 * paths post it with runOnUiThread.
	 */
	Runnable updateKeyboardDisplayTask = new Runnable(){
		public void run(){
			if(wedgeInput == null || wedgeInput.trim().equals("")){
				keyboardDisplay.setVisibility(View.GONE);
			} else {
				keyboardDisplay.setVisibility(View.VISIBLE);
				keyboardDisplayText.setText(wedgeInput);
			}
		}
	};

	/**
	 * Static handle on the most recently created scanner, set in createScanner and cleared in
	 * onDestroy; onResume uses it in legacy mode to reapply settings.
	 */
	static ScanEngine2 sharedScanner;
	
	public static final String[] SCAN_KEYWORDS = {
		"scan",
		"cr",
		"torvovia"
	};
    
    /**
     * Picks the string resource describing which sync directions are paused, or -1 when neither
     * is. The paused flags are read from the settings first and then replaced by the unified sync
     * task's flags when that task exists. Example: scan paused and database running gives -1 from
     * the combined check, then crsync_notif_sync_scan_off; both paused keeps
     * crsync_notif_sync_off, because the later steps only fill in a -1.
     */
    private int getSyncOffMessage(AppSettings settings)
    {
    	boolean scanOff = SyncStatus.isSyncPaused(settings, false);
    	boolean dbOff = DatabaseChecker.readPausedState(settings, false);
    	
    	//show a generic label if the user paused sync for both methods separately
    	if(MainActivities.currentInstance != null && MainActivities.currentInstance.syncTask != null){
    		//check for new unified sync
    		scanOff = MainActivities.currentInstance.syncTask.isScanSyncPaused();
    		dbOff = MainActivities.currentInstance.syncTask.isDbSyncPaused();
    	}
    	
    	int message = (scanOff && dbOff) ? R.string.crsync_notif_sync_off : -1;
    	message = (scanOff && message == -1) ? R.string.crsync_notif_sync_scan_off : message;
    	message = (dbOff && message == -1) ? R.string.crsync_notif_sync_db_off : message;
    	return message;
    }
    
    /**
     * Moves focus back to the clickable scan area unless it already has it, so hardware key events
     * from a wedge scanner keep reaching this activity.
     */
    private void focusScanArea()
    {
    	View view = getCurrentFocus();
    	if(view == null || view.getId() != R.id.scanClickableArea){
    		findViewById(R.id.scanClickableArea).requestFocus();
    	}
    }
    
    /**
     * True only for ACTION_VIEW intents whose data is a hierarchical URI with the scan prefix; a
     * null intent or missing data yields false.
     */
    static public boolean isScanLinkIntent(Intent intent)
    {
    	boolean isScanLinkIntent = false;
    	if(intent != null){
    		String action = intent.getAction();
    		Uri uri = intent.getData();
    		isScanLinkIntent = Intent.ACTION_VIEW.equals(action) && uri != null && uri.isHierarchical() && isScanUri(uri.toString());
    	}
    	return isScanLinkIntent;
    }
    
    static public boolean isScanUri(String uri)
    {
    	if(uri == null){
    		return false;
    	}
    	
    	// Lowercased with a fixed locale so the prefix test ignores case and does not depend on
    	// the device language, such as Turkish dotted and dotless i.
    	uri = uri.toLowerCase(Locale.US);
    	return uri.startsWith("torvovia://scan/");
    }
	
	/**
	 * Requires MainActivities.currentInstance and its active service to be non-null.
	 */
	private boolean isSearchEnabled()
	{
		return MainActivities.currentInstance.activeService.allowsDbSearch();
	}
	
	/**
	 * Scan-count taps run a normal sync, while the emergency-count tap below runs the emergency
	 * upload check.
	 */
	private void onScanCountClick(View v)
	{
		startDbSync(false);
	}
	
	private void onEmergencyCountClick(View v)
	{
		startDbSync(true);
	}
	
	/**
	 * Refreshes the GPS label from the current tracker before showing its dialog; does nothing
	 * when no tracker exists yet, and resumeScanning creates one only for GPS-enabled services.
	 */
	private void onGeoClick(View v)
	{
		LocationTracker tracker = MainActivities.locationService;
		if(tracker != null){
			onLocationUpdated(tracker);
			MainActivities.locationService.showDialog();
		}
	}
	
	private void onSharedQaClick(View v)
	{
		if(scanner != null){
			scanner.reopenSharedAnswers();
		}
	}
	
	/**
	 * Uses the session's brand image when a session has one, else the default scanner drawable;
	 * setupViews calls this through a delayed post, and it ends by refocusing the scan area.
	 */
	private void updateTriggerImage()
	{
		//attempt to load the custom scanner-image if it exists
		ImageView iv = (ImageView)findViewById(R.id.scanTriggerImg);
		UserSession session = TorvoVia.session.currentSession;
		if(session != null && session.brandImage != null){
			iv.setImageDrawable(session.brandImage);
		} else {
			iv.setImageResource(R.drawable.scanner);
		}
		
		focusScanArea();
	}
	
	/**
	 * Returns whether the intent is a scan link, not whether it was acted on: a valid link on the
	 * wrong tab, or for a service that blocks link scans, still returns true but only shows a
	 * centered toast. When the activity is an ActivityGroup, its current child activity decides
	 * which tab counts. An allowed link is rebroadcast as a SCAN_LINK scan.
	 */
	static public boolean handleScanLinkIntent(Activity activity, Intent intent)
	{
		//handles the intent if possible
		//returns true if this app is able to consume the intent or not
		boolean validIntent = false;
		boolean allowIntent = true;
		int blockedResId = R.string.global_goto_scan_tab;
				
		if(activity != null && MainActivities.currentInstance != null && isScanLinkIntent(intent)){
			validIntent = true;
			if(activity instanceof ActivityGroup){
				activity = ((ActivityGroup)activity).getLocalActivityManager().getCurrentActivity();
			}

			//only handle these intents on the scan or search tab
			boolean onScanOrSearch = activity instanceof ScanActivity
					|| (activity instanceof SearchActivity && !(activity instanceof SearchScansActivity));
			allowIntent = onScanOrSearch;

			//see if scan should be blocked
			AppSettings settings = MainActivities.currentInstance.activeService;
			if(settings != null && settings.blockLinkScan){
				allowIntent = false;
				blockedResId = R.string.scan_links_blocked;
			}
			
			//gather details about the scan link intent
			if(allowIntent){
				Uri uri = intent.getData();
				String uriString = uri.toString();
				LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
				properties.put("scan_link_uri", uriString);
				// Example: a link ending in ?id=ABC broadcasts ABC; one with no id broadcasts the
				// full URI string, which is kept in the scan_link_uri property either way.
				String code = uri.getQueryParameter("id");
				code = code != null ? code : uriString;
				broadcastScan(activity, code, ScanEngine2.ScanSource.SCAN_LINK, properties);
			}
		}
		
		// allowIntent starts true and is only cleared inside the valid-link branch, so an intent
		// that is not a scan link never shows the toast; the message asks for the scan tab unless
		// the service blocks link scans.
		if(!allowIntent){
			Toast toast = Toast.makeText(activity, blockedResId, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
		return validIntent;
	}
	
    /**
     * Starts a fresh simulation DbSyncTask when none is running, otherwise stops the running one,
     * so each tap flips simulation on or off; a finished task is replaced by a new one, never
     * restarted.
     */
    private void toggleSyncTask(AppSettings service)
    {
    	if(syncTask == null || !syncTask.isRunning()){
    		syncTask = new DbSyncTask(this, scanner, service.id);
    		syncTask.start();
    	} else {
    		if(syncTask != null && syncTask.isRunning()){
    			syncTask.stopSimulation();
    		}
    	}
    }
    
	/**
	 * Explicitly called sync (from user touch event)
	 */
	private void startDbSync(boolean emergencyMode)
	{
		AppSettings service = null;
		
		if(MainActivities.currentInstance == null){
			return;
		}
		service = MainActivities.currentInstance.activeService;
		
		// Normal taps use the service's own sync path: auto-sync services launch CRSync with the
		// configured scans-bar action, and on-device databases start or prompt for a sync.
		// Emergency mode, and services with neither, fall through to the upload check.
		if(!emergencyMode){
			if(service.hasAutoSync()){
				CRSync.launch(this, service.scansBarAction);
				return;
			} else if(service.isOnDeviceDatabase()){
				MainActivities.currentInstance.startSyncOrPrompt(emergencyMode);
				return;
			}
		}

		MainActivities.currentInstance.checkUploadNeeded(
			R.string.global_sync_db_sub_title, 
			null, 
			null, 
			emergencyMode
		);
	}
    
	/**
	 * Refreshes the scan note, GPS label, pending counts and shared-answers label from the active
	 * service; resumeScanning calls it after the location listener is set.
	 */
	private void refreshViews()
	{
		long start = System.currentTimeMillis();
		updateScanNote();
		updateGeoLabel();
		refreshScanState();
		updateSessionInfo();
	}
	
	/**
	 * A count of -1 means ask EmergencyMode for the number of saved emergency scans; the button
	 * shows only when that number is above zero. Nothing changes while the label or the active
	 * service is missing.
	 */
	private void updateUploadCount(int count)
	{
		//upload emergency scans button
		AppSettings service = null;

		if(MainActivities.currentInstance != null){
			service = MainActivities.currentInstance.activeService;
		}
		
		if(emergencyCountLabel != null && service != null){
			count = (count == -1) ? (int)EmergencyMode.countSavedScans() : count;
			if(count > 0){
				styleActionLabel(
					emergencyCountLabel,
					R.drawable.ic_file_upload_white_24dp,
					true,
					getString(R.string.emode_upload_scan_btn), 
					0,
					count + "",
					true
				);
			} else {
				emergencyCountLabel.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Hides the GPS label unless the active service enables GPS; when shown, the null texts keep
	 * the label's current location text, so the last status from onLocationUpdated survives.
	 */
	private void updateGeoLabel()
	{
		AppSettings settings = null;

		if(MainActivities.currentInstance != null){
			settings = MainActivities.currentInstance.activeService;
		}

		if(settings == null || !settings.hasGpsEnabled()){
			geoLabel.setVisibility(View.GONE);				
		} else {
			styleActionLabel(
				geoLabel, 
				R.drawable.ic_gps_white_24dp,
				true, 
				null, 
				0, 
				null, 
				true
			);
		}
	}
	
	/**
	 * Styles one bottom-bar label made of primaryText and secondaryText child views. Only a
	 * non-null primary text makes the label visible, so calls that pass null depend on it already
	 * being visible. A non-zero bgColor sets the primary text background, and zero keeps the
	 * previous color.
	 */
	private void styleActionLabel(
		final View view, 
		int imageResId, 
		final boolean actionable,
		String primaryText,
		int bgColor,
		String secondaryText,
		boolean showSecondaryText
	){
		//null texts keep the label's current value
		
		//set optional image and text
		TextView primaryLabel = (TextView)view.findViewById(R.id.primaryText);
		if(primaryLabel != null){
			if(primaryText != null){
				primaryLabel.setText(primaryText);
				view.setVisibility(View.VISIBLE);
			}

			if(bgColor != 0){
				primaryLabel.setBackgroundColor(bgColor);
			}

			int padding = getResources().getDimensionPixelSize(R.dimen.contentSpacer);
			primaryLabel.setCompoundDrawablePadding(padding);
			if(imageResId != 0){
				int imageWidth = getResources().getDimensionPixelSize(R.dimen.actionLabelImageSize);
				Drawable image = getResources().getDrawable(imageResId);
				// Scales the icon to a fixed width while keeping its aspect ratio. Example: a
				// 48x24 drawable with a 24 px target width gets bounds of 24x12.
				image.setBounds(0, 0, imageWidth, (int)((float)imageWidth / image.getIntrinsicWidth() * image.getIntrinsicHeight()));
				primaryLabel.setCompoundDrawables(image, null, null, null);
			} else {
				// With imageResId 0 this removes any earlier left icon.
				primaryLabel.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
			}
		}

		TextView secondaryLabel = (TextView)view.findViewById(R.id.secondaryText);
		if(secondaryLabel != null){
			secondaryLabel.setVisibility(showSecondaryText ? View.VISIBLE : View.GONE);
			if(secondaryText != null){
				secondaryLabel.setText(secondaryText);
			}			
		}
		
		//view may override OnClick later...
		view.setClickable(actionable);
	}
	
	/**
	 * Drives both the kiosk counter and the main scan-count label from one pending-scan count,
	 * where -1 means query MainActivities.countSavedScans. The kiosk counter shows only while
	 * kiosk mode is active and the count is positive.
	 */
	private void updateScanCount(long count)
	{
		AppSettings settings = null;

		if(MainActivities.currentInstance != null){
			settings = MainActivities.currentInstance.activeService;
		}

		if(scanCountLabel != null && settings != null){
			//query the count when none was passed in
			count = (count == -1) ? MainActivities.countSavedScans() : count;

			//kiosk counter
			if(scanHistory != null && scanHistory.isKioskActive() && count > 0){
				String label = scanHistory.getScansLabel();
				if(label == null){
					label = getString(R.string.search_scans);
				}

				styleActionLabel(
					kioskCountLabel,
					0,
					false,
					label,
					0, 
					count + "",
					true
				);
			} else {
				kioskCountLabel.setVisibility(View.GONE);
			}
			
			// With nothing pending, the label becomes a sync-now button. Auto-sync services show
			// the sync-off notice or the service's scans-bar label, and the label hides when both
			// are missing. On-device databases offer a database download, and any other service
			// hides the label.
			if(count <= 0){
				String primaryText;
				String secondaryText;
				int imageKey;
				
				if(settings.hasAutoSync()){
					int message = getSyncOffMessage(settings);
					String messageText = (message != -1) ? getString(message) : null;
					//a sync-off notice takes precedence over the service's sync label
					primaryText = settings.scansBarLabel;
					if(primaryText == null || message != -1){
						primaryText = messageText;
					}
					if(primaryText == null){
						scanCountLabel.setVisibility(View.GONE);
						return;
					}
					imageKey = R.drawable.ic_sync_white_24dp;
					secondaryText = "" + count;
				} else if(settings.isOnDeviceDatabase()){
					imageKey = R.drawable.ic_file_download_white_24dp;
					secondaryText = null;
					primaryText = "Sync Database";
				} else {
					scanCountLabel.setVisibility(View.GONE);
					return;
				}
				
				//style for sync-now
				styleActionLabel(
					scanCountLabel,
					imageKey,
					true,
					primaryText,
					0,
					secondaryText,
					false
				);
			} else {
				//style for pending scans
				String secondaryText = "" + count;
				// Pending scans show their count beside either the sync status (syncing, or which
				// direction is paused) for auto-sync services, or an upload prompt for the rest.
				int summaryKey = -1;
				int imageKey = -1;
				
				if(settings.hasAutoSync()){
					int message = getSyncOffMessage(settings);
					summaryKey = (message == -1) ? R.string.crsync_syncing_scans : message;
					imageKey = R.drawable.ic_sync_white_24dp;
				} else {
					summaryKey = R.string.crsync_upload_scan_btn;
					imageKey = R.drawable.ic_file_upload_white_24dp;
				}

				styleActionLabel(
					scanCountLabel,
					imageKey,
					true,
					getString(summaryKey),
					0,
					secondaryText, 
					true
				);
			}
		}
	}
	
	/**
	 * Writes the service description into serviceLabel, or a no-engine warning when the scanner is
	 * not ready; needs a non-null scanner, and an active service when the engine is ready.
	 */
	private void updateScanNote()
	{
		TextView label = (TextView)findViewById(R.id.scanTriggerNote);
		
		//show warning about missing scan engine if needed
		if(!scanner.isEngineReady()){
			serviceLabel.setText(R.string.scan_dialog_no_scan_engine);
			// Clears the note's icons while the engine is missing.
			label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			serviceLabel.setText(MainActivities.currentInstance.activeService.getRenderedDescription());
		}
	}
	
	/**
	 * Shows the shared-answers button only for services with shared submit, titled from the
	 * service status and with its icon tinted white; otherwise it is hidden.
	 */
	private void updateSessionInfo()
	{
		boolean showQaButton = false;
		MainActivities activity = MainActivities.currentInstance;

		if(activity != null){
			AppSettings settings = activity.activeService;
			if(settings != null && settings.hasSharedSubmit){
				String label = settings.statusTitle(R.string.settings_session_info_title, this);
				styleActionLabel(
					sharedQaLabel,
					R.drawable.ic_doc_text_info, 
					true, 
					label,
					0, 
					null, 
					false
				);
				
				TextView tv = (TextView)sharedQaLabel.findViewById(R.id.primaryText);
				OptionsActivity.tintCompoundDrawables(tv, android.R.color.white);
				showQaButton = true;
			}
		}
		
		if(!showQaButton){
			sharedQaLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every scan source goes out under this one action, carrying the scanned value, the ScanSource
	 * and the ordered property map as extras.
	 */
	public static void broadcastScan(Context context, String code, ScanEngine2.ScanSource scanSource, LinkedHashMap<String, String> properties)
	{
		Intent intent = new Intent("com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION");
		intent.putExtra("EXTRA_SCAN_VALUE", code);
		intent.putExtra("EXTRA_SCAN_TYPE", scanSource);
		intent.putExtra("EXTRA_SCAN_PROPERTIES", properties);
		context.sendBroadcast(intent);
	}

	/**
	 * Chooses the scanner's host activity: the current MainActivities instance, else this
	 * activity's parent when that is a MainActivities (which then becomes the current instance),
	 * else this activity itself. A failure is logged and shown as a toast, and scanner stays null.
	 */
	private void createScanner(){
		try {
			Activity parent = MainActivities.currentInstance;
			if(parent == null){
				parent = getParent();
				if(parent == null || !(parent instanceof MainActivities)){
					parent = this;
				} else {
					MainActivities.currentInstance = (MainActivities)parent;
				}
			}

			sharedScanner = scanner = new ScanEngine2(parent, true);
		} catch(Exception e){
			Log.e("readr", "Failed to create a Scanner for ScanActivity.", e);
			Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Called from both onCreate and resumeScanning; each call looks the views up again and
	 * replaces their listeners. delay is the number of milliseconds before the trigger image is
	 * refreshed.
	 */
	public void setupViews(int delay)
	{
		RelativeLayout launcherView = (RelativeLayout)findViewById(R.id.launchScanner);
		
		//set listener for launching scanner or simulation (if enabled)
		launcherView.requestLayout();
		launcherView.setLongClickable(true);
		launcherView.setOnLongClickListener(this);
		
		View.OnClickListener tapListener;
		// Taps on the launcher, service label and note go through DoubleClickListener, which calls
		// back onSingleClick or onDoubleClick; both of those end in performTap.
		tapListener = new DoubleClickListener(ScanActivity.this);
		launcherView.setOnClickListener(tapListener);
		
		//label with the active service's description
		serviceLabel = (TextView)findViewById(R.id.scanServiceLabel);
		serviceLabel.setOnClickListener(new DoubleClickListener(ScanActivity.this));

		serviceLabel.setLongClickable(true);
		serviceLabel.setOnLongClickListener(this);

		//tap-to-scan note
		View noteText = findViewById(R.id.scanTriggerNote);
		noteText.setLongClickable(true);
		noteText.setOnLongClickListener(this);
		noteText.setOnClickListener(new DoubleClickListener(ScanActivity.this));
		
		//bottom bar buttons
		final ScanActivity activity = this;
		
		scanCountLabel = findViewById(R.id.scanCountLabel);
		scanCountLabel.setOnClickListener(
			(View v) -> activity.onScanCountClick(v)
		);
		
		emergencyCountLabel = findViewById(R.id.emergencyScanCountLabel);
		emergencyCountLabel.setOnClickListener(
			(View v) -> activity.onEmergencyCountClick(v)
		);

		kioskCountLabel = findViewById(R.id.kioskScanCountLabel);

		geoLabel = findViewById(R.id.scanGeoLabel);
		geoLabel.setOnClickListener(
			(View v) -> activity.onGeoClick(v)
 		);
		
		sharedQaLabel = findViewById(R.id.sharedQALabel);
		sharedQaLabel.setOnClickListener(
			(View v) -> activity.onSharedQaClick(v)
		);
		
		bottomBar = findViewById(R.id.scanViewBottomBar);
		searchButton = (Button)bottomBar.findViewById(R.id.scanSearch);
		manualButton = (Button)bottomBar.findViewById(R.id.scanManual);

		//wedge display
		keyboardDisplay = findViewById(R.id.keyboardDisplay);
		keyboardDisplayText = (TextView)findViewById(R.id.keyboardDisplayText);
			
		//set the custom scanner button image
		launcherView.postDelayed(
			() -> activity.updateTriggerImage(), 
			delay
		);
	}

	/**
	 * Returns true when it closed a visible camera overlay or when kiosk mode is active; closing
	 * the overlay happens as a side effect of the check.
	 */
	boolean isReadyToScan()
	{
		if(dismissOverlayIfShown() || (scanHistory != null && scanHistory.isKioskActive())){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds keyboard-wedge input key by key. Enter submits the buffer as a keyboard-wedge scan,
	 * or shows a toast when manual scans are blocked, then clears it and returns true. Delete
	 * drops the last character, and any other key appends its characters and starts a timeout
	 * check. Keys other than Enter return false, so they are not reported as consumed.
	 */
	boolean handleWedgeKey(int keyCode, KeyEvent event)
	{
		//keep the focus on the scan area so key events keep arriving
		focusScanArea();

		//push updated wedge-scan state via broadcast
		if(keyCode == KeyEvent.KEYCODE_ENTER) {
			AppSettings settings = MainActivities.currentInstance.activeService;
			
			if(settings != null && !settings.blockManualScan){
				BluetoothActivity.broadcastScan(this, wedgeInput, ScanEngine2.ScanSource.KEYBOARD_WEDGE);
			} else {
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(
							ScanActivity.this, 
							R.string.scan_keyboad_scan_not_allowed, 
							Toast.LENGTH_SHORT
						).show();
					}
				});
			}
			
			// Cleared in both cases, so a blocked scan is dropped rather than kept for the next
			// Enter.
			wedgeInput = null;

			runOnUiThread(updateKeyboardDisplayTask);
			return true;
		}
		
		if(keyCode == KeyEvent.KEYCODE_DEL && wedgeInput != null){
			// Example: "AB" becomes "A", and "A" becomes null rather than an empty string, keeping
			// the rule that null means an empty buffer.
			if(wedgeInput.length() > 1){
				wedgeInput = wedgeInput.substring(0, wedgeInput.length() - 1);
			} else {
				wedgeInput = null;
			}
		} else {
		    //try multiple methods to get the character value
		    String chars = event.getCharacters();
		    if(chars == null){
		    	int charCode = event.getUnicodeChar();
		    	if(charCode != 0){
		    		chars = "" + (char)charCode;
		    	}
		    }
		    
		    if(chars != null){
				if(wedgeInput != null){
					chars = wedgeInput + chars;					
				}
	
				wedgeInput = chars;
				//submit on its own if no more keys arrive
				lastKeyTimeMillis = System.currentTimeMillis();
				// Each buffered character starts its own timeout thread; only a thread that wakes
				// to find typing quiet submits.
				new Thread(keyWedgeTimeoutTask).start();
			}
		}
		//update the keyboard display
		runOnUiThread(updateKeyboardDisplayTask);
		return false;
	}
	
	/**
	 * Keeps the in-view camera decode component in step with the settings. A component is created
	 * and added, hidden, to the root frame only when none exists, the scanner reports
	 * usesSwiftEngine, no scanner dialog is showing, boost is on, legacy mode is off and camera
	 * permission is granted. It is disposed and removed when boost is off or legacy mode is on.
	 * The scanner is then attached with the current component, which may be null.
	 */
	void updateDecodeComponent()
	{
		if (scanner != null) {
			boolean isBoostEnabled = OptionsActivity.getBooleanPref("boostcamerascan", false);
			boolean isLegacyLibrary = OptionsActivity.isLegacyMode();

			boolean showBoost = (decodeComponent == null && scanner.usesSwiftEngine() && !scanner.isDialogShowing() && isBoostEnabled && !isLegacyLibrary);
			if (showBoost){
				//ensure permission is in place
				if(TorvoViaApp.requestPermission(Manifest.permission.CAMERA, this, true)){
					decodeComponent = new SEDecodeComponent(this);
					decodeComponent.setVisibility(View.GONE);
					decodeComponent.setFocusable(true);
					decodeComponent.setClickable(true);
					FrameLayout layout = (FrameLayout)findViewById(R.id.scanViewRoot);
					layout.addView(decodeComponent, 
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				}					
			} else if (decodeComponent != null && (!isBoostEnabled || isLegacyLibrary)) {
				//remove this decode component so a new one can take its place
				decodeComponent.enableScanning(false);
				decodeComponent.dispose();
				//clean up
				FrameLayout layout = (FrameLayout)findViewById(R.id.scanViewRoot);
				layout.removeView(decodeComponent);
				decodeComponent = null;
			}
			scanner.attach(this, decodeComponent);
		}
	}
	
	protected void refreshScanState(){
		//query the count of scans waiting to be uploaded
		updateScanCount(-1);
		//the emergency upload count is only refreshed while the emergency engine is inactive
		if(!EmergencyMode.isEngineActive()){
			updateUploadCount(-1);
		}
	}
	
	/**
	 * Rewires the views and reapplies the active service. Without a service it asks MainActivities
	 * to ensure an offline database. Otherwise it consumes the serviceChanged flag, copies the
	 * online flag, hides the bottom bar and its buttons, resets camera focus when none is saved,
	 * starts location tracking for GPS services, refreshes the labels and starts certificate setup
	 * when needed.
	 */
	public void resumeScanning()
	{
		//reset the scanner if we just switched to this view
		long start = System.currentTimeMillis();
		setupViews(50);
		
		//no active service yet
		if(MainActivities.currentInstance.activeService == null){
			MainActivities.currentInstance.ensureOfflineDb(this);
		} else {
			//start fresh with current flags and values setup from app's home Activity
			boolean handleChanges = MainActivities.currentInstance.serviceChanged;
			// The flag is read and then cleared, so the auto-start below runs once per service
			// change.
			if(handleChanges){
				MainActivities.currentInstance.serviceChanged = false;
			}

			MainActivities.currentInstance.online = MainActivities.currentInstance.activeService.isOnlineScanning();
			bottomBar.setVisibility(View.GONE);
			manualButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);

			// Focus mode is reset only when no value has been saved; a failure there is logged, so
			// the rest of the resume still runs.
			if(OptionsActivity.getStringPref("camerafocusmode", null, false) == null && scanner != null){
				try{
					//reset the focus mode if none has been saved
					CameraFocus.resetFocusMode(this);
				} catch(Exception e){
					Log.e("readr", "Trouble resetting focus mode", e);
				}
			}

			//start listening for location updates
			if(MainActivities.currentInstance.activeService.hasGpsEnabled()){
				// The tracker lives in a static field and is created once; each resume points its
				// listener at this activity.
				if(MainActivities.locationService == null){
					MainActivities.locationService = new LocationTracker(MainActivities.currentInstance);
				}
				MainActivities.locationService.setListener(this);
			}

			refreshViews();

			if(MainActivities.currentInstance.activeService.needsCertSetup()){
				ScanSessionHelper.startKeyChainSetup(MainActivities.currentInstance, MainActivities.currentInstance.activeService);
			}

			//auto-start scanning after a service change
			if(
				handleChanges
				&& (scanner == null || !scanner.isDialogShowing())
				&& scanHistory.isKioskActive()
				&& !scanHistory.isAutoNextStopped()
				&& !MainActivities.currentInstance.activeService.autoStartDisabled
			){
				// Clicks the launcher 100 ms later, which goes through its DoubleClickListener
				// like a user tap; reached only while kiosk mode is active, auto-next is not
				// stopped and no scanner dialog is showing, and it needs scanHistory to be set.
				final View scanView = findViewById(R.id.launchScanner);
				if(scanView != null){
					scanView.postDelayed(
						() -> scanView.performClick(),
						100
					);
				}
			}
		}
	}
	
	/**
	 * Both onError overloads re-query the counts, which restyles the scan-count label and replaces
	 * any download progress shown there.
	 */
	@Override
	public void onError(Exception exception) {
		refreshScanState();
	}

	@Override
	public void onSynced(SyncStatus.ScanRecord scan, long pendingScans) {
		//update the number of pending scans to sync-up
		updateScanCount(pendingScans);
	}
	
	/**
	 * Takes a View, the signature used for click handlers; it runs the display task directly, so
	 * it must be called on the UI thread.
	 */
	public void clearKeyboardWedge(View v){
		wedgeInput = null;
		updateKeyboardDisplayTask.run();
	}
	
	/**
	 * Restyles the GPS label with the tracker's color as the background and its status as the
	 * secondary text, only while the active service has GPS enabled and the label exists.
	 */
	@Override
	public void onLocationUpdated(LocationTracker locationService) {
		//update the GPS button on this activity if it's visible
		
		if(
			MainActivities.currentInstance != null 
			&& MainActivities.currentInstance.activeService != null
			&& MainActivities.currentInstance.activeService.hasGpsEnabled()
			&& geoLabel != null
		){
			if(locationService != null){
				int locationColor = locationService.getLocationColor();
				String locationStatus = locationService.getLocationStatus();
				styleActionLabel(
					geoLabel, 
					R.drawable.ic_gps_white_24dp, 
					true, 
					getString(R.string.scan_location_title), 
					locationColor,
					locationStatus, 
					true
				);
			}
		}
	}

	/**
	 * Turns download progress into a whole percentage for the scan-count label. Example: 250 of
	 * 1000 gives 0.25 * 100 = 25, shown as "25 %"; the cast truncates, so 999 of 1000 shows 99 %.
	 */
	@Override
	public void onProgressUpdate(long totalDownloaded, long totalCount) {
        final long total = totalCount;
        final long downloaded = totalDownloaded;

        String summary = (int)(downloaded / (float)total * 100) + " %";

        String title = getString(R.string.crsync_downloading_db);

        //update counter with percentage complete label
        styleActionLabel(
			scanCountLabel,
			R.drawable.ic_sync_white_24dp,
			true,
			title, 
			0, 
			summary,
			true
		);
	}

	@Override
	public void onError(String message) {
		refreshScanState();
	}

	/**
	 * Forwards results to the scanner, then pushes the kiosk state to it; an exception from either
	 * step is logged, not rethrown.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try {
			if(scanner != null){
				scanner.onActivityResult(requestCode, resultCode, data);
				// The kiosk state is pushed to the scanner after every result.
				scanner.setKioskActive(scanHistory.isKioskActive());
			}
		} catch(Exception e){
			Log.e("readr", "ScanActivity failed to handle result!", e);
		}
    }
			
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface format.
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	public void onBackPressed(){
		//let the parent activity handle back presses
		if(getParent() != null){
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Handles the bottom-bar manual and search buttons and treats any other view as a scan tap.
	 * Without an active service it sends the user to the services tab instead. It returns early
	 * when MainActivities reports that the app is restarting.
	 */
	@Override
	public void onClick(View view) {
		if(MainActivities.restartApp(false, "ScanActivity.onClick")){
			return;
		}

        if(MainActivities.currentInstance.activeService == null){
            MainActivities.currentInstance.switchTab("services");
        } else {
            if(view.getId() == R.id.scanManual){
            	//manual entry button
            	scanner.showManualEntry();
	        } else if(view.getId() == R.id.scanSearch){

                //show the lookup page if the service has one
                AppSettings settings = MainActivities.currentInstance.activeService;
                if(settings != null && settings.hasDirectLookup){
                    SearchActivity.openWebPage(this, settings.directLookupUrl, "Lookup");
                } else {
                    if(scanner != null){
                        scanner.receiverPaused = true;
                    }

                    //open the search screen with an empty query
                    Intent intent = new Intent();
                    intent.setClass(this, SearchActivity.class);
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, "");
                    startActivity(intent);
                }
            } else {
            	performTap(view);
            }
        }
    }

    /**
     * Order matters: the layout must be set before setupViews looks up views, and scanHistory must
     * exist before onResume reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_view);
        // Volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        scanHistory = new ScanHistory(this);
        
		createScanner();
		setupViews(50);    	
    }

    /**
     * Dialog creation and preparation are handed to the scanner, so both need it to be non-null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	return (scanner.onCreateDialog(id));
    }
    
    /**
     * Clears the static shared scanner only if it still points to this activity's scanner, leaving
     * a newer activity's scanner in place, then destroys the scanner.
     */
    @Override
    public void onDestroy()
    {
    	if(scanner != null){
        	if (scanner == sharedScanner) {
	    		ScanActivity.sharedScanner = null;
        	}

    		scanner.destroy();
    	}
    	super.onDestroy();
    }
	
    @Override
    public void onDoubleClick(View v) 
    {
        performTap(v);
    }
    	
    /**
     * Long presses on the three scan-trigger views show NFC status only when the service's NFC
     * trigger mode is LONG_PRESS. Returning false leaves the press unconsumed, so Android still
     * delivers the click when the finger lifts.
     */
    @Override
	public boolean onLongClick(View view) {
        if(view.getId() == R.id.launchScanner
                || view.getId() == R.id.scanTriggerNote
                || view.getId() == R.id.scanServiceLabel) {

            TagScanConfig config = MainActivities.currentInstance.activeService != null ? MainActivities.currentInstance.activeService.nfcConfig : null;
            if(config != null && config.getTriggerMode() == TagScanConfig.TriggerMode.LONG_PRESS) {
                NfcHelper.showNfcStatus(this);
            }
        }

        return false; // don't consume the long-press
	}
    
    /**
     * Pauses the scanner and removes both sync listeners added in onResume, so sync callbacks stop
     * reaching this paused activity.
     */
    @Override
	public void onPause()
	{
        if(scanner != null){
            scanner.pause();
        }

		if(MainActivities.currentInstance != null && MainActivities.currentInstance.syncTask != null){
            MainActivities.currentInstance.syncTask.removeScanSyncListener(this);
            MainActivities.currentInstance.syncTask.removeDbSyncListener(this);
        }

		super.onPause();
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        scanner.onPrepareDialog(id, dialog);
    }
    
    /**
     * Runs in order: the restart check, the decode component update so scanner.attach runs before
     * scanner.resume, listener registration, the trigger note text, the label refresh, the scan
     * history config, the header menu when switching tabs, and a settings reload in legacy mode.
     */
    @Override
    protected void onResume(){
		super.onResume();
        if(MainActivities.restartApp(true, "ScanActivity.onResume")){
            return;
        }

        if(scanner != null) {
            updateDecodeComponent();
            scanner.resume();
        }

		if(MainActivities.currentInstance != null && MainActivities.currentInstance.syncTask != null){
            MainActivities.currentInstance.syncTask.addScanSyncListener(this);
            MainActivities.currentInstance.syncTask.addDbSyncListener(this);
        }

		//reset the value if needed
		TextView noteText = (TextView)findViewById(R.id.scanTriggerNote);
		if(noteText != null){
			AppSettings settings = MainActivities.currentInstance.activeService;
			if(settings != null && settings.scanActionLabel != null){
			noteText.setText(settings.scanActionLabel);
			} else {
				noteText.setText(R.string.scan_tap_to_scan_title);
			}
		}
		
		//ensure the current service setup is reflected in the home screen immediately
		updateGeoLabel();
		refreshScanState();
		updateSessionInfo();

		scanHistory.onConfigChanged();

		// While the scan tab is not yet the current tab, the header menu is set up through a 10 ms
		// post on the UI thread.
		boolean tabChanging = !MainActivities.currentInstance.isCurrentTab("scan");
		if(tabChanging){
			keyboardDisplayText.postDelayed(
				new Runnable(){
					@Override
					public void run(){
						TorvoVia.setupHeaderMenu(MainActivities.currentInstance);
					}
				},
				10
			);
		}

		if(OptionsActivity.isLegacyMode()){
			if(sharedScanner != null) sharedScanner.updateSettings();
		}
    }
    
	/**
	 * Search opens only if the service allows database search; the && short-circuits, so
	 * MainActivities is not asked otherwise.
	 */
	@Override
	public boolean onSearchRequested() {
		boolean allowed = isSearchEnabled() && MainActivities.currentInstance.onSearchRequested();
		return allowed;
	}

	@Override
	public void onSingleClick(View view)
	{
		performTap(view);
	}
	
	/**
	 * Common tap action for single, double and programmatic clicks. It recreates the scanner if
	 * creation failed earlier. For the three scan-trigger views it takes one action: toggle
	 * simulation for simulated services, open shared answers when camera scans are allowed and the
	 * service has shared submit, show NFC status for tap or double-tap NFC modes, or else start a
	 * camera scan if the engine is ready and legacy mode is off. Other views do nothing here, and
	 * without an active service it switches to the services tab.
	 */
	public void performTap(View view)
	{
		if(MainActivities.restartApp(false, "ScanActivity.onClick")){
			return;
		}

        if(scanner == null){
            createScanner();
        }

        AppSettings settings = MainActivities.currentInstance.activeService;
        if(settings != null){
	        if(view.getId() == R.id.launchScanner
	        	|| view.getId() == R.id.scanTriggerNote
	        	|| view.getId() == R.id.scanServiceLabel
	        ){

                if(settings.scanSimulation) {
					toggleSyncTask(settings);
				} else {
					if(!settings.blockCameraScan && settings.hasSharedSubmit && scanner != null){
						scanner.openSharedAnswers(true);
						return;
					}

					TagScanConfig gestures = settings.nfcConfig;
					if(gestures != null && (gestures.getTriggerMode() == TagScanConfig.TriggerMode.TAP || settings.nfcConfig.getTriggerMode() == TagScanConfig.TriggerMode.DOUBLE_TAP)){
						NfcHelper.showNfcStatus(this);
					} else if(scanner != null){
						if(scanner != null && scanner.isEngineReady() && !OptionsActivity.isLegacyMode()){
							scanner.startCameraScan();
						}
					}
				}
	        }
	    } else {
	    	MainActivities.currentInstance.switchTab("services");
	    }
	}
	
    /**
     * Stops scanning when the decode overlay is on screen and reports whether it did, so callers
     * can count the event as handled.
     */
    boolean dismissOverlayIfShown()
    {
		if(scanner != null && decodeComponent != null && decodeComponent.isShown()){
			scanner.stopScanning();
			return true;
		}
		return false;
    }
}
