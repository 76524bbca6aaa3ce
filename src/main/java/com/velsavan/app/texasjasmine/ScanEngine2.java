package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.SingleLineTransformationMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecodeComponent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to initiate and process the results of a scan operation.
 */
class ScanEngine2
implements View.OnClickListener, com.torvovia.libs.scanengine.ScanEngine.ResultListener, com.torvovia.libs.scanengine.ScanEngine.ErrorListener {
	/**
	 * Set to the primary object by its constructor, or by configureEngine while it is still null,
	 * so static callers can reach the instance that owns the decoder.
	 */
	static ScanEngine2 instance = null;
	/** Default auto-next delay in milliseconds. */
	private static final int MIN_SCAN_DELAY = 500;
	/** Selection columns for service database lookups. */
	private static final String[] STAT_COLUMNS = {"message", "scancount", "validity"};
	/**
	 * One decoder engine shared by every instance. getScanEngine creates it lazily once camera
	 * permission is granted, and connectScanEngine and disconnectScanEngine manage its connection.
	 */
	private static com.torvovia.libs.scanengine.ScanEngine scanEngine = null;
	private static final Pattern MARKET_LINK_PATTERN = Pattern.compile("(?i)(market://details\\?id=[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])$");
	/**
	 * linkifyMarketLink reuses this matcher through reset(label) instead of building a new Matcher
	 * for each call.
	 */
	private static final Matcher MARKET_LINK_MATCHER = MARKET_LINK_PATTERN.matcher("");
	/** How the current scan was initiated. */
	private ScanSource scanSource = null;
	/** App info (version and OS). */
	private String appInfo;
	/** Engine which physically made the current scan. */
	private ScanEngineType decoderType = null;
	/**
	 * Reused for every insert into scanData by saveScan; each insert puts the same keys again
	 * before writing.
	 */
	private final ContentValues scanValues = new ContentValues();
	/**
	 * Cleared and refilled when a scan mask adds a new row to serviceData in lookupServiceData.
	 */
	private final ContentValues serviceValues = new ContentValues();
	/**
	 * Holds the answers and properties that updateAnswers writes to an existing scanData row,
	 * matched by timestamp.
	 */
	private final ContentValues updateValues = new ContentValues();
	/**
	 * updateSettings may swap validPlayer and errorPlayer for the session's brand sounds.
	 * trashPlayer plays after a device scan is deleted.
	 */
	private FeedbackPlayer validPlayer, errorPlayer, trashPlayer;
	/**
	 * Only primary instances get a cancel listener. It is attached to each response dialog, so
	 * cancelling one calls onScanDialogClosed(false).
	 */
	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * Code currently being processed. It is set from the cleaned scan value, replaced by scan
	 * rules or by a cloud tid, and nulled when a decode yields nothing usable.
	 */
	String currentCode;
	Activity activity;
	/** True if created by the primary activity, so that only one scan engine exists. */
	boolean primary;
	/** Timestamp of the scan record saved on the device. */
	private String scanTimestamp = null;
	/** Scan id returned by the server. */
	private String scanId = null;
	/** Scan id of a scan only recorded to the device. */
	private String scanIdNew = null;
	/**
	 * Question answers for the current scan. collectAnswers merges them from the form, custom
	 * validation may replace them, and they start from savedAnswers when shared answers exist.
	 */
	private LinkedHashMap<String, String> answers = null;
	/** Answers before post validation changed them (used to undo). */
	private LinkedHashMap<String, String> previousAnswers = null;
	/**
	 * Extra scan properties gathered by putProperty and serialized by buildProperties. The map is
	 * created lazily and cleared, not discarded, by resetScanState.
	 */
	private LinkedHashMap<String, String> properties = null;
	/**
	 * Properties passed with a remote scan. submitScan copies them into properties once and then
	 * sets this field to null.
	 */
	private LinkedHashMap<String, String> scanExtras = null;
	/** Shared answers used to bootstrap the next answering session. */
	private LinkedHashMap<String, String> savedAnswers = null;
	/** Properties before post validation changed them (used to undo). */
	private LinkedHashMap<String, String> previousProperties = null;
	/** Used to ensure that the mask is looked up once per scan. */
	private boolean maskLookupDone;
	/**
	 * Mask rule matched for the current tid. It is looked up at most once per scan, guarded by
	 * maskLookupDone.
	 */
	private ScanMaskRule scanMask = null;
	/**
	 * resetScanState replaces this with a new QaFormBuilder at the start of each scan.
	 */
	private QaFormBuilder formBuilder;
	/**
	 * Questions seen during this scan, keyed by id. collectQuestions merges each new form's
	 * questions into it before a cloud upload.
	 */
	private LinkedHashMap<String, Question> questionMap;
	/**
	 * Cleared whenever scheduleAutoNext queues a next-scan message.
	 */
	private boolean autoNextPending;
	/**
	 * Set by pause and cleared by resume. While it is set, updateSettings leaves the engine alone
	 * and isActiveScanner reports false.
	 */
	boolean paused = false;
	/**
	 * True once the response dialog shows questions for an existing scan. Submitting then uses
	 * UPDATE mode and updateAnswers instead of a fresh save.
	 */
	private boolean editMode;
	/**
	 * Result of the last saveScan run by saveScanInBackground. Once it is true, shouldAutoSave
	 * refuses to save the same scan again.
	 */
	private boolean answerSaved;
	/**
	 * True when the shown result has status "-1", meaning the scan was stored without validation.
	 */
	private boolean recordedToDevice;
	/**
	 * Snapshot of recordedToDevice, taken when saveScan succeeds. setupResponseDialog uses it to
	 * decide whether questions stay editable.
	 */
	private boolean lastRecorded;
	/** The symbologies last applied to the scan engine (to see if they changed). */
	private String lastSymbologies = null;
	/**
	 * When true, the response dialog shows only the next-scan controls, for example after updated
	 * answers changed the server's result.
	 */
	private boolean continueScanning;
	/**
	 * Taken from the service's nfcUidWithContent. When it is set, an "nfc_tag_data" extra goes
	 * into nfcTagData and is appended to messages instead of becoming a property.
	 */
	private boolean nfcTagMode;
	private String nfcTagData;
	/**
	 * Error message from custom validation. showPendingAlert shows it once and clears it.
	 */
	private String pendingAlert = null;
	/** Scan value to process once shared answers have been saved. */
	private String pendingScan = null;
	/**
	 * Scan screen attached by attach. It is used to refresh its state, reach its scanHistory, and
	 * run refreshRunnable on its UI thread.
	 */
	private ScanActivity scanActivity;
	/**
	 * Last applied camera choice. updateSettings compares fresh preferences with frontCamera and
	 * flashOn to decide whether the engine must restart.
	 */
	private boolean frontCamera = false;
	private boolean flashOn = false;
	private boolean vibrateOn = true;
	private boolean gpsOn = false;
	private boolean contiFocus = false;
	private boolean invertScan = false;
	/**
	 * Form dialog kept open while a CREATE submit runs on ScanThread; it is dismissed when message
	 * 2 finishes without an alert.
	 */
	private Dialog savingDialog;
	/**
	 * Set by setKioskActive. onCreateDialog uses it to pick the fullscreen dialog style.
	 */
	private boolean fullscreenDialogs = false;
	/**
	 * Set when the user cancels the progress spinner. postScan checks it before and after the
	 * blocking request and drops the result if it is set.
	 */
	private boolean progressCancelled = false;
	/**
	 * While true, handleScanIntent ignores incoming scan broadcasts. resume clears it.
	 */
	boolean receiverPaused = false;
	/**
	 * Response dialog of the current scan, set when it is created or prepared. Many checks use its
	 * visibility to tell whether a result is on screen.
	 */
	Dialog validationDialog = null;
	/**
	 * responseDialog holds the questions or shared-answers dialog, progressDialog the spinner from
	 * showProgress, and questionsDialog the online/offline mode dialog.
	 */
	private Dialog responseDialog = null, progressDialog = null, questionsDialog = null;
	private EditText manualInputField;
	private TextView valueLabel, valueView;
	private CheckBox onlineToggle;
	private CustomWebView responseWebView;
	private View scanResponseRoot;
	private View.OnClickListener questionClickListener;
	/**
	 * Created in the constructor. After a save or delete it runs on scanActivity's UI thread so
	 * the screen's state refreshes.
	 */
	private Runnable refreshRunnable = null;
	/**
	 * Symbology of the last camera decode, stored as the barcode_format property for camera scans.
	 */
	private String barcodeFormat;
	/**
	 * Instance copy of the shared static engine, assigned by startEngine. Null means this object
	 * has not started one yet, which lets startEngineRunnable start it.
	 */
	com.torvovia.libs.scanengine.ScanEngine engine = null;
	SEDecodeComponent decodeComponent = null;
	private ScanThread scanThread;
	/**
	 * Created only for primary instances, and only where FamocoHandler.isFamocoDevice is true.
	 * startCameraScan then hands camera scans to it.
	 */
	FamocoHandler famocoHandler = null;
	/**
	 * Runs on a worker thread started by updateSettings or startCameraScan. The engine is prepared
	 * there, and the startEngine call is posted back to the UI thread only while the engine field
	 * is still null.
	 */
	private Runnable startEngineRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isEngineReady()) {
				CRDecoderActivity.prepareEngine(activity, MainActivities.currentInstance.activeService, true);
			}
			if (engine == null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startEngine();
					}
				});
			}
		}
	};
	private DataWedgeReceiver dataWedgeHandler = null;
	/** Receiver for external scan events and local answering events. */
	private BroadcastReceiver scanReceiver = null;

	/**
	 * @param ownerActivityParam The owning activity
	 * @param isPrimary if the owning activity is the primary activity, so that only one scan engine exists.
	 */
	public ScanEngine2(Activity ownerActivityParam, boolean isPrimary) {
		// Every instance plays sounds, runs its own ScanThread and listens for scan broadcasts.
		// Only the primary one becomes the static instance, gets a cancel listener and may use a
		// FamocoHandler.
		this.activity = ownerActivityParam;
		this.primary = isPrimary;
		if (isPrimary) {
			ScanEngine2.instance = this;
			cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onScanDialogClosed(false);
				}
			};
			famocoHandler = FamocoHandler.isFamocoDevice() ? new FamocoHandler(activity) : null;
		}
		// When no scan dialog is left showing and the sync task's next scan index is above 0, the
		// index is reset to 0. processScanValue moves it from 0 to 1 when a scan starts.
		dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (MainActivities.currentInstance != null && MainActivities.currentInstance.syncTask != null && MainActivities.currentInstance.syncTask.getNextScanIndex() > 0 && !isDialogShowing()) {
					MainActivities.currentInstance.syncTask.setNextScanIndex(0);
				}
			}
		};
		validPlayer = new FeedbackPlayer(ownerActivityParam, R.raw.valid);
		errorPlayer = new FeedbackPlayer(ownerActivityParam, R.raw.error);
		trashPlayer = new FeedbackPlayer(ownerActivityParam, R.raw.trash);
		// Starts from the scan value MainActivities already holds, or an empty string when there
		// is no main instance.
		loadCurrentCode();
		// The thread prepares its own Looper in run, so its handler stays null until the thread
		// has started executing.
		scanThread = new ScanThread();
		scanThread.start();
		refreshRunnable = new Runnable(){
			@Override
			public void run() {
				scanActivity.refreshScanState();
			}
		};
		// A scan broadcast received after this point goes through showProgress, which needs
		// scanThread, so registration comes after the thread is started.
		registerScanReceiver();
		dataWedgeHandler = DataWedgeReceiver.isAvailable() ? new DataWedgeReceiver(activity) : null;
	}

	/**
	 * For a tab host (ActivityGroup) this returns the child activity in front; otherwise it
	 * returns the owner itself. isActiveScanner checks the type of the result.
	 */
	private Activity resolveActivity() {
	    return activity instanceof ActivityGroup ? ((ActivityGroup)activity)
	      .getLocalActivityManager().getCurrentActivity() : activity;
	}

	/**
	 * Validates the form, then optionally sends the answers through the service's custom
	 * validation before running the action. A validation message comes from validateAnswers or
	 * from the validator's error, and when present an alert replaces the action. A successful
	 * CREATE may rename the code to the cloud tid. Changed answers or properties replace the
	 * current ones after the old values are kept in previousAnswers and previousProperties for
	 * restorePreviousState. With runOnUiThread false the action is posted to submitView, so a
	 * caller on a worker thread still finishes on the UI thread.
	 */
	private void submitAndRun(
			boolean online,
			View submitView,
			boolean hasCloudUpload,
			CustomValidator.SubmitMode uploadMode,
			String scanTid,
			String scanStatus,
			String scanMessage,
			Runnable action,
			boolean runOnUiThread // 'true' runs the action now; 'false' posts it to the view
			) {
		// validateAnswers returns the string resource of the first problem, or -1 when the form is
		// acceptable. Answers are collected only in the second case.
		int requiredAnswers = formBuilder.validateAnswers(online, submitView.getContext());
		String validationMessage = requiredAnswers == -1 ? null :
			submitView.getContext().getString(requiredAnswers);
		if (null == validationMessage) {
			collectAnswers();
			if (hasCloudUpload) {
				String json = QaFormBuilder.serializeAnswers(answers);
				// Timing and app details are written again on each submit, so the validator sees
				// when and from which app version the answers were sent.
				putProperty("scanned_at_utc", MainActivities.formatUtcTimestamp(System.currentTimeMillis()));
				putProperty("time_zone", getTimeZone());
				putProperty("app_used", getAppInfo());
				// Pass-through properties are added only for CREATE, each value with scan
				// variables substituted for this tid. A JSON failure is logged and the rest of the
				// submit continues.
				if (CustomValidator.SubmitMode.CREATE == uploadMode
						&& MainActivities.currentInstance != null
						&& MainActivities.currentInstance.activeService != null
						&& MainActivities.currentInstance.activeService.passthruScanProperties != null)
				{
					try {
						Iterator<String> keys = MainActivities.currentInstance.activeService.passthruScanProperties.keys();
						while (keys != null && keys.hasNext()) {
							String key = keys.next();
							String value = MainActivities.currentInstance.activeService.passthruScanProperties.getString(key);
							putProperty(key, CustomWebView.substituteScanVars(
									MainActivities.currentInstance.activeService, scanTid, null, null, value));
						}
					} catch (Exception x) {
						Log.e("readr", "Failed to record passthruScanProperties", x);
					}
				}
				String props = buildProperties(false);
				// manualMode is true for every online submit except saving shared answers.
				boolean manualMode = online && uploadMode != CustomValidator.SubmitMode.SESSION;
				JSONObject request =
					CustomValidator.buildScanRecordFor(scanTid, scanStatus, scanMessage, json, props,
							MainActivities.currentInstance.activeService, manualMode, collectQuestions());
				JSONObject response = MainActivities.currentInstance.activeService.customValidate(request, uploadMode);
				// A null response leaves validationMessage null, so the action runs with no
				// changes from the validator.
				if (response != null) {
					validationMessage = CustomValidator.getErrorMessage(response);
					if (validationMessage == null) {
						if (uploadMode == CustomValidator.SubmitMode.CREATE) {
							String cloudId = CustomValidator.getTid(response, null);
							// The cloud id becomes both currentCode and MainActivities.scanValue
							// through setCurrentCode.
							if (cloudId != null) {
								setCurrentCode(cloudId);
							}
						}
						String json2 = CustomValidator.resolveScanValue(json, request, response, uploadMode);
						// Answers are replaced only when the validator's resolved JSON differs
						// from what was sent; the old map is kept for undo.
						if (!json.equals(json2)) {
							previousAnswers = answers;
							answers = QaFormBuilder.parseAnswersWithPrefix(json2, false);
						}
						JSONObject
							jsonProps = CustomValidator.mergeProperties(request, response);
						if (null != jsonProps) {
							// The current properties are copied into previousProperties before the
							// merged set replaces them wholesale. A JSON conversion failure leaves
							// properties empty.
							if (previousProperties == null) {
								previousProperties = new LinkedHashMap<>();
							}
							previousProperties.clear();
							previousProperties.putAll(properties);
							properties.clear();
							try { properties.putAll(StringUtils.toMap(jsonProps)); }
							catch (JSONException ignored) {}
						}
					}
				}
			}
		}
		// Captured in a final local so the lambda can read it.
		final String alert = validationMessage;
		Runnable actionRunner = () -> runOrAlert(alert, action);
		// True only when submitForm chose to block on the caller's thread, so the action runs
		// there directly instead of being posted.
		if (runOnUiThread) {
			actionRunner.run();
		} else {
			submitView.post(actionRunner);
		}
	}

	/**
	 * Finishes a scan that was decided locally. It applies a scan mask if lookupServiceData has
	 * not already done so, turns repeat scans into an invalid duplicate message, saves the record
	 * with saveScan, and on success shows the result. When saving fails, the answers and
	 * properties changed by validation are put back. autoIncrement raises the service row's
	 * scancount after a successful save.
	 */
	private void recordResult(
			String scanTid, String validity, String message,
			LinkedHashMap<String, String> localAnswers,
			boolean autoIncrement, boolean wasDuplicate) {
		if (!maskLookupDone) {
			scanMask = MainActivities.currentInstance.activeService.findScanMask(scanTid);
			if (null != scanMask) {
				putProperty("mask_matched", scanMask.maskText);
				if (scanMask.addValue) {
					putProperty("mask_inserted", "1");
				}
				validity = scanMask.validity;
				message = scanMask.message;
			}
		}
		// The duplicate check runs for scans that are not already invalid, and for invalid ones
		// only when they were flagged as duplicates, so an unknown code keeps its no-match
		// message.
		if (!"0".equals(validity) || wasDuplicate) {
			// A high-priority mask suppresses the on-device duplicate message.
			if (scanMask == null || !scanMask.highPriority) {
				String duplicateReply = findDuplicateMessage(scanTid);
				if (null != duplicateReply) {
					if (message == null) {
						message = "";
					} else {
						message = message.trim();
					}
					// Example: wasDuplicate with message "Invalid Duplicate: Gate A" trims to
					// "Gate A". The result is the device duplicate text, a blank line and "Gate
					// A", with validity "0".
					if (wasDuplicate && message.startsWith("Invalid Duplicate:")) {
						message = message.substring("Invalid Duplicate:".length()).trim();
					}
					String clientMessage = duplicateReply + (message.length() > 0 ?
							"\n\n" + message : "");
					message = clientMessage;
					validity = "0";
				}
			}
		}
		// saveScan reads and may rewrite these four keys through custom validation, so status,
		// text and tid are read back from the map after it returns.
		LinkedHashMap<String, String> scanResult = new LinkedHashMap<>();
		scanResult.put("answers", QaFormBuilder.serializeAnswers(localAnswers));
		scanResult.put("tid", scanTid);
		scanResult.put("ScanStatus", validity);
		scanResult.put("ResultText", appendNfcData(message));
		boolean recorded = saveScan(scanResult);
		if (recorded) {
			validity = scanResult.get("ScanStatus");
			message = scanResult.get("ResultText");
			scanTid = scanResult.get("tid");
			// Only lookupServiceData passes true, and only when duplicates are disabled and no
			// mask row was inserted. The first valid scan therefore raises scancount to 1, which
			// makes the next scan a duplicate.
			if (autoIncrement) {
				incrementScanCount(scanTid);
			}
			showScanResult(scanTid, validity, message, scanResult);
		} else {
			// A failed save has already shown an error dialog or alert inside saveScan; here only
			// the validator's changes are undone.
			restorePreviousState();
		}
	}

	/** @see #appInfo */
	private String getAppInfo() {
		// Built once per object and cached.
		if (appInfo != null) {
			return appInfo;
		}
		// Any exception, such as a missing session, falls back to refilling the request parameters
		// and composing "<version> for android-<release>" from the app version and OS release.
		try {
			appInfo = TorvoVia.session.requestParams.get("appversion") +
					" for " + TorvoVia.session.requestParams.get("os");
		} catch (Exception x) {
			TorvoVia.fillRequestParams(activity);
			appInfo = TorvoVia.getAppVersion(activity) + " for android-" + Build.VERSION.RELEASE;
		}
		return appInfo;
	}

	private void resumeScanning() {
		resumeScanning(true);
	}

	/**
	 * Maps scanSource to the capture_type property value. SIMULATION_SCAN has no case and reports
	 * unknown_capture_type, like a null source.
	 */
	private String getCaptureType() {
		String captureType;
		// A broadcast from another app carries no source.
		if (scanSource == null) {
			return "unknown_capture_type";
		}
		switch(scanSource) {
		case CAMERA_SCAN:
			captureType = "camera_scan";
			break;
		case BLUETOOTH_SCAN:
			captureType = "bluetooth_scan";
			break;
		case MANUAL_ENTRY:
			captureType = "manual_entry";
			break;
		case KEYBOARD_WEDGE:
			captureType = "keyboard_wedge";
			break;
		case SEARCH_SUBMIT:
			captureType = "search_submit";
			break;
		case SCAN_LINK:
			captureType = "scan_link";
			break;
		case NFC_READ:
			captureType = "nfc_read";
			break;
		case NFC_WRITE:
			captureType = "nfc_write";
			break;
		case NFC_READ_WRITE:
			captureType = "nfc_read_write";
			break;
		default:
			captureType = "unknown_capture_type";
		}
		return captureType;
	}

	/**
	 * Restarts capture for the current source after a result: camera scans start the camera,
	 * manual scans reopen entry, and NFC reads show NFC status when NFC is on. When the app must
	 * wait instead, the scan dialog is closed unless the kiosk is active. The response dialog is
	 * dismissed in every case.
	 */
	private void resumeScanning(boolean continueScan) {
		// With continueScan true, shouldWaitForScanner may ask scanHistory for configuration and
		// later call resumeAfterForm. That call re-enters here with false, so the configuration
		// request is not repeated.
		if (shouldWaitForScanner(continueScan)) {
			if (scanActivity != null && !scanActivity.scanHistory.isKioskActive()) {
				onScanDialogClosed(false);
			}
		} else if (isCameraScan()) {
			startCameraScan();
		} else if (isManualEntry()) {
			showManualEntry();
		} else if (isNfcRead() && NfcHelper.isNfcEnabled(activity)) {
			NfcHelper.showNfcStatus(activity);
		}
		if (validationDialog != null) {
			validationDialog.dismiss();
		}
	}

	/**
	 * Returns NOCASE unless the active service is case sensitive; with no service the comparison
	 * also ignores case.
	 */
	private static String getCollation() {
		AppSettings service = MainActivities.currentInstance.activeService;
		return service == null || !service.isCaseSensitive() ? " COLLATE NOCASE " : " COLLATE BINARY ";
	}

	/**
	 * Common request parameters. token is the string "null" when the session has no current
	 * session object, and all session keys are skipped when there are no request parameters.
	 */
	public static LinkedHashMap<String, String> buildRequestParams() {
		LinkedHashMap<String, String> scanParams = new LinkedHashMap<>();
		if (MainActivities.currentInstance != null && MainActivities.currentInstance.activeService != null) {
			scanParams.put("sid", MainActivities.currentInstance.activeService.id);
		}
		if (TorvoVia.session != null && TorvoVia.session.requestParams != null) {
			scanParams.put("token", TorvoVia.session.currentSession == null ? "null" : TorvoVia.session.currentSession.token);
			scanParams.put("udid", TorvoVia.session.requestParams.get("udid"));
			scanParams.put("userid", TorvoVia.session.requestParams.get("userid"));
			scanParams.put("deviceid", TorvoVia.session.requestParams.get("deviceid"));
			scanParams.put("appversion", TorvoVia.session.requestParams.get("appversion"));
			scanParams.put("make", TorvoVia.session.requestParams.get("make"));
		}
		return scanParams;
	}

	/** @return a message describing previous scans of the code saved on the device, or null. */
	private String findDuplicateMessage(String scanTid) {
		// Returns null unless the service enables device duplicate checks and the code was saved
		// before.
		String message = null;
		if (MainActivities.currentInstance.activeService.deviceDuplicateScans) {
			// An aggregate query without GROUP BY returns one row even when nothing matches, so a
			// count of 0 is the no-duplicate case.
			final String[] valueColumns = {"COUNT(tid)", "MIN(timestamp)", "MAX(TIMESTAMP)"};
			// Callers run this before the current scan is inserted, so the count covers only
			// earlier saves of the same tid.
			String whereClause = "tid=? " + getCollation() + ";";
			final String[] whereArgs = {scanTid};
			int previousMatches = 0;
			Cursor c = null;
			try {
				c = MainActivities.currentInstance.scansDatabase.query("scanData"
						, valueColumns
						, whereClause
						, whereArgs
						, null
						, null
						, null
						);
				if (c.getCount() > 0) {
					c.moveToFirst();
					try {
						// A parse failure leaves the count at 0, which is then treated as no
						// duplicate.
						previousMatches = Integer.parseInt(c.getString(0));
					} catch (Exception x) {
						Log.e("readr", "Failed to parse duplicate count.", x);
					}
					if (previousMatches > 0) {
						String now = MainActivities.formatDbTimestamp(System.currentTimeMillis());
						String firstTimestamp = c.getString(1);
						String lastTimestamp = c.getString(2);
						String
							firstScannedMsg = MainActivities.timeDifference(now, firstTimestamp),
							lastScannedMsg = MainActivities.timeDifference(now, lastTimestamp);

						// Example: three earlier saves give "Invalid duplicate.\nOn-device:
						// previously scanned X ago, first scanned Y ago, scanned 3 times.", where
						// X and Y come from timeDifference against the current time.
						if (previousMatches == 1) {
							message = String.format(Locale.ENGLISH, "Invalid duplicate.\nOn-device: previously scanned %s ago.",  lastScannedMsg);

						} else if (previousMatches > 1) {

							message = String.format(Locale.ENGLISH, "Invalid duplicate.\nOn-device: previously scanned %s ago, first scanned %s ago, scanned %d times.",
									lastScannedMsg, firstScannedMsg, previousMatches);
						}
					}
				}

			} catch (Exception x) {
				Log.e("readr", "Failed to check for saved duplicate!", x);
			}
			// The cursor is closed after the catch, so it is released whether or not the query or
			// parsing failed.
			if (c != null) {
				c.close();
			}
		}
		return message;
	}

	/** Restore opened DB state after exception. */
	private void reopenScansDatabase() {
		// Reopens the scans database at the service's path, passing the current handle, and stores
		// whatever handle comes back. Failures are only logged.
		try {
			MainActivities.currentInstance.scansDatabase = TorvoVia.openLoginDatabase(
					MainActivities.currentInstance,
					MainActivities.currentInstance.activeService.getScansDbPath(MainActivities.currentInstance),
					R.string.sql_scans_table,
					MainActivities.currentInstance.scansDatabase);
		} catch(Exception x) {
			Log.e("readr", "Failed to restore DB state!", x);
		}
	}

	/**
	 * Maps a parameter key such as "answers[q7]" to the externalId of question q7, compared
	 * case-insensitively. A match without an externalId keeps searching, and null means no rule
	 * key.
	 */
	private static String findRuleKey(QaFormBuilder formBuilder, String questKey) {
		String ruleKey = null;
		for(final Question q : formBuilder.getQuestions()) {
			if (("answers[" + q.id + "]").equalsIgnoreCase(questKey)) {
				ruleKey = q.externalId;
				if (null != ruleKey) {
					break;
				}
			}
		}
		return ruleKey;
	}

	private void unregisterScanReceiver() {
		StringUtils.unregisterSafely(activity, scanReceiver);
	}

	/** @return the id of the text input focused in a visible answer dialog, or 0. */
	private int getFocusedInputId() {
		// Looks inside the visible validation or response dialog, first in the answers area and
		// then in the edit area. A non-zero id tells handleScanIntent to route the scan into that
		// field.
		Dialog dialog = getVisibleDialog();
		if (dialog != null) {
			View focusView = dialog.findViewById(R.id.answerQuestionsView);
			if (focusView == null) {
				focusView = dialog.findViewById(R.id.editQuestionView);
			}
			if (focusView != null) {
				View currentFocus = focusView.findFocus();
				if (currentFocus != null && currentFocus instanceof TextView) {
					return currentFocus.getId();
				}
			}
		}
		return 0;
	}

	private void updateAnswers() {
		// A device record (scanTimestamp) is updated in place; otherwise a server scan (scanId) is
		// updated by POST. With neither there is nothing to update, and when both are set the
		// device row takes priority.
		if (scanTimestamp == null && scanId == null) {
			Toast.makeText(activity, R.string.global_no_scan_id, Toast.LENGTH_LONG).show();
		} else if (scanTimestamp != null) {
			String json = QaFormBuilder.serializeAnswers(answers);
			updateValues.put("answers", json);
			updateValues.put("properties", buildProperties(false));
			// update returns the number of rows changed; fewer than one means no row with this
			// timestamp exists any more.
			if (MainActivities.currentInstance.scansDatabase.update("scanData", updateValues,
					"timestamp=?", new String[] { scanTimestamp }) < 1) {
				MainActivities mainSvc = MainActivities.currentInstance;
				StringUtils.showDialog(mainSvc,
					mainSvc.getString(R.string.global_error),
					mainSvc.getString(R.string.scan_response_record_fail_try_again),
					mainSvc.getString(R.string.global_ok),
					null,
					true,
					null);
			} else {
				onAnswersSubmitted(formBuilder);
			}
		} else if (scanId != null) {
			// The POST resends tid, scanid and a scan_updated time together with answers and
			// properties, plus the duplicated rule-key parameters from addAnswerRuleParams.
			final HttpRequest request = HttpClientFactory.getInstance().newSession();
			final String tid = MainActivities.currentInstance.scanValue;
			request.setUrl(CustomWebView.buildUrl(MainActivities.currentInstance.activeService, tid,
					MainActivities.currentInstance.activeService.baseUrl));
			request.setMethod("POST");
			request.setCredentials(
					MainActivities.currentInstance.activeService.getAuthUser(),
					MainActivities.currentInstance.activeService.getAuthPassword());
			final LinkedHashMap<String, String> scanParams = buildRequestParams();
			scanParams.put("tid", tid);
			scanParams.put("scanid", scanId);
			scanParams.put("scan_updated", MainActivities.formatDbTimestamp(System.currentTimeMillis()));
			scanParams.putAll(answers);
			scanParams.putAll(properties);
			request.addParams(scanParams);
			addAnswerRuleParams(request, answers);
			Runnable task = new Runnable() {
				// Compares the session's status, text and display config with the response, each
				// case-insensitively, with two nulls counting as equal. Example: session status
				// "1" and response status "0" differ, so the changed result is shown again instead
				// of just closing the form.
				private boolean differsFromSession(ScanResultInfo response) {
				    final MainActivities ma = MainActivities.currentInstance;
					String sessionStatus = ma.scanStatus,
						sessionText = ma.resultText;
					final JSONObject sessionDisplayConfig = ma.activeService.scanPropertiesOverride;
					return ((sessionStatus != null || response.status != null) && (sessionStatus == null || !sessionStatus.equalsIgnoreCase(response.status)))
							||
							((sessionText != null || response.text != null) && (sessionText == null || !sessionText.equalsIgnoreCase(response.text)))
							||
							((sessionDisplayConfig != null || response.displayConfig != null) && !("" + sessionDisplayConfig).equalsIgnoreCase("" + response.displayConfig));
				}
				@Override
				public void run() {
					ScanResultInfo response;
					response = ResponseParser.parseScanResult(request.getResponse(),
							MainActivities.currentInstance.activeService.useRawResponseOnError);
					// Status "1" or "0" means the server accepted the update. Any other status
					// undoes the validator's changes and shows the response text as a toast.
					if ("1".equals(response.status) || "0".equals(response.status)) {
						boolean
							resultChanged = MainActivities.currentInstance.activeService.showScanResponseChanges && differsFromSession(response);
						MainActivities.currentInstance.activeService.setScanPropertiesOverride(response.displayConfig);
						formBuilder.setQuestions(response.hasQuestions() ? response.questions : null);
						// New questions from the server keep the exchange going: the new scanId is
						// stored and the result is shown again with the answers folded into the
						// request parameters.
						if (formBuilder.hasQuestions()) {
							scanId = response.scanId;
							LinkedHashMap<String, String> wrappedForm = ScanEngine2.buildRequestParams();
							wrappedForm.put("tid", tid);
							wrappedForm.put("answers", QaFormBuilder.serializeAnswersInto(answers, wrappedForm));
							showScanResult(tid, response.status, response.text, wrappedForm);
						} else if (resultChanged) {
							continueScanning = true;
							showScanResult(tid, response.status, response.text, null);
						} else {
							onAnswersSubmitted(formBuilder);
						}
					} else {
						restorePreviousState();
						Toast.makeText(activity, response.text, Toast.LENGTH_LONG).show();
					}
				}
			};
			request.execute(activity, task, R.string.global_please_wait);
		}
	}

	static String submitAnswers(Activity a, QaFormBuilder form, AppSettings svc, final String scanId, String tid, LinkedHashMap<String, String> scanParams, LinkedHashMap<String, String> answers) {
		// Static variant that posts answers for an existing scanid with this app's parameters and
		// blocks until the response is parsed. It returns null when the server answered with
		// status "1" or "0", and the error text otherwise; the parser's generic errorMessage is
		// replaced by the localized bad-response string.
		final HttpRequest request = HttpClientFactory.getInstance().newSession();
		TorvoVia.fillRequestParams(a);
		request.setUrl(CustomWebView.buildUrl(svc, tid, svc.baseUrl));
		request.setMethod("POST");
		request.setCredentials(svc.getAuthUser(), svc.getAuthPassword());
		TorvoVia.applyUdidParams(request, a);
		LinkedHashMap<String, String> params = ScanEngine2.buildRequestParams();
		params.put("tid", tid);
		params.put("scanid", scanId);
		params.put("scan_updated", MainActivities.formatDbTimestamp(System.currentTimeMillis()));
		// scanParams are added after the base parameters and answers after them, so a later map
		// overrides earlier keys with the same name.
		params.putAll(scanParams);
		params.putAll(answers);
		request.addParams(params);
		addAnswerRuleParams(form, request, scanParams);
		// Progress is shown and dismissed through runOnUiThread because this method itself blocks
		// on the request.
		a.runOnUiThread(() -> showRequestProgress(request, a));
		// perform the request synchronously
		ScanResultInfo response;
		request.execute();
		response = ResponseParser.parseScanResult(request.getResponse(),
				svc.useRawResponseOnError);
		a.runOnUiThread(() -> request.dismissProgress());
		String errMsg = null;
		if (!"1".equals(response.status) && !"0".equals(response.status)) {
			errMsg = response.text;
			if (ResponseParser.errorMessage.equalsIgnoreCase(response.text)) {
				errMsg = a.getString(R.string.scan_response_bad_response);
			}
		}
		return errMsg;
	}

	private LinkedList<Question> collectQuestions() {
		// A later form with an already known question id replaces that entry but keeps its first
		// position, since LinkedHashMap keeps insertion order on overwrite.
		for(final Question q : formBuilder.getQuestions()) {
			questionMap.put(q.id, q);
		}
		return new LinkedList<>(questionMap.values());
	}

	/**
	 * Wires the title back control. A non-cancelable ResponseDialog with submit allowed asks
	 * before discarding the answers; other dialogs are cancelled directly. Nothing happens for a
	 * null dialog or a layout without the control.
	 */
	static void setupBackButton(final Dialog dialog, final boolean allowSubmit) {
		if (dialog == null) {
			return;
		}
		View bezel = dialog.findViewById(R.id.pageTitleBackID);
		if (bezel != null) {
			bezel.setOnClickListener(new View.OnClickListener(){
				private void discard(Dialog dialog, DialogInterface c, int b) {
					dialog.cancel();
				}

				@Override
				public void onClick(View view) {
					if (dialog instanceof ResponseDialog && !((ResponseDialog)dialog).isCancelable() && allowSubmit) {
						DialogInterface.OnClickListener deleteListener = (c, b) -> discard(dialog, c, b);
						// prompt before throwing the answers away
						new AlertDialog.Builder(dialog.getContext()).setMessage(R.string.scan_response_really_discard)
						.setPositiveButton(R.string.scan_response_discard, deleteListener)
						.setNegativeButton(R.string.global_cancel, null)
						.create()
						.show();
					} else {
						dialog.cancel();
					}
				}
			});
		}
	}

	/**
	 * @param isListMode indicates if we should return a delimited list (or a parameter string).
	 * @return the {@link #properties} as a string, or null if there are none.
	 */
	private String buildProperties(boolean isListMode) {
		// In parameter mode each entry becomes key=^=value&^&, and the last three characters are
		// cut to drop the final separator. Example: {a=1, b=2} gives "a=^=1&^&b=^=2". With no
		// entries the result is null.
		String extrasCgi;
		if (StringUtils.isNonEmptyMap(properties)) {
			final StringBuilder extrasCgiBuf = new StringBuilder();
			for(Map.Entry<String, String> property : properties.entrySet()) {
				if (!isListMode) {
					extrasCgiBuf.append(property.getKey()).append("=^=")
					.append(property.getValue()).append("&^&");
				} else {
					extrasCgiBuf.append("[").append(property.getKey()).append("]=")
					.append(property.getValue()).append(",");
				}
			}
			extrasCgi = extrasCgiBuf.substring(0, extrasCgiBuf.length() - 3);
		} else {
			extrasCgi = null;
		}
		return extrasCgi;
	}

	/**
	 * Sets up the answer area and bottom buttons of a response dialog. allowEdit shows submit and
	 * cancel (relabelled Delete when the scan can be deleted) and slides the answers in. Otherwise
	 * Done appears for deletable scans and the answers are hidden, or slid out when they were
	 * being edited. With neither allowEdit nor continueScanning the dialog is dismissed; otherwise
	 * releaseFocus lets ScanThread schedule the next scan.
	 */
	private void showAnswerControls(final Dialog dialog, final boolean allowEdit, boolean releaseFocus) {
		setupBackButton(dialog, allowEdit);
		final View submitQaView = dialog.findViewById(R.id.answerQuestionsView);
		if (submitQaView != null) {
			Button cancelButton = (Button) dialog.findViewById(R.id.cancelQues);
			Button submitButton = (Button) dialog.findViewById(R.id.submitQues);
			dialog.findViewById(R.id.qNaSubmitCancelButtons).setVisibility(
				allowEdit ? View.VISIBLE : View.GONE
			);
			cancelButton.setVisibility(View.GONE);
			dialog.findViewById(R.id.doneScan).setVisibility(View.GONE);
			if (allowEdit) {
				if (null != submitButton) {
					submitButton.setText(R.string.global_submit);
				}
				if (canDeleteScan()) {
					cancelButton.setText(R.string.global_delete);
					cancelButton.setVisibility(View.VISIBLE);
				} else {
					cancelButton.setText(R.string.global_cancel);
				}
				// Posted to the view, so the slide-in runs in a later UI message after the
				// visibility changes above.
				submitQaView.post(() -> showAnswerView(submitQaView));
			} else {
				dialog.findViewById(R.id.doneScan).setVisibility(canDeleteScan() ? View.VISIBLE : View.GONE);
				// A form that was never edited, or a scan only recorded to the device, loses its
				// answer area at once; an edited one slides out.
				if (!editMode || recordedToDevice) {
					submitQaView.setVisibility(View.GONE);
				} else {
					submitQaView.post(new Runnable(){
						@Override
						public void run() {
							AnimationHelper.slideOut(submitQaView);
						}
					});
				}
			}
			// "input_method" is the value of Context.INPUT_METHOD_SERVICE. The soft keyboard is
			// hidden in both layouts.
			InputMethodManager imMngr = (InputMethodManager)dialog.getContext().getSystemService("input_method");
			imMngr.hideSoftInputFromWindow(submitQaView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		dialog.findViewById(R.id.scanSaveButtons).setVisibility(View.GONE);
		dialog.findViewById(R.id.scanNextButtons).setVisibility(allowEdit ? View.GONE : View.VISIBLE);
		if (allowEdit || continueScanning) {
			if (scanThread != null && releaseFocus) {
				scanThread.scheduleNextOnUi();
			}
		} else {
			dialog.dismiss();
		}
	}

	/** Appends captured NFC tag data to the message. */
	private String appendNfcData(String message) {
		// Example: message "Valid" with tag data "04A2" gives "Valid\n\n04A2", and a null message
		// becomes the tag data alone.
		if (nfcTagData != null) {
			if (message != null) {
				message += "\n\n" + nfcTagData;
			} else {
				message = nfcTagData;
			}
		}
		return message;
	}

	private void prepareQuestionsDialog(Dialog dialog, int titleStringId, int iconId) {
		// Title, icon and background colour come from the service for the given title string id.
		// The dialog becomes responseDialog and shares the sync-reset dismiss listener.
		dialog.setOwnerActivity(activity);
		setDialogTitle(dialog, MainActivities.currentInstance.activeService.statusTitle(titleStringId, activity), iconId);
		final int bgColor = MainActivities.currentInstance.activeService.statusColor(titleStringId, activity);
		dialog.findViewById(R.id.scanResponseRoot).setBackgroundColor(bgColor);
		TorvoVia.tintPageTitle(dialog);
		setupBackButton(dialog, true);
		responseDialog = dialog;
		dialog.setOnDismissListener(dismissListener);
	}

	/** Reload scan preferences and (re)start the scan engine if its settings changed. */
	void updateSettings() {
		// Stops early, changing nothing, when TorvoVia.SessionHolder.attachActivity or
		// MainActivities.restartApp returns true.
		if (TorvoVia.SessionHolder.attachActivity(activity)) {
			return;
		}
		if (MainActivities.restartApp(false, "updateSettings")) {
			return;
		}
		this.vibrateOn = OptionsActivity.getBooleanPref("vibrate", false);
		this.gpsOn = MainActivities.currentInstance.activeService != null ? MainActivities.currentInstance.activeService.gpsEnabled : false;
		// A brand sound from the session replaces the player only when it is a different object.
		// Otherwise a missing player is recreated from the bundled raw resource.
		if (TorvoVia.session.currentSession.brandValidSound != null && TorvoVia.session.currentSession.brandValidSound != validPlayer) {
			validPlayer = TorvoVia.session.currentSession.brandValidSound;
		} else {
			if (validPlayer == null) {
				validPlayer = new FeedbackPlayer(activity, R.raw.valid);
			}
		}
		if (TorvoVia.session.currentSession.brandInvalidSound != null && TorvoVia.session.currentSession.brandInvalidSound != errorPlayer) {
			errorPlayer = TorvoVia.session.currentSession.brandInvalidSound;
		} else {
			if (errorPlayer == null) {
				errorPlayer = new FeedbackPlayer(activity, R.raw.error);
			}
		}
		// only the primary instance drives the scan engine
		if (primary && !paused) {
			boolean deviceFrontCamera = OptionsActivity.getBooleanPref("frontcam", false);
			boolean deviceFlashlight = OptionsActivity.getBooleanPref("flashlight", false);
			String symbologies;
			// Service symbologies take priority, then the stored "syms" preference, and null when
			// neither is available.
			if (MainActivities.currentInstance.activeService != null && (symbologies = MainActivities.currentInstance.activeService.symbologies) != null) {
				// symbologies are fixed by the service configuration
			} else if (TorvoVia.session != null) {
				symbologies = OptionsActivity.getServiceString("syms");
			} else {
				symbologies = null;
			}
			// changedSymbologies ignores a null new value and equal strings. Example: "ean13"
			// after "ean13" is no change, while "ean13,qr" after "ean13" is. The engine restarts
			// when it is missing or when flash, front camera or symbologies changed.
			boolean
			changedSymbologies = symbologies != lastSymbologies && symbologies != null && !symbologies.equals(lastSymbologies),
			relaunchEngine =
					(engine == null)
					|| (deviceFlashlight != flashOn)
					|| (changedSymbologies)
					|| deviceFrontCamera != frontCamera;
			frontCamera = deviceFrontCamera;
			flashOn = deviceFlashlight;
			lastSymbologies = symbologies;
			// When the shared engine is in use it starts on a worker thread via
			// startEngineRunnable. Otherwise only the focus and inversion preferences are cached,
			// and any shared engine is disconnected.
			if (usesSwiftEngine()) {
				if (relaunchEngine) {
					new Thread(startEngineRunnable).start();
				}
			} else {
				contiFocus = OptionsActivity.getBooleanPref("contifocus", false);
				invertScan = OptionsActivity.getBooleanPref("invertscan", false) || MainActivities.currentInstance.activeService != null && MainActivities.currentInstance.activeService.invertedBarcode;
				if (scanEngine != null && !usesSwiftEngine()) {
					disconnectScanEngine();
					engine = null;
				}
			}
		}
	}

	private String getScanEngineName() {
		return BarcodeSymbologies.versionFor(decoderType);
	}

	private void submitForm(View submitView, Runnable action, CustomValidator.SubmitMode mode) {
		// Decides whether the submit is online and which upload mode applies, then runs
		// submitAndRun either on the calling thread or on a new thread.
		CustomValidator.SubmitMode uploadMode = mode;
		boolean onlineSubmit = !MainActivities.currentInstance.activeService.isOnDevice()
				&& MainActivities.currentInstance.online && !recordedToDevice;
		// Offline or device-recorded CREATE submits skip cloud upload entirely, because uploadMode
		// becomes null.
		if (!onlineSubmit && mode == CustomValidator.SubmitMode.CREATE) {
			uploadMode = null;
		}
		boolean hasCloudUpload = uploadMode != null && MainActivities.currentInstance.activeService.hasCustomValidation();
		// Only forms without web collect views and without cloud upload run inline. Everything
		// else moves to a worker thread, and submitAndRun then posts the action back to the view.
		boolean blockOnUi = formBuilder.noWebCollectViews() && !hasCloudUpload;
		// SESSION submits carry no tid, and only UPDATE sends the current status and text.
		String scanTId = mode == CustomValidator.SubmitMode.SESSION ?
				null : MainActivities.currentInstance.scanValue;
		String scanStatus = mode == CustomValidator.SubmitMode.UPDATE ?
				MainActivities.currentInstance.scanStatus : null;
		String scanMessage = mode == CustomValidator.SubmitMode.UPDATE ?
				MainActivities.currentInstance.resultText : null;
		final CustomValidator.SubmitMode submitMode = uploadMode;
		Runnable doWork = () -> submitAndRun(onlineSubmit, submitView,
				hasCloudUpload, submitMode, scanTId, scanStatus, scanMessage, action, blockOnUi);
		if (blockOnUi) {
			doWork.run();
		} else {
			new Thread(doWork).start();
		}
	}

	public static String getTimeZone() {
		// The "Z, z" format yields strings such as "-0800, PST". A colon is inserted after the
		// sign and hours, giving "GMT-08:00, PST".
		String timeZoneOffset = new SimpleDateFormat("Z, z", Locale.US)
				.format(new Date());
		if(timeZoneOffset.length() >= 3) {
			timeZoneOffset = timeZoneOffset.substring(0, 3) + ":" + timeZoneOffset.substring(3);
		}
		return "GMT" + timeZoneOffset;
	}

	private void vibrate(Context context) {
		// Vibrates for 100 ms when the vibrate preference is on. A missing context or vibrator
		// service is skipped silently.
		if (vibrateOn) {
			if (context != null) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(100L);
				}
			}
		}
	}

	private Dialog getVisibleDialog() {
		// The validation dialog takes priority when both dialogs are showing.
		Dialog dialog = null;
		if (null != validationDialog && validationDialog.isShowing()) {
			dialog = validationDialog;
		} else if (responseDialog != null && responseDialog.isShowing()) {
			dialog = responseDialog;
		}
		return dialog;
	}

	private boolean showPendingAlert() {
		// The alert is cleared before it is shown, so it appears once. The return value tells the
		// caller whether anything was shown.
		String alert = pendingAlert;
		pendingAlert = null;
		if (alert != null) {
			new AlertDialog.Builder(activity)
			.setNegativeButton(R.string.global_ok, null)
			.setMessage(alert)
			.setTitle(R.string.global_alert)
			.create()
			.show();
			return true;
		}
		return false;
	}

	private void onAnswerBroadcast(Context context, Intent intent) {
		// Acts only while a validation or response dialog is visible and the intent carries a
		// value.
		Dialog dialog = getVisibleDialog();
		String value;
		if (dialog != null && (value = intent.getStringExtra("ANSWER_EXTRA_VALUE")) != null) {
			value = stripNulls(value);
			int viewId = intent.getIntExtra("ANSWER_EXTRA_VIEW_ID", 0);
			View inputView = viewId == 0 ? null : dialog.findViewById(viewId);
			if (inputView != null && inputView instanceof TextView) {
				// Used for Bluetooth scans, as set in handleScanIntent: the value is appended,
				// then Enter key down and up events are dispatched to the view.
				if (intent.getBooleanExtra("ANSWER_EXTRA_APPEND_LINE", false)) {
					((TextView) inputView).append(value);
					int enterKey = KeyEvent.KEYCODE_ENTER;
					inputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, enterKey));
					inputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, enterKey));
				} else {
					TextView input = (TextView) inputView;
					// A multi-line field that already has text gets the value on a new line;
					// single-line or empty fields are replaced.
					if (isMultiLine(input) && input.getText().length() > 0) {
						input.append("\n" + value);
					} else {
						input.setText(value);
					}
				}
			} else if (inputView != null && inputView instanceof CRWebCollectView) {
				((CRWebCollectView)inputView).sendActionResult(value);
			}
		}
	}

	private void onScanDeleted(Dialog dialog) {
		showToast(R.string.search_scans_panel_scan_deleted, Toast.LENGTH_SHORT);
		resumeScanning();
	}

	/** Registers the receiver for remote scans and answer broadcasts. */
	private void registerScanReceiver() {
		// Registers only when an activity exists. destroy removes the receiver through
		// unregisterScanReceiver.
		if (activity != null) {
			scanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Both actions vibrate unless the intent sets ANSWER_EXTRA_VIEW_VIBRATE to
					// false.
					boolean shouldVibrate = intent.getBooleanExtra("ANSWER_EXTRA_VIEW_VIBRATE", true);
					if (shouldVibrate) {
						vibrate(context);
					}
					if ("com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION".equals(action)) {
						handleScanIntent(context, intent);
					} else if ("com.velsavan.app.texasjasmine.BROADCAST_ANSWER_ACTION".equals(action)) {
						onAnswerBroadcast(context, intent);
					}
				}
			};
			IntentFilter feedFilter = new IntentFilter("com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION");
			feedFilter.addAction("com.velsavan.app.texasjasmine.BROADCAST_ANSWER_ACTION");
			StringUtils.registerReceiverCompat(activity, scanReceiver, feedFilter);
		}
	}

	private static boolean updateScanCount(final String tid, boolean incrementScancount) {
		// Adds or subtracts one from scancount for tid using the current collation. Example
		// decrement: "UPDATE serviceData SET scancount=`scancount`-1 WHERE tid=? COLLATE NOCASE
		// AND scancount>0", so a row at 0 is not decremented. Returns true when the statement ran,
		// even if no row matched, and false without a database or on an SQL error.
		SQLiteDatabase serviceDatabase;
		if (MainActivities.currentInstance != null &&
				(serviceDatabase = MainActivities.currentInstance.serviceDatabase) != null)
		{
			try {
				serviceDatabase.execSQL(new StringBuilder().append("UPDATE serviceData SET scancount=`scancount`")
						.append(incrementScancount ? "+1" : "-1").append(" WHERE tid=? ").append(getCollation())
						.append(incrementScancount ? " " : "AND scancount>0 ").toString(), new String[]{tid});
				return true;
			} catch (Exception x) {
				Log.e("readr", "Increment/decrement scancount failed.", x);
				return false;
			}
		}
		return false;
	}

	private void onRemoteScan(String scanMessage, ScanSource scanSource, LinkedHashMap<String, String> scanParams) {
		if (scanMessage == null) {
			return;
		}
		// A primary scan (is_primary_scan parsed as true) replaces any open dialog. Other scans
		// are refused with a toast while a dialog is showing.
		boolean primaryScan = scanParams != null && Boolean.parseBoolean(scanParams.get("is_primary_scan"));
		if (isDialogShowing()) {
			if (!primaryScan) {
				showToast(R.string.scan_goto_scan_tab_msg, Toast.LENGTH_SHORT);
				return;
			} else {
				dismissDialogs();
			}
		}
		// Stored before the active-scanner check, so submitScan can pick the extras up as
		// properties.
		scanExtras = scanParams;
		// On an inactive screen a scan is processed only if it is primary and the scanner is not
		// paused. Otherwise a toast asks the user to go to the scan tab, and nothing is shown
		// while paused.
		if (!isActiveScanner() && (!primaryScan || paused)) {
			if (!paused) {
				showToast(R.string.global_goto_scan_tab, Toast.LENGTH_LONG);
			}
		} else {
			setScanSource(scanSource);
			processScanValue(scanMessage);
		}
	}

	public static boolean incrementScanCount(String tid) {
		return updateScanCount(tid, true);
	}

	/**
	 * Handles scans received from the device or an external application;
	 * a scan made while an answer field has focus is forwarded to that field.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void handleScanIntent(Context context, Intent intent) {
		// Synchronized on this object, the same lock that saveScanNow takes.
		String action = intent.getAction();
		if (receiverPaused) {
			return;
		}
		if ("com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION".equals(action)) {
			String scanValue = intent.getStringExtra("EXTRA_SCAN_VALUE");
			// Checked before anything else: a focused answer field takes the value as an answer
			// instead of starting a new scan.
			int viewId = getFocusedInputId();
			LinkedHashMap<String, String> scanProperties = null;
			Serializable serializedProperties = intent.getSerializableExtra("EXTRA_SCAN_PROPERTIES");
			boolean dataWedgeIntercept = false;
			// The properties extra is copied into a fresh map. On DataWedgeReceiver devices a
			// primary scan bypasses the focused answer field.
			if (serializedProperties != null) {
				scanProperties = new LinkedHashMap<>((Map<String, String>) serializedProperties);
				if (DataWedgeReceiver.isAvailable()) {
					dataWedgeIntercept = Boolean.parseBoolean(scanProperties.get("is_primary_scan"));
				}
			}
			if (viewId != 0 && !dataWedgeIntercept) {
				ScanSource captureType = (ScanSource) intent.getSerializableExtra("EXTRA_SCAN_TYPE");
				Intent ansIntent = new Intent("com.velsavan.app.texasjasmine.BROADCAST_ANSWER_ACTION");
				ansIntent.putExtra("ANSWER_EXTRA_VALUE", scanValue);
				ansIntent.putExtra("ANSWER_EXTRA_VIEW_ID", viewId);
				// Bluetooth scans append to the field and press Enter; other capture types replace
				// the field or add a line.
				if (captureType == ScanSource.BLUETOOTH_SCAN) {
					ansIntent.putExtra("ANSWER_EXTRA_APPEND_LINE", true);
				}
				context.sendBroadcast(ansIntent);
			} else {
				onRemoteScan(scanValue, (ScanSource) intent.getSerializableExtra("EXTRA_SCAN_TYPE"), scanProperties);
			}
		}
	}

	public static boolean isManualNextMode() {
		// autoNextMode values tested in this class: 0 here, 1 by isAutoNextMode, 2 by
		// isAutoSaveMode and 3 by isOfflineMode.
		return (MainActivities.currentInstance != null && MainActivities.currentInstance.autoNextMode == 0);
	}

	private void resetScanState() {
		// Runs at the start of each scan and before shared answers are shown. It clears per-scan
		// results, ids, flags, alerts and the form, and resets the service's property override.
		if (properties != null) {
			properties.clear();
		}
		maskLookupDone = false;
		answers = previousAnswers = null;
		previousProperties = null;
		editMode = lastRecorded = recordedToDevice = answerSaved = false;
		nfcTagMode = MainActivities.currentInstance.activeService.nfcUidWithContent;
		nfcTagData = null;
		this.scanTimestamp = null;
		this.scanId = null;
		pendingAlert = null;
		scanIdNew = null;
		continueScanning = false;
		formBuilder = new QaFormBuilder();
		MainActivities.currentInstance.activeService.setScanPropertiesOverride(null);
		questionMap = new LinkedHashMap<>();
		// Shared answers carry into exactly the next scan and are then consumed.
		if (this.savedAnswers != null) {
			this.answers = this.savedAnswers;
			this.savedAnswers = null;
		}
	}

	private boolean isRecordedOffline() {
		return recordedToDevice && isOfflineMode();
	}

	/** Restore the answers and properties from before post validation changed them. */
	private void restorePreviousState() {
		// Does nothing unless the service uses custom validation, and only non-empty snapshots are
		// restored. lastScanResult is updated too, so a later save-now uses the restored values.
		if (MainActivities.currentInstance.activeService.hasCustomValidation()) {
			if (StringUtils.isNonEmptyMap(previousAnswers)) {
				String ansCgi = QaFormBuilder.serializeAnswers(previousAnswers);
				if (MainActivities.currentInstance.lastScanResult != null) {
					MainActivities.currentInstance.lastScanResult.put("answers", ansCgi);
				}
				this.answers = previousAnswers;
			}
			if (StringUtils.isNonEmptyMap(previousProperties)) {
				if (properties == null) {
					properties = new LinkedHashMap<>();
				}
				properties.clear();
				properties.putAll(previousProperties);
				if (MainActivities.currentInstance.lastScanResult != null) {
					MainActivities.currentInstance.lastScanResult.put("properties", buildProperties(false));
				}
			}
		}
	}

	public static boolean isOfflineMode() {
		return MainActivities.currentInstance != null && MainActivities.currentInstance.autoNextMode == 3;
	}

	/** Saves the scan to the device database (after post validation, where enabled). */
	private boolean saveScan(final LinkedHashMap<String, String> scanData) {
		try {
			// Set first; updateAnswers and deleteScan find the saved row by this timestamp.
			scanTimestamp = MainActivities.formatDbTimestamp(System.currentTimeMillis());
			String props = buildProperties(false);
			AppSettings settings = MainActivities.currentInstance.activeService;
			// With custom validation the record goes through the validator first. An error message
			// stops the save and returns false; it is shown here only when the service has no
			// pre-submit questions, and otherwise stays in pendingAlert.
			if (settings.hasCustomValidation()) {
				String scanStatusPrior = scanData.get("ResultText");
				String answers = scanData.get("answers");
				JSONObject request =
					CustomValidator.createScanRecord(
						scanData.get("tid"),
						scanData.get("ScanStatus"),
						scanStatusPrior,
						answers, props,
						settings);
				CustomValidator.SubmitMode submitMode = CustomValidator.SubmitMode.CREATE;
				JSONObject response = settings.customValidate(request, submitMode);
				if (null != response) {
					pendingAlert = CustomValidator.getErrorMessage(response);
					if ((pendingAlert != null)) {
						if (settings.questions.size() == 0 || !settings.hasPreSubmit) {
							showPendingAlert();
						}
						return false;
					}
					// The validator may rewrite status, text and tid. Answers and properties are
					// swapped only when they changed, and the old values are kept for
					// restorePreviousState.
					scanData.put("ScanStatus", CustomValidator.getStatus(response));
					scanData.put("ResultText", CustomValidator.getScanResponse(response, scanStatusPrior));
					scanData.put("tid", CustomValidator.getTid(response, scanData.get("tid")));
					String json2 = CustomValidator.resolveScanValue(answers, request, response, submitMode);
					if (!answers.equals(json2)) {
						previousAnswers = this.answers;
						scanData.put("answers", json2);
						this.answers = QaFormBuilder.parseAnswersWithPrefix(json2, false);
					}
					JSONObject jsonProps = CustomValidator.mergeProperties(request, response);
					if (null != jsonProps) {
						if (previousProperties == null) previousProperties = new LinkedHashMap<>();
						previousProperties.clear();
						previousProperties.putAll(properties);
						properties.clear();
						try { properties.putAll(StringUtils.toMap(jsonProps)); }
						catch (JSONException ignored) {}
						props = buildProperties(false);
					}
				}
			}
			// MainActivities receives the final tid, status and text before the insert.
			setCurrentTid(scanData.get("tid"));
			setScanStatus(scanData.get("ScanStatus"));
			setResultText(scanData.get("ResultText"));
			scanValues.put("tid", scanData.get("tid"));
			scanValues.put("ScanStatus", scanData.get("ScanStatus"));
			scanValues.put("ResultText", scanData.get("ResultText"));
			scanValues.put("answers", scanData.get("answers"));
			scanValues.put("timestamp", scanTimestamp);
			if (null != props) {
				scanValues.put("properties", props);
			}
			if (!MainActivities.currentInstance.scansDatabase.isOpen()) {
				reopenScansDatabase();
			}
			// A -1 row id is turned into an exception, so it ends in the same catch as
			// insertOrThrow's own failures.
			if (MainActivities.currentInstance.scansDatabase.insertOrThrow("scanData", null, scanValues) == -1) {
				throw new RuntimeException(MainActivities.currentInstance
						.getString(R.string.scan_response_record_fail_try_again));
			}
			// For server-validated services, a "-1" record saved without validation plays the
			// valid sound.
			if (MainActivities.currentInstance.soundEnabled && !MainActivities.currentInstance.activeService.isOnDevice()
					&& "-1".equals(scanData.get("ScanStatus"))) {
				validPlayer.play();
			}
			// The scan is counted as recorded in the session and the scan screen refreshes.
			lastRecorded = recordedToDevice;
			TorvoVia.session.currentSession.addScans(1, 0);
			if (scanActivity != null) {
				scanActivity.runOnUiThread(refreshRunnable);
			}
			return true;
		} catch (Exception x) {
			Log.e("readr", "Save Scan Failed!", x);
			MainActivities mainSvc = MainActivities.currentInstance;
			// The retry button calls saveScan again with the same map; the discard button does
			// nothing more. The error sound plays and the database is reopened before returning
			// false.
			StringUtils.showDialog(mainSvc,
				mainSvc.getString(R.string.global_error),
				x.getMessage(),
				mainSvc.getString(R.string.global_try_again),
				mainSvc.getString(R.string.scan_response_discard),
				false,
				new StringUtils.DialogCallback(){
					@Override
					public void onPositive() {
						saveScan(scanData);
					}
					@Override
					public void onNegative() {
					}
				});
			if (MainActivities.currentInstance.soundEnabled) {
				errorPlayer.play();
			}
			reopenScansDatabase();
			return false;
		}
	}

	private boolean isSavedInAutoSaveMode() {
		return (answerSaved && isAutoSaveMode());
	}

	/** True if a scan recorded to the device should be saved automatically. */
	private boolean shouldAutoSave() {
		// Auto save applies only to server services that are online, after the scan was recorded
		// to the device, while it is not yet saved, and in auto-save mode.
		if (MainActivities.currentInstance.activeService.isOnDevice()) {
			return false;
		}
		return recordedToDevice && MainActivities.currentInstance.online && !answerSaved && isAutoSaveMode();
	}

	public static void setupLabel(final String viewConstant,
			View view,
			AppSettings service) {
		if (view != null && service != null) {
			// A label section is hidden when the service hides the value or the response.
			// Otherwise the default title is set and a service setting with the same key overrides
			// it; an empty setting hides only the label text.
			boolean hideLabel = ("value_label".equals(viewConstant) && service.isValueHidden())
					|| ("response_label".equals(viewConstant) && service.isResponseHidden());
			view.setVisibility(hideLabel ? View.GONE : View.VISIBLE);
			if (!hideLabel) {
				TextView label = null;
				if ("value_label".equals(viewConstant)) {
					label = (TextView) view.findViewById(R.id.scanValueLabel);
					if (label != null) {
						label.setText(R.string.scan_response_value_title);
					}
				} else if ("response_label".equals(viewConstant)) {
					label = (TextView) view.findViewById(R.id.scanResponseLabel);
					if (label != null) {
						label.setText(R.string.scan_response_title);
					}
				}
				if (label != null) {
					String userText = service.getSetting(viewConstant);
					if (userText != null) {
						if (userText.length() > 0) {
							label.setText(userText);
						} else {
							label.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	public static boolean isAutoSaveMode() {
		// Mode 2, unless the service is online-only.
		return (MainActivities.currentInstance != null && MainActivities.currentInstance.autoNextMode == 2)
			&& !MainActivities.currentInstance.activeService.onlineOnly;
	}

	private void loadCurrentCode() {
		currentCode = MainActivities.currentInstance == null ?
				"" :  MainActivities.currentInstance.scanValue;
	}

	public static boolean isAutoNextMode() {
		return (MainActivities.currentInstance != null && MainActivities.currentInstance.autoNextMode == 1);
	}

	private void setCurrentCode(String code) {
		// Keeps MainActivities.scanValue in step with currentCode.
		this.currentCode = code;
		setCurrentTid(code);
	}

	protected static boolean isApiLevelTooLow(int minAPILevel, Context context) {
		// A toast is shown only when the API level is too low and a context is given.
		boolean tooOld = TorvoVia.sdkVersion < minAPILevel;
		if (tooOld && context != null) {
			Toast errDialog = Toast.makeText(context, R.string.scan_min_api_level, Toast.LENGTH_LONG);
			errDialog.show();
		}
		return tooOld;
	}

	private boolean isCameraScan() {
		return scanSource == ScanSource.CAMERA_SCAN;
	}

	private void setDialogTitle(Dialog dialog, int resTitle, int compoundLeftBitmap) {
		setDialogTitle(dialog, activity.getString(resTitle), compoundLeftBitmap);
	}

	private boolean isManualEntry() {
		return scanSource == ScanSource.MANUAL_ENTRY;
	}

	private void setDialogTitle(Dialog dialog, String title, int iconId) {
		// With a custom title view the icon goes on its right side, and a negative iconId such as
		// -1 becomes 0 through Math.max, which clears the drawable. Without one the window title
		// is used, and only AlertDialog gets an icon.
		final TextView view = (TextView) dialog.findViewById(R.id.pageTitleTextID);
		if (view == null) {
			dialog.setTitle(title);
			if (iconId != 0 && dialog instanceof AlertDialog) {
				((AlertDialog)dialog).setIcon(Math.max(0, iconId));
			}
		} else {
			view.setText(title);
			if (iconId != 0) {
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, Math.max(0, iconId), 0);
			}
		}
	}

	private boolean isMultiLine(TextView input) {
		// Any transformation other than SingleLineTransformationMethod counts as multi-line.
		return !(input.getTransformationMethod() instanceof SingleLineTransformationMethod);
	}

	private boolean isNfcRead() {
		return scanSource == ScanSource.NFC_READ || scanSource == ScanSource.NFC_READ_WRITE;
	}

	private void setResultText(String message) {
		if (MainActivities.currentInstance != null) {
			MainActivities.currentInstance.resultText = message;
		}
	}

	public static void linkifyMarketLink(String label, TextView valueView) {
		// The static matcher is reset with the label. Linkify then scans the view's text, which is
		// cast to Spannable.
		Matcher m = MARKET_LINK_MATCHER;
		m.reset(label);
		 if (m.matches()) {
	        Linkify.addLinks((Spannable) valueView.getText(), MARKET_LINK_PATTERN, null);
	     }
	}

	/** Indicates if this scanner belongs to the current activity. */
	boolean isActiveScanner() {
		// True while not paused and the front activity is a scan, manual or search screen.
		// SearchScansActivity is excluded even though it is a SearchActivity.
		return !paused && (resolveActivity() instanceof ScanActivity || resolveActivity() instanceof ManualActivity ||
				(resolveActivity() instanceof SearchActivity && !(resolveActivity() instanceof SearchScansActivity)));
	}

	private void showResponse(String text) {
		// A null text shows as empty, and the service's response rules are applied before loading.
		String html = text == null ? "" : text;
		responseWebView.loadServiceContent(transformResponse(html),
				MainActivities.currentInstance.activeService, MainActivities.currentInstance.scanValue, MainActivities.currentInstance.scanStatus, null);
	}

	private static void addAnswerRuleParams(QaFormBuilder formBuilder, HttpRequest request, LinkedHashMap<String, String> scanParams) {
		String questKey, ruleKey, questValue;
		// Example: "answers[q7]"="yes", where q7 has externalId "color", adds color=yes to the
		// request alongside the original parameter.
		for (Map.Entry<String, String> entry : scanParams.entrySet()) {
			if (entry.getKey().startsWith("answers[")) {
				questKey = entry.getKey();
				ruleKey = findRuleKey(formBuilder, questKey);
				questValue = entry.getValue();
				if (null != ruleKey) {
					request.addParam(ruleKey, questValue);
				}
			}
		}
	}

	private boolean isLocalAutoNext() {
		// Local auto next covers on-device services in offline or auto-save mode.
		return MainActivities.currentInstance.activeService.isOnDevice() &&
				(isOfflineMode() || isAutoSaveMode());
	}

	private void setScanStatus(String validity) {
		if (MainActivities.currentInstance != null) {
			MainActivities.currentInstance.scanStatus = validity;
		}
	}

	/** Add the answers with a rule key from the scan result to a POST request. */
	private void addAnswerRuleParams(HttpRequest request, LinkedHashMap<String, String> scanResult) {
		addAnswerRuleParams(formBuilder, request, scanResult);
	}

	private boolean isOnlineAutoNext() {
		// Server services auto-advance when offline, when auto-saving or in offline mode.
		return !MainActivities.currentInstance.activeService.isOnDevice()
				&& (!MainActivities.currentInstance.online || isAutoSaveMode() || isOfflineMode());
	}

	private void setCurrentTid(String tid) {
		if (MainActivities.currentInstance != null) {
			MainActivities.currentInstance.scanValue = tid;
		}
	}

	private void putProperty(final String key, final String value) {
		if (properties == null) {
			properties = new LinkedHashMap<String, String>();
		}
		properties.put(key, value);
	}

	private boolean canDeleteScan() {
		// Deleting needs a device row (scanTimestamp) and a service that allows deletes, plus
		// either an on-device service or a scan recorded with status "-1".
		return (MainActivities.currentInstance.activeService != null && scanTimestamp != null)
				&& (MainActivities.currentInstance.activeService.isOnDevice() || "-1".equals(MainActivities.currentInstance.scanStatus))
				&& MainActivities.currentInstance.activeService.canDelete;
	}

	static com.torvovia.libs.scanengine.ScanEngine getScanEngine(Context context) {
		// Unsupported devices get null. Otherwise the shared engine is created once, only after
		// camera permission is granted, and later calls return the same object.
		if (!com.torvovia.libs.scanengine.ScanEngine.isSupported(context.getApplicationContext())) {
			return null;
		}
		if (scanEngine == null && TorvoViaApp.requestPermission(
				"android.permission.CAMERA", context, false)) {
			scanEngine = com.torvovia.libs.scanengine.ScanEngine.getInstance(context.getApplicationContext());
			// Without an active decoder licence there is no engine.
			if (scanEngine != null) {
				scanEngine.setActive(true);
			}
		}
		return scanEngine;
	}

	static String transformResponse(String text) {
		// Rules return null when nothing applies, which leaves the text unchanged.
		MainActivities mainAct = MainActivities.currentInstance;
		AppSettings mainSvc = mainAct == null ? null : mainAct.activeService;
		if (mainSvc != null) {
			String transformed = mainSvc.applyResponseRules(text);
			if (transformed != null) {
				text = transformed;
			}
		}
		return text;
	}

	boolean isEngineReady() {
		return scanEngine != null && com.torvovia.libs.scanengine.ScanEngine.isSupported(activity);
	}

	static boolean connectScanEngine() {
		// An already connected engine is reported ready; otherwise connect is tried and the engine
		// is marked active. The result is false, with a log line, when there is no engine or
		// connect fails.
		boolean isReady = false;
		if (scanEngine != null) {
		    isReady = scanEngine.isConnected();
		    if (!isReady) {
			    isReady = scanEngine.connect();
			    scanEngine.setActive(true);
		    }
		}
		if (!isReady) {
		    Log.e("readr", "sharedHSMConnect Failed!");
		}
		return isReady;
	}

	private boolean applyDuplicateCheck(LinkedHashMap<String, String> scanResult) {
		// Applied just before a save-now save. A duplicate makes the result invalid, with the
		// device duplicate text first and any non-blank existing message after a blank line.
		String
			tid = scanResult.get("tid"),
			msg = scanResult.get("ResultText");
		String duplicateReply = findDuplicateMessage(tid);
		if (duplicateReply != null) {
			String clientMessage = duplicateReply + (msg != null && msg.trim().length() > 0 ?
					"\n\n" + msg : "");
			// The stored ResultText also gets NFC tag data appended, while
			// MainActivities.resultText keeps the text without it.
			scanResult.put("ResultText", appendNfcData(clientMessage));
			scanResult.put("ScanStatus", "0");
			setResultText(clientMessage);
			setScanStatus("0");
			return true;
		}
		return false;
	}

	static void disconnectScanEngine() {
		if (scanEngine != null && scanEngine.isConnected()) {
			scanEngine.disconnect();
		}
	}

	private void confirmClearSharedAnswers() {
		// One listener serves both buttons. Only the positive button clears the stored shared
		// answers, by saving null, and reopens the now empty dialog.
		DialogInterface.OnClickListener clearListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					SharedQaStore.save(
							null,
							MainActivities.currentInstance.activeService);
					reopenSharedAnswers();
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setPositiveButton(R.string.scan_sharedqa_confirm_clear_button, clearListener)
		.setNegativeButton(R.string.global_cancel, clearListener)
		.setMessage(R.string.scan_sharedqa_confirm_clear_message)
		.setTitle(R.string.scan_sharedqa_confirm_clear_title)
		.create();
		dialog.show();
	}

	private void onSavedScan(Dialog dialog, boolean messageOccured) {
		// Runs on the UI thread after saveScanInBackground.
		dismissDialog(progressDialog);
		// A failed save shows any validator alert. A successful one closes the old dialog and
		// opens scan_response_view when a duplicate message was added, or the save-now dialog
		// otherwise.
		if (!answerSaved) {
			if (pendingAlert != null) {
				showPendingAlert();
			}
		} else {
			if (dialog != null) {
				dialog.dismiss();
			}
			showDialogOnUi(messageOccured ? R.layout.scan_response_view : R.id.saveScanNow);
		}
	}

	private void saveSharedAnswers(View view) {
		submitForm(view, () -> onSharedAnswersSaved(),
			CustomValidator.SubmitMode.SESSION);
	}

	/** @return the scan string without any null characters */
	private static String stripNulls(String value) {
		// The pattern is a literal NUL character, so "AB\0C" becomes "ABC"; null stays null.
		return value == null ? null : value.replaceAll("\0", "");
	}

	private void saveScanInBackground(Dialog dialog) {
		// Runs on the worker thread started by saveScanNow: duplicate check, then save, then the
		// UI update is posted.
		boolean messageOccured = applyDuplicateCheck(MainActivities.currentInstance.lastScanResult);
		answerSaved = saveScan(MainActivities.currentInstance.lastScanResult);
		activity.runOnUiThread(() -> onSavedScan(dialog, messageOccured));
	}

	private void onSharedAnswersClick(View view) {
		if (view.getId() == R.id.submitQues) {
			saveSharedAnswers(view);
		} else if (view.getId() == R.id.cancelQues) {
			confirmClearSharedAnswers();
		}
	}

	/**
	 * Closes any dialogs that may have been displayed on this activity.
	 */
	private void dismissDialogs() {
		// Covers the form, response, progress, mode and validation dialogs. Each is dismissed only
		// if showing, and on the UI thread.
		if (formBuilder != null) {
			dismissDialog(formBuilder.dialog);
		}
		dismissDialog(responseDialog);
		dismissDialog(progressDialog);
		dismissDialog(questionsDialog);
		dismissDialog(validationDialog);
	}

	private void onManualEntryClick(final EditText input, DialogInterface dialog, int which) {
		// Only the positive button submits; the AlertDialog closes itself for the negative one.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			processScanValue(input.getText().toString());
		}
	}

	private void showSharedAnswersDialog(SharedQaStore store, boolean showSavedToast, String scanTid) {
		if (showSavedToast) {
			showToast(store.getMessageRes(), Toast.LENGTH_LONG);
		}
		// The raw scan is held in pendingScan and processed after the shared answers are saved.
		// resetScanState then moves savedAnswers into answers for the dialog.
		pendingScan = scanTid;
		savedAnswers = store.answers;
		store.session.reviewFlag = true;
		resetScanState();
		showDialogOnUi(R.string.settings_session_info_title);
	}

	private void collectAnswers() {
		// Form values overwrite existing answers with the same key; other keys are kept.
		LinkedHashMap<String, String> submitAnswers = formBuilder.collectAnswers();
		if (answers == null) {
			answers = submitAnswers;
		} else {
			answers.putAll(submitAnswers);
		}
	}

	private static boolean onManualEditorAction(final DialogInterface.OnClickListener submitListener,
			AlertDialog promptDialog,
			TextView v,
			int actionId,
			KeyEvent event) {
		// Any editor action, including IME_ACTION_GO, acts like the positive button. Returning
		// false lets the default handling continue.
		submitListener.onClick(promptDialog, DialogInterface.BUTTON_POSITIVE);
		return false;
	}

	private boolean shouldWaitForScanner(boolean reqForm) {
		// The scanner waits when the service closes after each scan, when scanHistory is updating,
		// or after asking for kiosk configuration. In the last case resumeAfterForm is called once
		// that request finishes.
		boolean waitOnProgress = MainActivities.currentInstance != null
				&& MainActivities.currentInstance.activeService != null
				&& MainActivities.currentInstance.activeService.closeAfterScan;
		boolean scanValidating;
		if (scanActivity != null) {
			if (reqForm && scanActivity.scanHistory.canEnterKiosk()) {
				scanActivity.scanHistory.requestConfig(() -> resumeAfterForm());
				scanValidating = true;
			} else {
				scanValidating = scanActivity.scanHistory.isUpdating();
			}
		} else {
			scanValidating = false;
		}
		return (scanValidating || waitOnProgress);
	}

	private void configureEngine() {
		// Registers this object for results and errors, and applies the active service's decoder
		// profile, which is null when there is no service.
		if (engine != null) {
			engine.setScanListener(this);
			engine.setErrorListener(this);
			final AppSettings service = MainActivities.currentInstance == null || MainActivities.currentInstance.activeService == null ?
					null : MainActivities.currentInstance.activeService;
			com.torvovia.libs.scanengine.ScanProfile profile = service != null ? service.decoderProfile : null;
			if (instance == null) {
				instance = this;
				TorvoVia.trackEvent("Scanner.configureSwift", null);
			}
			CRDecoderActivity.applyProfile(profile, false, engine);
		}
	}

	private void processPendingScan(String savedTid) {
		processScanValue(savedTid);
	}

	private void showToast(int messageResId, int duration) {
		showToast(activity.getString(messageResId), duration);
	}

	private void onSharedAnswersSaved() {
		// Stores the answers for the service. If a scan opened the dialog, it is processed after
		// 100 ms on the main looper.
		SharedQaStore.save(answers,
				MainActivities.currentInstance.activeService);
		showToast(R.string.scan_edits_saved, Toast.LENGTH_SHORT);
		dismissDialogs();
		final String savedTid = pendingScan;
		if (savedTid != null) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> processPendingScan(savedTid), 100L);
		}
	}

	private void showToast(String message, int duration) {
		// Toasts are created on the main looper. Other threads post back through postToast, which
		// re-enters this method on the UI thread.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			Toast t = Toast.makeText(activity, message, duration);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		} else {
			activity.runOnUiThread(() -> postToast(message, duration));
		}
	}

	private void startEngine() {
		// When DataWedgeReceiver or hardware scanning is available, the engine stays configured
		// but is disconnected.
		engine = getScanEngine(activity);
		if (engine != null) {
			configureEngine();
		}
		if (DataWedgeReceiver.isAvailable() || OptionsActivity.isHardwareScanEnabled()) {
			disconnectScanEngine();
		}
	}

	private void resumeAfterForm() {
		resumeScanning(false);
	}

	private void showDialogOnUi(int messageId) {
		// Activity.showDialog is called on the UI thread. The ids used match the cases of
		// onCreateDialog and onPrepareDialog, and failures are logged and tracked.
		Runnable sendShowDialog = new Runnable() {
			@Override
			public void run() {
				try {
					activity.showDialog(messageId);
				} catch (Exception x) {
					Log.e("readr", "Scanner.showDialogOnUi_" + messageId, x);
					TorvoVia.trackException("Scanner.showDialogOnUi_" + messageId, x);
				}
			}
		};
		activity.runOnUiThread(sendShowDialog);
	}

	public static boolean decrementScanCount(String tid) {
		return updateScanCount(tid, false);
	}

	private void postToast(String message, int duration) {
		showToast(message, duration);
	}

	/** Shows the progress dialog and hands the message to the scan thread. */
	private void showProgress(int what) {
		// Cancelling the spinner only sets progressCancelled, which postScan checks.
		DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				progressCancelled = true;
			}};
		progressCancelled = false;
		progressDialog = ProgressDialog.show(
				activity,
				activity.getText(R.string.global_please_wait),
				activity.getString(R.string.global_processing),
				true, true, progressCancelListener);
		progressDialog.setOnDismissListener(dismissListener);
		// The what codes are those of ScanThread: 0 processes a new scan and 2 submits the current
		// one.
		if (scanThread != null) {
			scanThread.handler.sendEmptyMessage(what);
		}
	}

	private void onAnswersValidated() {
		// Editing an existing scan updates it. A new scan keeps the form open as savingDialog and
		// submits again through message 2.
		if (editMode) {
			updateAnswers();
		} else {
			savingDialog = formBuilder.dialog;
			showProgress(2);
		}
	}

	/**
	 * Stores the scan result and shows the response dialog.
	 *
	 * @param tid The scanned value
	 * @param scanStatus The validity status: '-1' unknown, '0' invalid, '1' valid
	 * @param resultText The response text
	 * @param scanResult Values of the scan
	 */
	private void showScanResult(String tid, String scanStatus, String resultText, LinkedHashMap<String, String> scanResult) {
		MainActivities mainSvc = MainActivities.currentInstance;
		setCurrentTid(tid);
		setScanStatus(scanStatus);
		setResultText(resultText);
		// Status "-1" means recorded without validation. The result text is replaced with the
		// recorded-to-device message, and while online the map is kept as lastScanResult so
		// saveScanNow can save it later; scanResult must not be null in this case.
		recordedToDevice = "-1".equals(scanStatus);
		if (recordedToDevice) {
			scanResult.put("ScanStatus", "-1");
			scanResult.put("ResultText", appendNfcData(activity.getString(R.string.scan_response_recorded_to_device)));
			if (mainSvc.online) {
				mainSvc.lastScanResult = scanResult;
			}
		}
		// Sounds: valid for "1", error for "0", and none for other statuses here.
		if (mainSvc.soundEnabled) {
			if ("1".equals(scanStatus)) {
				validPlayer.play();
			} else if ("0".equals(scanStatus) ) {
				errorPlayer.play();
			}
		}
		showDialogOnUi(R.layout.scan_response_view);
	}

	/** Dismisses the dialog if it is visible, on the UI thread. */
	private void dismissDialog(final Dialog d) {
		if (d != null && d.isShowing()) {
			if (Looper.getMainLooper() != Looper.myLooper()) {
				activity.runOnUiThread(() -> d.dismiss());
			} else {
				d.dismiss();
			}
		}
	}

	private static void showRequestProgress(final HttpRequest request, final Activity a) {
		request.showProgress(a,
				R.string.global_please_wait, 0, true);
	}

	private void processScan() {
		// Runs on ScanThread for message 0.
		resetScanState();
		// Over the session's scan limit nothing is submitted.
		if (TorvoVia.session.currentSession.isScanLimitReached()) {
			showToast(R.string.scan_over_limit, Toast.LENGTH_LONG);
		} else {
			// When a rule replaces the code, the original code is kept as the code_replaced
			// property.
			String replace = MainActivities.currentInstance.activeService.applyScanRules(currentCode);
			if (replace != null) {
				putProperty("code_replaced", currentCode);
				setCurrentCode(replace);
			}
			// Services with pre-submit questions open the questions dialog. Otherwise the scan is
			// submitted at once, with shared answers only when shared submit is on.
			if (StringUtils.isNonEmptyCollection(MainActivities.currentInstance.activeService.questions)
					&& MainActivities.currentInstance.activeService.hasPreSubmit) {
				showDialogOnUi(R.layout.scan_questions_view);
			} else {
				submitScan(currentCode, MainActivities.currentInstance.activeService.hasSharedSubmit ?
						answers : null);
			}
		}
	}

	private void onAnswersSubmitted(QaFormBuilder formBuilder) {
		// Without a form dialog only the next scan is forced.
		if (formBuilder != null && formBuilder.dialog != null) {
			setDialogTitle(formBuilder.dialog, R.string.scan_response_answers_submitted, 0);
			Toast.makeText(activity, R.string.scan_response_answers_submitted, Toast.LENGTH_SHORT).show();
			showAnswerControls(formBuilder.dialog,
				false, false);
			if (activity instanceof SearchActivity) {
				((SearchActivity) activity).refreshSearch();
			}
		}
		// forceNextOnUi schedules the next scan even in manual next mode.
		if (scanThread != null) {
			scanThread.forceNextOnUi();
		}
	}

	private static void showAnswerView(View submitQaView) {
		AnimationHelper.slideIn(submitQaView);
	}

	private void submitQuestions(View view) {
		final CustomValidator.SubmitMode mode;
		if (editMode) {
			mode = CustomValidator.SubmitMode.UPDATE;
		} else {
			mode = CustomValidator.SubmitMode.CREATE;
		}
		submitForm(view, () -> onAnswersValidated(), mode);
	}

	/** Saves a scan that could not be sent to the server to the device. */
	private synchronized void saveScanNow(final Dialog dialog) {
		// Runs on the UI thread from the save button or message 4. The stored text becomes the
		// recorded-to-device message, and validator changes are undone before saving.
		MainActivities.currentInstance.lastScanResult.put("ResultText", appendNfcData(activity.getString(R.string.scan_response_recorded_to_device)));
		restorePreviousState();
		// As in recordResult, a scan mask applies only if none was looked up yet; it overrides
		// status and text.
		if (!maskLookupDone) {
			final String tId = MainActivities.currentInstance.lastScanResult.get("tid");
			scanMask = MainActivities.currentInstance.activeService.findScanMask(tId);
			if (null != scanMask) {
				putProperty("mask_matched", scanMask.maskText);
				if (scanMask.addValue) {
					putProperty("mask_inserted", "1");
				}
				MainActivities.currentInstance.lastScanResult.put("ScanStatus", scanMask.validity);
				MainActivities.currentInstance.lastScanResult.put("ResultText", appendNfcData(scanMask.message));
			}
		}
		// The progress spinner is shown only when it exists and the activity is visible.
		if (progressDialog != null && StringUtils.isActivityVisible(activity)) {
			progressDialog.show();
		}
		// Saving runs on a new thread, and onSavedScan finishes the work on the UI thread.
		new Thread(() -> saveScanInBackground(dialog)).start();
	}

	private void runOrAlert(String alert, Runnable action) {
		if (alert == null) {
			action.run();
		} else {
			new AlertDialog.Builder(activity)
			.setNegativeButton(R.string.global_ok, null)
			.setMessage(alert)
			.setTitle(R.string.global_alert)
			.create()
			.show();
		}
	}

	/** Collects the scan properties and validates the scan locally, offline or on the server. */
	private void submitScan(String tid, LinkedHashMap<String, String> currentAnswers) {
		// Runs on ScanThread. Exceptions are logged and the scan is left unsubmitted.
		try {
			AppSettings mainSvc = MainActivities.currentInstance.activeService;
			// Extras become string properties, except NFC tag data in nfcTagMode, which is kept
			// for appending to messages.
			if (scanExtras != null) {
				for (String propertyKey : scanExtras.keySet()) {
					if (nfcTagMode && "nfc_tag_data".equals(propertyKey)) {
						nfcTagData = scanExtras.get(propertyKey);
					} else {
						putProperty(propertyKey, "" + scanExtras.get(propertyKey));
					}
				}
				scanExtras = null;
			}
			// Engine name and barcode format are recorded only for camera scans.
			if (scanSource == ScanSource.CAMERA_SCAN) {
				if (decoderType != null) {
					putProperty("scan_engine", getScanEngineName());
				}
				if (barcodeFormat != null) {
					putProperty("barcode_format", barcodeFormat);
				}
			}
			putProperty("capture_type", getCaptureType());
			putProperty("scanned_at_utc", MainActivities.formatUtcTimestamp(System.currentTimeMillis()));
			putProperty("time_zone", getTimeZone());
			putProperty("app_used", getAppInfo());
			if (mainSvc.passthruScanProperties != null) {
				try {
					Iterator<String> keys = mainSvc.passthruScanProperties.keys();
					while (keys != null && keys.hasNext()) {
						String key = keys.next();
						String value = mainSvc.passthruScanProperties.getString(key);
						value = CustomWebView.substituteScanVars(mainSvc, tid, null, null, value);
						// values already set are not overridden
						if (properties != null && !properties.containsKey(key)) {
							putProperty(key, value);
						}
					}
				} catch (Exception x) {
					Log.e("readr", "Failed to record passthruScanProperties", x);
				}
			}
			if (gpsOn) {
				putProperty("gps_location", MainActivities.locationService != null ?
						MainActivities.locationService.getLocationText() :
							"Location Unavailable.");
			}
			// There are three routes: on-device services validate locally, offline server services
			// record status "-1", and online ones POST.
			if (mainSvc.isOnDevice()) {
				validateLocally(tid, currentAnswers);
			} else if (!MainActivities.currentInstance.online) {
				recordResult(tid, "-1", activity.getString(R.string.scan_response_recorded_to_device), currentAnswers, false, false);
			} else {
				LinkedHashMap<String, String> scanResult = buildRequestParams();
				scanResult.put("tid", tid);
				scanResult.put("answers", QaFormBuilder.serializeAnswersInto(currentAnswers, scanResult));
				String props = buildProperties(false);
				// Post validation runs here only when there are no pre-submit questions. If it
				// blocks the scan, postScan is skipped and the alert has already been shown.
				boolean noQuestionsFirst = mainSvc.questions.size() == 0 || !mainSvc.hasPreSubmit;
				if (!(noQuestionsFirst
					&& mainSvc.hasCustomValidation()
					&& runPostValidation(mainSvc, scanResult, props, true, true)
					)) {
					postScan(scanResult);
				}
			}
		} catch (Exception x) {
			Log.e("readr", "Failed To Submit Scan", x);
		}
	}

	protected void validateLocally(String tid, LinkedHashMap<String, String> currentAnswers) {
		// Record-only services store the scan as valid without a database lookup.
		if (MainActivities.currentInstance.activeService.isOnDeviceRecord()) {
			recordResult(tid, "1", MainActivities.currentInstance.getString(R.string.scan_response_recorded_to_device), currentAnswers, false, false);
		} else {
			lookupServiceData(tid, currentAnswers);
		}
	}

	/** Validates the scan against the service data stored on the device. */
	protected void lookupServiceData(String tid, LinkedHashMap<String, String> scanParams) {
		final MainActivities mainAct = MainActivities.currentInstance;
		Cursor cursor = null;
		String message;
		String validity = "1";
		// A high-priority mask skips the service database lookup entirely.
		scanMask = MainActivities.currentInstance.activeService.findScanMask(tid);
		if (scanMask == null || !scanMask.highPriority) {
			String selection = "tid=? " + getCollation() + " LIMIT 1;";
			final String[] selectionArgs = {tid};
			cursor = mainAct.serviceDatabase.query("serviceData"
					, STAT_COLUMNS
					, selection
					, selectionArgs
					, null
					, null
					, null
					);
		}
		// Marked done, so recordResult does not look the mask up again.
		maskLookupDone = true;
		// With duplicates disabled, a valid first scan raises scancount through recordResult.
		boolean autoIncrement = mainAct.activeService.isDuplicatesDisabled();
		boolean wasDuplicate = false;
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToNext();
			message = cursor.getString(cursor.getColumnIndexOrThrow(STAT_COLUMNS[0]));
			String storedValidity = cursor.getString(cursor.getColumnIndexOrThrow(STAT_COLUMNS[2]));
			// A stored validity other than "1" is used as it is. A valid row with scancount above
			// 0 becomes an invalid duplicate when duplicates are disabled. Example: validity "1"
			// and scancount "2" give "0" and "Invalid Duplicate: <message>".
			if (!"1".equals(storedValidity)) {
				validity = storedValidity;
			} else if (mainAct.activeService.isDuplicatesDisabled()) {
				// a valid code that was already scanned is a duplicate
				String scancount = cursor.getString(cursor.getColumnIndexOrThrow(STAT_COLUMNS[1]));
				if (Integer.parseInt(scancount) > 0) {
					validity = "0";
					message = "Invalid Duplicate: " + message;
					wasDuplicate = true;
				} else {
					validity = "1";
				}
			}
		} else if (scanMask != null) {
			// A mask without a row takes status and message from the mask. With addValue a row is
			// inserted with scancount 1, so no increment follows.
			putProperty("mask_matched", scanMask.maskText);
			validity = scanMask.validity;
			message = scanMask.message;
			if (scanMask.addValue) {
				serviceValues.clear();
				serviceValues.put("tid", tid);
				serviceValues.put(STAT_COLUMNS[0], scanMask.message);
				serviceValues.put(STAT_COLUMNS[1], Integer.valueOf(1));
				serviceValues.put(STAT_COLUMNS[2], scanMask.validity);
				try {
					MainActivities.currentInstance.serviceDatabase.insert("serviceData", null, serviceValues);
					putProperty("mask_inserted", "1");
				} catch (Exception x) {
					Log.e("db", "MASK initiated INSERT failed!", x);
				}
				autoIncrement = false;
			}
		} else {
			// No row and no mask means invalid, with the no-match message.
			message = activity.getString(R.string.scan_response_no_match);
			validity = "0";
		}
		// The cursor stays open until recordResult returns.
		recordResult(tid, validity, message, scanParams, autoIncrement, wasDuplicate);
		if (cursor != null) {
			cursor.close();
		}
	}

	/** Display a dialog to enter a barcode by hand. */
	public void showManualEntry() {
		setScanSource(ScanSource.MANUAL_ENTRY);
		if (activity instanceof MainActivities) {
			MainActivities mainSvc = (MainActivities) activity;
			// On the manual tab the keyboard opens there; on an enabled scan tab the manual entry
			// dialog is shown. Other tabs or activities only get the source set.
			if (mainSvc.isCurrentTab("manual")) {
				ManualActivity currentManualTab = ((ManualActivity)
						((MainActivities)activity).getCurrentActivity());
				currentManualTab.showKeyboardDelayed();
			} else if (mainSvc.isCurrentTab("scan") && mainSvc.isTabEnabled("scan")) {
				showDialogOnUi(R.id.scanManual);
			}
		}
	}

	/** Posts the scan to the server (synchronously) and shows the result. */
	public void postScan(LinkedHashMap<String, String> scanParams) {
		// Runs synchronously on ScanThread.
		final HttpRequest request = HttpClientFactory.getInstance().newSession();
		request.setUrl(CustomWebView.buildUrl(MainActivities.currentInstance.activeService, "" + scanParams.get("tid"), MainActivities.currentInstance.activeService.baseUrl));
		request.setMethod("POST");
		request.setCredentials(
				MainActivities.currentInstance.activeService.getAuthUser(),
				MainActivities.currentInstance.activeService.getAuthPassword());
		if (StringUtils.isNonEmptyMap(properties)) {
			scanParams.putAll(properties);
		}
		if (StringUtils.isNotBlank(scanIdNew)) {
			scanParams.put("scanid", scanIdNew);
		}
		// answers and properties are removed before addParams, so they are not sent as raw
		// parameters. They are then put back, answers as a string, for showScanResult.
		Object answers = scanParams.remove("answers");
		String extras = scanParams.remove("properties");
		request.addParams(scanParams);
		scanParams.put("answers", answers.toString());
		scanParams.put("properties", extras);
		request.addParam("device_timestamp", MainActivities.formatDbTimestamp(System.currentTimeMillis()));
		addAnswerRuleParams(request, scanParams);
		// A cancel before or during the request drops the response.
		if (!progressCancelled) {
			ScanResultInfo response;
			request.execute();
			if (!progressCancelled) {
				response = ResponseParser.parseScanResult(request.getResponse(),
						MainActivities.currentInstance.activeService.useRawResponseOnError);
				MainActivities.currentInstance.activeService.setScanPropertiesOverride(response.displayConfig);
				formBuilder.setQuestions(response.hasQuestions() ? response.questions : null);
				scanId = response.scanId;
				// Status "-1" keeps scanIdNew, so a later resend includes it as scanid. Other
				// statuses count as validated scans in the session.
				if ("-1".equals(response.status)) {
					scanIdNew = response.scanId;
				} else {
					TorvoVia.session.currentSession.addScans(0, 1);
				}
				showScanResult(scanParams.get("tid"), response.status, response.text, scanParams);
			}
		}
	}

	public void processManualEntry(String value) {
		setScanSource(ScanSource.MANUAL_ENTRY);
		processScanValue(value);
	}

	public void toggleOnline(View view) {
		MainActivities.currentInstance.online = onlineToggle.isChecked();
		// Dialog id: online with saved scans gives the upload message, online without saved scans
		// the online message, and offline the offline message.
		showDialogOnUi(MainActivities.currentInstance.online ? (MainActivities.countSavedScans() > 0L ?
				R.string.scan_dialog_upload_msg :
				R.string.scan_dialog_online_msg)
		: R.string.scan_dialog_offline_msg);
	}

	public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	Dialog onCreateDialog(int dialogId) {
		// Builds the dialog for each id used with showDialog; onPrepareDialog fills it before
		// display.
		Dialog dialog = null;
		// The questions dialog reuses the response layout with the result, save, next and online
		// parts hidden.
		if (dialogId == R.layout.scan_questions_view) {
			dialog = new ResponseDialog(activity, fullscreenDialogs ?
					R.style.AStyleDialogAsActivityFullscreen : R.style.AStyleDialogAsActivity);
			dialog.setContentView(R.layout.scan_response_view);
			setDialogTitle(dialog, "Placeholder", R.drawable.blank_2);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(cancelListener);
			dialog.findViewById(R.id.codeResponseView).setVisibility(View.GONE);
			dialog.findViewById(R.id.scanSaveButtons).setVisibility(View.GONE);
			dialog.findViewById(R.id.scanNextButtons).setVisibility(View.GONE);
			dialog.findViewById(R.id.scanOnlineToggle).setVisibility(View.GONE);
		} else if (dialogId == R.string.settings_session_info_title) {
			// The shared-answers dialog relabels its buttons as Save and Clear and routes them
			// through questionClickListener.
			dialog = new ResponseDialog(activity, fullscreenDialogs ?
					R.style.AStyleDialogAsActivityFullscreen : R.style.AStyleDialogAsActivity);
			dialog.setContentView(R.layout.scan_response_view);
			setDialogTitle(dialog, "Placeholder", R.drawable.blank_2);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(cancelListener);
			dialog.findViewById(R.id.codeResponseView).setVisibility(View.GONE);
			dialog.findViewById(R.id.scanSaveButtons).setVisibility(View.GONE);
			dialog.findViewById(R.id.scanNextButtons).setVisibility(View.GONE);
			dialog.findViewById(R.id.scanOnlineToggle).setVisibility(View.GONE);
			Button submit = (Button) dialog.findViewById(R.id.submitQues);
			submit.setText(R.string.scan_response_save_btn);
			Button cancel = (Button) dialog.findViewById(R.id.cancelQues);
			cancel.setText(R.string.global_clear);
			cancel.setVisibility(View.VISIBLE);
			questionClickListener = view -> onSharedAnswersClick(view);
		} else if (dialogId == R.layout.scan_response_view || dialogId == R.id.saveScanNow) {
			// Response and save-now dialogs share one construction, and both become
			// validationDialog.
			Context context = activity;
			View responseView = ((LayoutInflater)context.getSystemService("layout_inflater"))
					.inflate(R.layout.scan_response_view, new LinearLayout(context));
			dialog = new ResponseDialog(context, fullscreenDialogs ?
					R.style.AStyleDialogAsActivityFullscreen : R.style.AStyleDialogAsActivity);
			dialog.setContentView(responseView);
			setDialogTitle(dialog, "Validation", 0);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(cancelListener);
			validationDialog = dialog;
			dialog.setOnDismissListener(dismissListener);
		} else if (dialogId == R.string.scan_dialog_online_msg
				|| dialogId == R.string.scan_dialog_offline_msg
				|| dialogId == R.string.scan_dialog_upload_msg) {
			dialog = MainActivities.createModeDialog(activity, dialogId);
			questionsDialog = dialog;
		} else if (dialogId == R.id.scanManual) {
			Context context = activity;
			final View promptView = ((LayoutInflater)context.getSystemService("layout_inflater"))
					.inflate(R.layout.dialog_manual_entry, new LinearLayout(context));
			final EditText input = (EditText) promptView.findViewById(R.id.flowManualEntryValue);
			final CheckBox
				numericCheckBox = (CheckBox) promptView.findViewById(R.id.flowManualEntryNumeric);
			// Both buttons share the listener; only the positive one submits.
			final DialogInterface.OnClickListener submitListener = (d, b) -> onManualEntryClick(input,
				d, b);
			AlertDialog manualInput = new AlertDialog.Builder(activity)
			.setPositiveButton(R.string.kiosk_scan_title, submitListener)
			.setNegativeButton(R.string.global_cancel, submitListener)
			.setTitle(R.string.kiosk_manually_title)
			.create();
			input.setImeOptions(EditorInfo.IME_ACTION_GO);

			input.setOnEditorActionListener(
			(v, actionId, event) -> onManualEditorAction(submitListener,
				manualInput, v, actionId, event));
			manualInput.setView(promptView);
			manualInput.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			// Toggling numeric mode closes the dialog, stores the choice, switches the input type
			// and reopens entry after 100 ms, so onPrepareDialog applies the stored choice.
			numericCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					manualInput.dismiss();
					final boolean integerBox = b;
					MainActivities.currentInstance.numericEntry = integerBox;
					TorvoVia.session.editor.putBoolean(OptionsActivity.getNumericModeKey(), integerBox);
					TorvoVia.session.editor.commit();
					input.setInputType(b ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
					// reopen the entry dialog with the new input type
					Runnable repopulateInput = new Runnable(){
						@Override
						public void run() {
							showManualEntry();
						}
					};
					new Handler().postDelayed(repopulateInput, 100L);
				}
			});
			dialog = manualInput;
		}
		return dialog;
	}

	public void destroy() {
		// Message 3 quits the ScanThread looper.
		if (scanThread != null && scanThread.handler != null) {
			scanThread.handler.sendEmptyMessage(3);
		}
		unregisterScanReceiver();
	}

	/** Free up any hardware locks. */
	public void pause() {
		paused = true;
		if (famocoHandler != null) {
			famocoHandler.pause();
		}
		if (this.dataWedgeHandler != null) {
			this.dataWedgeHandler.disable();
		}
		// Scanning is disabled on the decode component and stopped; stopScanning also saves camera
		// settings.
		if (decodeComponent != null) {
			decodeComponent.enableScanning(Boolean.FALSE);
			stopScanning();
		}
	}

	/**
	 * Prepares a dialog before it is shown.
	 * @param id The id the dialog was created with.
	 * @param dialog The Dialog instance to be displayed.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Errors while preparing are only logged, leaving the dialog as it was.
		try {
			if (id == R.layout.scan_response_view) {
				prepareResponseDialog(dialog);
			} else if (id == R.id.saveScanNow) {
				prepareSaveNowDialog(dialog);
			} else if (id == R.layout.scan_questions_view) {
				prepareQuestionsDialog(dialog, R.string.scan_data_collection_title, R.drawable.ic_state_question_24dp);
				formBuilder.showQuestions(dialog, this, currentCode, activity);
			} else if (id == R.string.settings_session_info_title) {
				prepareQuestionsDialog(dialog, R.string.settings_session_info_title, R.drawable.ic_doc_text_info);
				// Saved answers are grouped by classify before display.
				LinkedHashMap<String, String> classifiedAnswers =
						QaFormBuilder.classify(answers);
				formBuilder.showSharedAnswers(dialog, questionClickListener, classifiedAnswers, activity);
			} else if (id == R.id.scanManual) {
				final EditText input;
				final CheckBox numericCheckBox;
				input = (EditText) dialog.findViewById(R.id.flowManualEntryValue);
				numericCheckBox = (CheckBox) dialog.findViewById(R.id.flowManualEntryNumeric);
				if (numericCheckBox != null &&
						(MainActivities.currentInstance != null)) {
					numericCheckBox.setChecked(MainActivities.currentInstance.numericEntry);
				}
				// The input is cleared for each new entry.
				manualInputField = input;
				if (input != null) {
					input.setText("");
				} else {
					TorvoVia.reportMissingView(activity, R.id.scanManual);
				}
			}
		} catch (Exception x) {
			Log.e("readr", "Trouble Preparing response!", x);
		}
	}

	/** Enable scanning services and processing. */
	public void resume() {
		// Both flags are cleared before updateSettings, which skips engine work while paused.
		receiverPaused = false;
		paused = false;
		updateSettings();
		if (famocoHandler != null) {
			famocoHandler.resume();
		}
		if (this.dataWedgeHandler != null) {
			this.dataWedgeHandler.enable();
		}
		// Decoding is re-enabled only on supported devices.
		if (decodeComponent != null && com.torvovia.libs.scanengine.ScanEngine.isSupported(activity)) {
			decodeComponent.enableScanning(Boolean.TRUE);
		}
	}

	public void prepareResponseDialog(Dialog dialog) {
		MainActivities mainSvc = MainActivities.currentInstance;
		setupResponseDialog(dialog);
		String title = null;
		int iconId;
		int statusCode = 0;
		// Status "1" maps to success, "0" to failure, and anything else to warning with status
		// code -1.
		if ("1".equals(mainSvc.scanStatus)) {
			statusCode = 1;
			iconId = R.drawable.ic_state_success_24dp;
		} else if ("0".equals(mainSvc.scanStatus)) {
			iconId = R.drawable.ic_state_failure_24dp;
		} else {
			iconId = R.drawable.ic_state_warning_24dp;
			// Save and retry buttons replace the next and answer controls; online-only services
			// lose the save button.
			if (mainSvc.online) {
				// the scan could not be sent: offer to save it to the device or try again
				title = mainSvc.activeService.statusTitle(R.string.global_error, activity);
				// setupResponseDialog has already rendered the text, so this only changes the
				// stored result text.
				setResultText(activity.getString(R.string.scan_response_recorded_to_device));
				dialog.findViewById(R.id.scanSaveButtons).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.scanNextButtons).setVisibility(View.GONE);
				dialog.findViewById(R.id.qNaSubmitCancelButtons).setVisibility(View.GONE);
				dialog.findViewById(R.id.answerQuestionsView).setVisibility(View.GONE);
				Button saveScan = (Button) dialog.findViewById(R.id.saveScanNow);
				if (mainSvc.activeService.onlineOnly) {
					saveScan.setVisibility(View.GONE);
				} else {
					saveScan.setVisibility(View.VISIBLE);
					saveScan.setOnClickListener(this);
				}
				((Button) dialog.findViewById(R.id.tryScanAgain)).setOnClickListener(this);
				View sharedView = dialog.findViewById(R.id.answerQuestionsView);
				if (sharedView != null) {
					sharedView.setVisibility(View.GONE);
				}
			}
			statusCode = -1;
		}
		int bgColor = mainSvc.activeService.statusColor(statusCode, activity);
		scanResponseRoot.findViewById(R.id.scanResponseRoot).setBackgroundColor(bgColor);
		TorvoVia.tintPageTitle(dialog);
		title = title != null ? title : mainSvc.activeService.statusTitle(statusCode, activity);
		// Passing -1 clears the icon in setDialogTitle.
		setDialogTitle(dialog, title, !mainSvc.activeService.isStatusIconHidden() ? iconId : -1);
		validationDialog = dialog;
		dialog.setOnDismissListener(dismissListener);
	}

	public void setupResponseDialog(Dialog dialog) {
		MainActivities mainSvc = MainActivities.currentInstance;
		((Button) dialog.findViewById(R.id.nextScan)).setOnClickListener(this);
		((Button) dialog.findViewById(R.id.doneScan)).setOnClickListener(this);
		final Button printButton = (Button)dialog.findViewById(R.id.printButton);
		printButton.setOnClickListener(this);
		printButton.setVisibility(
				!mainSvc.activeService.hasMobiprintScript() ? View.GONE : View.VISIBLE);
		this.scanResponseRoot = dialog.findViewById(R.id.scanResponseRoot);
		this.valueLabel = (TextView) dialog.findViewById(R.id.scanValueLabel);
		this.valueView = (TextView) dialog.findViewById(R.id.scanValue);
		setupLabel("value_label", dialog.findViewById(R.id.scanValueLayout), mainSvc.activeService);
		this.responseWebView = (CustomWebView) dialog.findViewById(R.id.scanResponseCWV);
		setupLabel("response_label", dialog.findViewById(R.id.scanResponseLayout), mainSvc.activeService);
		this.onlineToggle = (CheckBox) dialog.findViewById(R.id.scanOnlineToggle);
		onlineToggle.setOnClickListener(this);
		onlineToggle.setVisibility(View.GONE);
		// On-device services force offline mode.
		if (mainSvc.activeService.isOnDevice()) {
			onlineToggle.setChecked(false);
			mainSvc.online = false;
		} else {
			onlineToggle.setChecked(mainSvc.online);
			// In auto-save or offline mode the save and retry buttons are disabled.
			boolean softHold = isAutoSaveMode() || isOfflineMode();
			Button saveListItem = (Button) dialog.findViewById(R.id.saveScanNow);
			if (saveListItem != null) {
				saveListItem.setEnabled(!softHold);
			}
			Button retry = (Button) dialog.findViewById(R.id.tryScanAgain);
			if (retry != null) {
				retry.setEnabled(!softHold);
			}
		}
		showResponse(mainSvc.resultText);
		valueView.setText(mainSvc.scanValue);
		linkifyMarketLink(mainSvc.scanValue, valueView);
		if (continueScanning) {
			showAnswerControls(dialog, false, true);
		} else {
			// Questions appear when the service shows results for this status or the server sent
			// questions, and that sets editMode.
			if (mainSvc.activeService.shouldShowResult(mainSvc.scanStatus) || formBuilder.hasQuestions()) {
				editMode = true;
				dialog.setOwnerActivity(activity);
				formBuilder.showResponseQuestions(dialog, this, mainSvc.scanValue, mainSvc.scanStatus, mainSvc.resultText, activity);
			}
			// Example: editMode true while online, recorded to device and not yet lastRecorded
			// gives noQs true, so the answers are not editable.
			boolean
				noQs = (!editMode || (mainSvc.online && recordedToDevice && !lastRecorded));
			showAnswerControls(dialog, !noQs, false);
		}
	}

	public void prepareSaveNowDialog(Dialog dialog) {
		setupResponseDialog(dialog);
		MainActivities mainSvc = MainActivities.currentInstance;
		String title = mainSvc.activeService.statusTitle(-1, activity);
		int iconId;
		// The title starts with the "-1" status title and adds the actual one; for "0" it reads
		// "<-1 title> / <0 title>".
		int statusCode = -1;
		if ("1".equals(mainSvc.scanStatus)) {
			statusCode = 1;
			title += " / " + mainSvc.activeService.statusTitle(1, activity);
			iconId = R.drawable.ic_state_success_24dp;
		} else if ("0".equals(mainSvc.scanStatus)) {
			iconId = R.drawable.ic_state_failure_24dp;
			statusCode = 0;
			title += " / " + mainSvc.activeService.statusTitle(0, activity);
		} else {
			iconId = R.drawable.ic_state_warning_24dp;
		}
		int bgColor = mainSvc.activeService.statusColor(statusCode, activity);
		scanResponseRoot.findViewById(R.id.scanResponseRoot).setBackgroundColor(bgColor);
		TorvoVia.tintPageTitle(dialog);
		setDialogTitle(dialog, title, iconId);
		showResponse(mainSvc.resultText);
		validationDialog = dialog;
		dialog.setOnDismissListener(dismissListener);
	}

	/**
	 * Processes a scanned or entered value and starts validating it.
	 * @param rawData The value scanned or entered.
	 */
	public void processScanValue(String rawData) {
		final String cleanData = stripNulls(rawData);
		if (EmergencyMode.isEngineActive()) {
			TorvoVia.trackEvent("Emergency Mode - Scanning", TorvoVia.getAnalyticsParams());
		}
		// With shared submit, stored answers that carry a message open the shared-answers dialog
		// first and this scan waits. Otherwise the stored answers seed the next scan's answers.
		if (MainActivities.currentInstance.activeService != null
				&& MainActivities.currentInstance.activeService.hasSharedSubmit) {
			SharedQaStore store = SharedQaStore.load(
					MainActivities.currentInstance.activeService);
			if (store != null) {
				if (store.getMessageRes() != -1) {
					showSharedAnswersDialog(store, true, rawData);
					return;
				} else {
					savedAnswers = store.answers;
				}
			}
		}
		// A required location without a valid fix blocks the scan and asks for a location update.
		if (MainActivities.locationService != null && MainActivities.locationService.isRequired() && !MainActivities.locationService.hasValidFix) {
			showToast(R.string.scan_location_invalid, Toast.LENGTH_LONG);
			MainActivities.locationService.requestUpdate();
		} else if (cleanData != null && cleanData.trim().equals("")) {
			// Blank input is rejected and scanning resumes after 500 ms; a null value falls
			// through to processing.
			Toast.makeText(activity, R.string.global_invalid_barcode, Toast.LENGTH_LONG).show();
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					resumeScanning();
				}}, 500L);
		} else {
			// Moves the sync task's next scan index from 0 to 1; dismissListener later resets it.
			if (MainActivities.currentInstance != null && MainActivities.currentInstance.syncTask != null && MainActivities.currentInstance.syncTask.getNextScanIndex() == 0) {
				MainActivities.currentInstance.syncTask.setNextScanIndex(1);
			}
			// Processing continues on ScanThread through message 0.
			setCurrentCode(cleanData);
			showProgress(0);
		}
	}

	boolean usesHardwareScanner() {
		return primary && MainActivities.currentInstance != null &&
				MainActivities.currentInstance.activeService != null && MainActivities.currentInstance.activeService.blockCameraScan;
	}

	public void setScanSource(ScanSource captureType) {
		this.scanSource = captureType;
	}

	/** In kiosk mode the scan dialogs fill the screen. */
	void setKioskActive(boolean kioskActive) {
		this.fullscreenDialogs = kioskActive;
	}

	/** Called when the scan input is closed. */
	protected void onScanDialogClosed(boolean enginePaused) {
	}

	void attach(ScanActivity scanner, SEDecodeComponent scanControl) {
		this.scanActivity = scanner;
		this.decodeComponent = scanControl;
	}

	public boolean isDialogShowing() {
		return (responseDialog != null && responseDialog.isShowing()) || progressDialog != null && progressDialog.isShowing()
				|| validationDialog != null && validationDialog.isShowing()
				|| questionsDialog != null && questionsDialog.isShowing();
	}

	void startCameraScan() {
		// Checks run in this order: blocked camera, permission (not needed with FamocoHandler),
		// FamocoHandler, shared engine, and finally a no-engine message.
		if (MainActivities.currentInstance.activeService.blockCameraScan) {
			return;
		}
		if (famocoHandler == null && !TorvoViaApp.requestPermission("android.permission.CAMERA", activity, true)) {
			return;
		}
		try {
			setScanSource(ScanSource.CAMERA_SCAN);
			if (famocoHandler != null) {
				decoderType = ScanEngineType.FAMOCO;
				famocoHandler.startScan();
				return;
			}
			// If the engine is not ready, the scan dialog closes and the engine is prepared in the
			// background; no scan starts this time.
			if (usesSwiftEngine()) {
				if (!isEngineReady()) {
					onScanDialogClosed(false);
					new Thread(startEngineRunnable).start();
				} else {
					decoderType = ScanEngineType.SWIFT;
					configureEngine();
					// A true result from startDecoding closes the scan dialog with enginePaused
					// true.
					if (CRDecoderActivity.startDecoding(activity, engine, decodeComponent)) {
						onScanDialogClosed(true);
					}
				}
				return;
			}
			StringUtils.showMessage(activity,
				activity.getString(R.string.global_alert),
				activity.getString(R.string.scan_dialog_no_scan_engine),
				false, true);
			onScanDialogClosed(true);
		} catch (ActivityNotFoundException x) {
			// Without a capture activity, manual entry is offered instead.
			Log.e("readr", "No CaptureActivity for Camera Scan", x);
			onScanDialogClosed(false);
			showManualEntry();
		} catch (Exception x) {
			Log.e("readr", "Unknown Camera Scan Trouble", x);
		}
	}

	boolean usesSwiftEngine() {
		return primary && MainActivities.currentInstance != null &&
				MainActivities.currentInstance.activeService != null && MainActivities.currentInstance.activeService.usesExternalDecoder();
	}

	void onBarcodeScanned(String scanMessage, String barcodeFormat) {
		// A result with no known source is treated as a camera scan after a warning toast.
		if (scanSource == null) {
			showToast(R.string.scan_inconsistent_service_state, Toast.LENGTH_LONG);
			scanSource = ScanSource.CAMERA_SCAN;
		}
		this.barcodeFormat = barcodeFormat;
		processScanValue(scanMessage);
	}

	void reopenSharedAnswers() {
		openSharedAnswers(false);
	}

	@Override
	public void onClick(View v) {
		if (MainActivities.restartApp(false, "Scanner.onClick")) {
			return;
		}
		if (MainActivities.currentInstance.activeService == null) {
			return;
		}
		// Buttons: submit answers, cancel or done (delete when allowed, else close), next, online
		// toggle, retry (message 2), save now, and print.
		if (v.getId() == R.id.submitQues) {
			submitQuestions(v);
		} else if (v.getId() == R.id.cancelQues ||
				v.getId() == R.id.doneScan) {
			if (canDeleteScan()) {
				if (deleteScan()) {
					onScanDeleted(validationDialog);
				}
			} else {
				dismissDialogs();
			}
		} else if (v.getId() == R.id.nextScan) {
			resumeScanning();
		} else if (v.getId() == R.id.scanOnlineToggle) {
			toggleOnline(v);
		} else if (v.getId() == R.id.tryScanAgain) {
			if (validationDialog != null) {
				validationDialog.dismiss();
			}
			showProgress(2);
		} else if (v.getId() == R.id.saveScanNow) {
			saveScanNow(validationDialog);
		} else if (v.getId() == R.id.printButton) {
			// Print builds the same scan record used for custom validation and hands it to the
			// service's print format.
			MainActivities main = MainActivities.currentInstance;
			String scanTId = main.scanValue;
			String scanStatus = main.scanStatus;
			String scanMessage = main.resultText;
			String jFormattedData = QaFormBuilder.serializeAnswers(answers);
			String scanProperties = buildProperties(false);
			JSONObject request = CustomValidator.createScanRecord(scanTId, scanStatus, scanMessage, jFormattedData, scanProperties,
					main.activeService);
			main.activeService.printFormat(activity, request);
		}
	}

	/** Stores the camera settings the user changed while scanning. */
	@Override
	public void onStatusChanged(boolean closeDialog) {
		if (closeDialog) {
			onScanDialogClosed(false);
		}
		if (engine != null) {
			// Flash state, camera setting and zoom changed in the engine are written back to
			// preferences, and flashOn is updated in the same call.
			if (flashOn != engine.isFlashOn()) {
				OptionsActivity.setBooleanPref("flashlight",
					flashOn = engine.isFlashOn());
			}
			if (CRDecoderActivity.hasCameraSetting(engine)) {
				OptionsActivity.putCameraSetting(
						CRDecoderActivity
								.getCameraSetting(engine));
			}
			if (engine.hasZoom()) {
				OptionsActivity.putServiceInt("zoompercent",
						engine.getZoomPercent());
			}
		}
	}

	void stopScanning() {
		onStatusChanged(true);
		CRDecoderActivity.stopDecoding(engine, decodeComponent);
	}

	void openSharedAnswers(boolean showSavedToast) {
		if (MainActivities.currentInstance != null &&
				(MainActivities.currentInstance.activeService != null)) {
			SharedQaStore store = SharedQaStore.load(
					MainActivities.currentInstance.activeService);
			if (store != null) {
			    showSharedAnswersDialog(store, showSavedToast, null);
			}
		}
	}

	@Override
	public void onBarcodesDecoded(com.torvovia.libs.scanengine.DecodedBarcode[] results) {
		// Decoding is stopped first.
		if (decodeComponent != null) {
			stopScanning();
		}
		if (results != null && results.length > 0) {
			String displayBarcode;
			String barcodeFormat;
			AppSettings service = MainActivities.currentInstance.activeService;
			// In DEFAULT or FRAMING mode a service barcode rule must match the results. A miss
			// restarts the camera, and a match supplies the text and symbology.
			if (service != null && service.barcodeRule != null &&
				(
					engine.getScannerMode() == com.torvovia.libs.scanengine.ScanEngine.ScannerMode.DEFAULT
				||
				engine.getScannerMode() == com.torvovia.libs.scanengine.ScanEngine.ScannerMode.FRAMING
				))
			{
				if (!service.barcodeRule.match(results)) {
					startCameraScan();
					return;
				}
				BarcodeRule rule = service.barcodeRule;
				displayBarcode = rule.resultText;
				barcodeFormat = rule.resultSymbology;
			} else {
				// Without a rule the first result is used.
				displayBarcode = results[0].getData();
				barcodeFormat = results[0].getSymbologyName();
			}
			if (displayBarcode != null) {
				vibrate(activity);
				onBarcodeScanned(displayBarcode, barcodeFormat);
				return;
			}
		}
		// When nothing usable was decoded, currentCode is nulled and the scan dialog is closed.
		currentCode = null;
		onScanDialogClosed(false);
	}

	/**
	 * Runs the service's post validation on a scan before it is sent.
	 * @return true if the validation stopped the submission.
	 */
	boolean runPostValidation(final AppSettings service, final LinkedHashMap<String, String> scanResult, String scanProperties, boolean interactive, boolean beforeSubmit) {
		// Sends the scan through custom validation as a CREATE before submission. An error message
		// lands in pendingAlert, is shown when interactive, and makes the method return true.
		// Otherwise the tid is replaced, status and text only when present in the input, answers
		// when the resolved JSON differs, and properties when merged ones come back.
		String resultText = scanResult.get("ResultText");
		String scanStatus = scanResult.get("ScanStatus");
		String json = scanResult.get("answers");
		JSONObject request = CustomValidator.createCloudScanRecord(scanResult.get("tid"), scanStatus, resultText, json, scanProperties, service, beforeSubmit);
		CustomValidator.SubmitMode submitMode = CustomValidator.SubmitMode.CREATE;
		JSONObject response = service.customValidate(request, submitMode);
		// A null response leaves scanResult untouched and returns false.
		if (response != null) {
			if ((pendingAlert = CustomValidator.getErrorMessage(response)) != null) {
				if (interactive) {
					showPendingAlert();
				}
				return true;
			}
			scanResult.put("tid", CustomValidator.getTid(response, scanResult.get("tid")));
			if (scanStatus != null) {
				scanResult.put("ScanStatus", CustomValidator.getStatus(response));
			}
			if (resultText != null) {
				scanResult.put("ResultText", CustomValidator.getScanResponse(response, resultText));
			}
			String json2 = CustomValidator.resolveScanValue(json, request, response, submitMode);
			if (!json.equals(json2)) {
				scanResult.put("answers", json2);
				answers = QaFormBuilder.parseAnswersWithPrefix(json2, false);
			}
			JSONObject jsonProps = CustomValidator.mergeProperties(request, response);
			if (jsonProps != null) {
				properties.clear();
				try { properties.putAll(StringUtils.toMap(jsonProps)); }
				catch (JSONException ignored) {}
				scanResult.put("properties", buildProperties(false));
			}
		}
		return false;
	}

	protected boolean deleteScan() {
		MainActivities mainSvc = MainActivities.currentInstance;
		SQLiteDatabase deviceDatabase = mainSvc.scansDatabase;
		if (deviceDatabase == null) {
			Toast.makeText(activity, "Database Not Available!", Toast.LENGTH_LONG).show();
		} else if (scanTimestamp == null) {
			Toast.makeText(activity, R.string.global_no_scan_id, Toast.LENGTH_LONG).show();
		} else if (deviceDatabase.delete("scanData", "tid=? AND timestamp=?",
				new String[] { mainSvc.scanValue, scanTimestamp }) > 0) {
			// The matching serviceData scancount drops by one, but not below zero.
			decrementScanCount(MainActivities.currentInstance.scanValue);
			if (MainActivities.currentInstance.soundEnabled && trashPlayer != null) {
				trashPlayer.play();
			}
			if (scanActivity != null) {
				scanActivity.runOnUiThread(refreshRunnable);
			}
			return true;
		} else {
			Toast.makeText(activity, R.string.scan_failed_to_delete_scan, Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/** How the current scan was captured. */
	enum ScanSource {
		/**
		 * SIMULATION_SCAN has no case in getCaptureType and reports unknown_capture_type.
		 */
		CAMERA_SCAN, MANUAL_ENTRY, KEYBOARD_WEDGE, SEARCH_SUBMIT, NFC_READ, BLUETOOTH_SCAN, SIMULATION_SCAN, SCAN_LINK, NFC_WRITE, NFC_READ_WRITE
	}

	/** Engine used for a camera scan. */
	enum ScanEngineType {
		/**
		 * startCameraScan sets FAMOCO or SWIFT, and getScanEngineName maps the value through
		 * BarcodeSymbologies.
		 */
		SWIFT, FAMOCO, BASIC
	}

	/**
	 * Handles the scan processing messages off the UI thread:
	 * 0 process scan, 1 next scan, 2 submit scan, 3 quit, 4 auto save.
	 */
	class ScanThread extends Thread {
		/**
		 * Created in run after Looper.prepare, so it is null until the thread has begun running.
		 */
		Handler handler;
		/**
		 * Resumes only while the result dialog is showing and the mode dialog is not, so a late
		 * message does nothing after the user has moved on.
		 */
		Runnable nextScanRunnable = new Runnable() {
			@Override
			public void run() {
				if (validationDialog != null && validationDialog.isShowing()
						&& (questionsDialog == null || !questionsDialog.isShowing())) {
					resumeScanning();
				}
			}
		};
		/**
		 * When the result shows questions, savedToDevice is false and no next-scan message is
		 * sent; only auto save may run. The delay is 1000 ms in auto-next mode and 500 ms
		 * otherwise.
		 */
		Runnable autoNextRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					MainActivities mainSvc = MainActivities.currentInstance;
					AppSettings settings;
					boolean hasQuestions = (
							(mainSvc != null && (settings = mainSvc.activeService) != null
							&& settings.shouldShowResult(mainSvc.scanStatus))
							|| (formBuilder != null && formBuilder.hasQuestions())
						);
					scheduleAutoNext(!hasQuestions, isAutoNextMode() ? 1000 : 500);
				} catch (Exception x) {
					Log.e("readr", "Trouble with Scanner.runAutoNext", x);
					TorvoVia.trackEvent("runAutoNext", null);
				}
			}
		};
		Runnable scheduleNextRunnable = () -> scheduleNext();
		/**
		 * Forces the next scan after 500 ms, regardless of manual next mode.
		 */
		Runnable forceNextRunnable = new Runnable() {
			@Override
			public void run() {
				scheduleAutoNext(true, 500, true);
			}
		};

		private void scheduleNext() {
			scheduleAutoNext(true, MIN_SCAN_DELAY);
		}

		/**
		 * Each of these OnUi methods runs its runnable on the activity's UI thread, or directly
		 * when there is no activity.
		 */
		public void forceNextOnUi() {
			if (activity != null) {
				activity.runOnUiThread(forceNextRunnable);
			} else {
				forceNextRunnable.run();
			}
		}

		public void autoNextOnUi() {
			if (activity != null) {
				activity.runOnUiThread(autoNextRunnable);
			} else {
				autoNextRunnable.run();
			}
		}

		public void scheduleAutoNext(boolean savedToDevice, int delayMillis) {
			scheduleAutoNext(savedToDevice, delayMillis, false);
		}

		/**
		 * Chooses between auto save (message 4) and next scan (message 1). Example: a service
		 * autoNextDelayMs of 0 gives a delay of 1 ms, and -1 keeps the passed delay.
		 */
		public void scheduleAutoNext(boolean savedToDevice, int delayMillis, boolean forceAutoSync) {
			MainActivities mainSvc = MainActivities.currentInstance;
			boolean submitHandler = mainSvc != null && "1".equals(mainSvc.scanStatus);
			boolean customDelay = mainSvc != null && mainSvc.activeService != null && mainSvc.activeService.autoNextDelayMs > -1;
			if (customDelay) {
				delayMillis = Math.max(1, mainSvc.activeService.autoNextDelayMs);
			}
			// A scan whose status is not "1" and that should be auto saved gets message 4 instead
			// of advancing.
			if (!submitHandler && shouldAutoSave()) {
				handler.sendEmptyMessageDelayed(4, delayMillis);
				return;
			}
			// Any auto-next condition, or a forced call, allows advancing.
			boolean autoNext = forceAutoSync
					|| isOnlineAutoNext()
					|| isLocalAutoNext()
					|| isRecordedOffline()
					|| isSavedInAutoSaveMode();
			// Scans recorded offline count as saved while online, and the default 500 ms delay
			// becomes 750 ms.
			if (isRecordedOffline()) {
				if (MainActivities.currentInstance.online) {
					savedToDevice = true;
				}
				if (!customDelay && delayMillis == MIN_SCAN_DELAY) {
					delayMillis = 750; // allow some time for the user to reach controls
				}
			}
			// A next scan needs three things: not manual mode (unless forced), a valid status or
			// an auto-next condition, and savedToDevice.
			if ((!isManualNextMode() || forceAutoSync) && (submitHandler || autoNext) && savedToDevice) {
				autoNextPending = false;
				handler.sendEmptyMessageDelayed(1, delayMillis);
			}
		}

		public void scheduleNextOnUi() {
			if (activity != null) {
				activity.runOnUiThread(scheduleNextRunnable);
			} else {
				scheduleNextRunnable.run();
			}
		}

		@Override
		public void run() {
			// The handler is created on this thread's looper, so every message runs here, one at a
			// time and in order.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						// Message 0 processes the scan, hides the spinner, then decides on auto
						// next.
						if (msg.what == 0) {
							processScan();
							dismissDialog(progressDialog);
							autoNextOnUi();
						} else if (msg.what == 1) {
							if (activity != null) {
								activity.runOnUiThread(nextScanRunnable);
							} else {
								nextScanRunnable.run();
							}
						} else if (msg.what == 2) {
							// Message 2 submits the scan; an alert from validation stops here
							// before the form is closed and before auto next.
							submitScan(currentCode, answers);
							dismissDialog(progressDialog);
							if (showPendingAlert()) {
								return;
							}
							if (null != savingDialog) {
								savingDialog.dismiss();
								savingDialog = null;
							}
							autoNextOnUi();
						} else if (msg.what == 3) {
							// Message 3 stops the loop; quitSafely on API 18 and later still
							// delivers messages already due, while quit drops them.
							Looper looper = Looper.myLooper();
							if (looper != null) {
								if (TorvoVia.sdkVersion >= 18) {
									looper.quitSafely();
								} else {
									looper.quit();
								}
							}
						} else if (msg.what == 4) {
							// Message 4 is ignored when no result dialog is showing. Otherwise it
							// saves on the UI thread if a save is still needed, then re-evaluates
							// auto next.
							if (validationDialog == null || !validationDialog.isShowing()) {
								return;
							}
							if (shouldAutoSave()) {
								if (activity != null) {
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											saveScanNow(validationDialog);
										}
									});
								} else {
									saveScanNow(validationDialog);
								}
							}
							autoNextOnUi();
						}
					} catch (Exception x) {
						Log.e("readr", "Trouble Handling Scanner Message", x);
					}
				}
			};
			Looper.loop();
		}
	}

	/** Result of a scan request to the server. */
	static class ScanResultInfo {
		/**
		 * Status values used here are "1", "0" and "-1"; updateAnswers and submitAnswers treat any
		 * other value as an error.
		 */
		String status;
		String text;
		String scanId;
		LinkedList<Question> questions;
		JSONObject displayConfig;

		public ScanResultInfo(String status, String text, String scanId) {
			this.status = status;
			this.text = text;
			this.scanId = scanId;
			this.questions = new LinkedList<>();
			this.displayConfig = null;
		}

		public void addQuestion(Question q) {
			// A question defaults to the post_submit condition and takes missing details from the
			// service's question with the same id when it has no decoderJson. Its autofill text
			// defaults to empty.
			if (q.condition == null) {
				q.condition = "post_submit";
			}
			if (q.decoderJson == null) {
				MainActivities mainAct = MainActivities.currentInstance;
				if (mainAct != null && mainAct.activeService != null) {
					q.merge(mainAct.activeService.getQuestion(q.id));
				}
			}
			if (q.autofillText == null) {
				q.autofillText = "";
			}
			questions.add(q);
		}

		public boolean hasQuestions() {
			return questions.size() > 0;
		}

		@Override
		public String toString() {
			return "status=" + status + ", scanId=" + scanId + ", text=" + text + ", questions=" + questions + ", displayConfig=" + displayConfig;
		}
	}

	/** Dialog that remembers whether it is cancelable. */
	static class ResponseDialog extends Dialog {
		/**
		 * Tracks the flag given to setCancelable, so setupBackButton can ask whether the back
		 * control should prompt first.
		 */
		private boolean cancelable = true;
		ResponseDialog(Context context, int themeResId) {
			super(context, themeResId);
		}
		public boolean isCancelable() {
			return this.cancelable;
		}
		@Override
		public void setCancelable(boolean flag) {
			super.setCancelable(flag);
			this.cancelable = flag;
		}
	}
}
