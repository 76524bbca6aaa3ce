/*
 * Drives the kiosk overlay of the scan activity. It reads the kiosk config from the active
 * service, shows the kiosk web page, hides the tab bar, optionally pins the screen, and asks for a
 * PIN before leaving. kioskActive is the central state. refreshUi pushes it to the title bar, the
 * views, the scanner, the lock task and a saved preference. onConfigChanged applies a new config,
 * toggleKiosk and onClick handle input, and requestConfig logs in again on a background thread
 * once the session timeout has passed.
 */
package com.velsavan.app.texasjasmine;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ScanHistory implements View.OnClickListener {

	ScanActivity activity;
	CustomWebView webView;

	View updatingView;
	View kioskView;
	View homeView;
	View pinPadView;
	TextView pinInput;
	TextView pinLabel;
	View titleBackView;
	View titleMenuView;

	ImageView leftIcon;
	ImageView rightIcon;

	private boolean kioskActive;
	private String kioskPin;
	private JSONObject kioskConfig;
	private String webifyUrl;
	private String kioskName;
	private boolean stopAutoNext;
	private boolean numericInput;
	private boolean screenPinning;
	private double sessionRefreshTimeout;
	private String scansLabel;
	/**
	 * A single thread that runs only the PIN pad timeout. timeoutTask posts its work back to the
	 * UI thread, because Android views may only be changed there.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	ScheduledFuture<?> pinTimer = null;
	Runnable timeoutTask;


	public ScanHistory(ScanActivity activity) {
		this.activity = activity;
		this.kioskView = activity.findViewById(R.id.kioskModeView);
		this.homeView = this.activity.findViewById(R.id.kioskModeHome);
		this.pinPadView = this.activity.findViewById(R.id.kioskModePinPad);
		this.updatingView = this.activity.findViewById(R.id.kioskModeUpdating);
		this.pinInput = (TextView) this.activity.findViewById(R.id.kioskModePinInput);
		this.pinLabel = (TextView) this.activity.findViewById(R.id.kioskModePinLabel);
		this.webView = (CustomWebView) this.activity.findViewById(R.id.kioskModeWebView);
		this.webView.setEnabled(false); // no touch support

		// The title views come from the main activity's window. refreshUi uses them without null
		// checks.
		Window window = MainActivities.currentInstance.getWindow();
		if(window != null) {
			titleBackView = (View) window.findViewById(R.id.appTitleBack);
			titleMenuView = (View) window.findViewById(R.id.appTitleMenu);

			if(titleMenuView != null) {
				rightIcon = (ImageView) titleMenuView.findViewById(R.id.appTitleRightIcon);
			}
			if(titleBackView != null) {
				leftIcon = (ImageView) titleBackView.findViewById(R.id.appTitleLeftIcon);
			}
		}

		// Routes the scan button, the backspace, the ten digit buttons and the submit button to
		// onClick.
		for(int id : new int[] {
			R.id.kioskModeScanAction,
			R.id.kioskModePinBackspace,
			R.id.kioskModePin1,
			R.id.kioskModePin2,
			R.id.kioskModePin3,
			R.id.kioskModePin4,
			R.id.kioskModePin5,
			R.id.kioskModePin6,
			R.id.kioskModePin7,
			R.id.kioskModePin8,
			R.id.kioskModePin9,
			R.id.kioskModePin0,
			R.id.kioskModePinSubmit
		}) {
			this.kioskView.findViewById(id).setOnClickListener(this);
		}

		timeoutTask = new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hidePinPad();
					}
				});
			}
		};
	}

	boolean isUpdating() {
		return updatingView.getVisibility() == View.VISIBLE;
	}

	private void returnToServices() {
		kioskActive = false;
		kioskConfig = null;
		refreshUi();
		if(MainActivities.currentInstance != null) {
			MainActivities.currentInstance.switchTab("services");
		}
	}

	private void setTabBarHidden(boolean hidden) {
		if(MainActivities.currentInstance != null) {
			MainActivities.currentInstance.getTabWidget().setVisibility(hidden?View.GONE:View.VISIBLE);
		}
	}

	private void setUpdatingVisible(boolean isUpdating) {
		updatingView.setVisibility(isUpdating ? View.VISIBLE : View.GONE);
	}

	private void applyConfig(AppSettings config) {
		// Counts as changed when either config is null, the service id differs, or the two JSON
		// texts differ. For example, the same id with identical JSON text returns early and leaves
		// kioskActive as it is.
		boolean changed = (config == null || kioskName == null || !kioskName.equals(config.id))
			|| (kioskConfig == null || config.kioskModeConfig == null || !kioskConfig.toString().equals(config.kioskModeConfig.toString()));
		if(!changed) return;

		kioskConfig = config == null ? null : config.kioskModeConfig;
		kioskName = config == null ? null : config.id;
		kioskPin = kioskConfig.optString("pin", null);
		webifyUrl = kioskConfig.optString("webify", "<curl>www://kiosk_default.html</curl>");
		stopAutoNext = kioskConfig.optBoolean("stop_auto_next");
		screenPinning = kioskConfig.optBoolean("android_screen_pinning");
		sessionRefreshTimeout = kioskConfig.optDouble("session_refresh_timeout", 0);
		scansLabel = kioskConfig.optString("scans_label", null);

		// "manual_input" may hold the string "numeric" or a boolean. optString returns an empty
		// string for a missing key, so the boolean read is the fallback.
		if(kioskConfig.optString("manual_input").equalsIgnoreCase("numeric")) {
			numericInput = true;
		} else {
			numericInput = kioskConfig.optBoolean("manual_input");
		}

		if(kioskConfig == null) {
			kioskView.setVisibility(View.GONE);
		} else {
			kioskView.setVisibility(View.VISIBLE);
			if(changed) {
				// Loads the kiosk page for this service and turns kiosk mode on.
				webView.loadServiceUrl(webifyUrl, config);
				kioskActive = true;
			}
		}
	}

	private void refreshUi() {
		// title bar
		setTabBarHidden(kioskActive);
		titleMenuView.setOnClickListener(this);
		titleMenuView.setVisibility(View.VISIBLE);
		rightIcon.setImageResource(kioskActive ? R.drawable.ic_nav_lock_white_24dp : R.drawable.ic_nav_lock_open_white_24dp);
		// In numeric input mode the back button becomes a manual-entry pencil while the kiosk is
		// active. Otherwise the back button is hidden while the kiosk is active.
		if(numericInput) {
			titleBackView.setOnClickListener(this);
			leftIcon.setImageResource(kioskActive ? R.drawable.ic_nav_edit_pencil_24dp : R.drawable.ic_nav_arrow_back_white_24dp);
		} else {
			leftIcon.setImageResource(R.drawable.ic_nav_arrow_back_white_24dp);
			titleBackView.setVisibility(kioskActive ? View.GONE : View.VISIBLE);
		}

		homeView.setVisibility(kioskActive ? View.VISIBLE : View.GONE);
		// Each refresh hides the PIN pad and clears any digits typed so far.
		pinPadView.setVisibility(View.GONE);
		pinLabel.setText(R.string.kiosk_enter_pin_title);
		pinInput.setText("");

		ScanEngine2 scanner = activity.scanner;
		if(scanner != null) {
			scanner.setKioskActive(kioskActive);
		}

		updateLockTask(kioskActive);
		saveKioskState(kioskActive);
	}

	private void resetPinTimer() {
		if (pinTimer != null) {
			pinTimer.cancel(true);
		}
		// Cancels the pending timeout first, so the pad hides 7 seconds after the last key press.
		pinTimer = scheduler.schedule(timeoutTask, 7, TimeUnit.SECONDS);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void updateLockTask(boolean keepOpen) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MainActivities.currentInstance != null) {
			// Pins the screen only when the kiosk is active and the config asks for pinning. In
			// every other case an existing pin is released.
			if(keepOpen && screenPinning) {
				if(!isInLockTaskMode()) MainActivities.currentInstance.startLockTask();
			} else {
				if(isInLockTaskMode()) MainActivities.currentInstance.stopLockTask();
			}
		}
	}

	public static void saveKioskState(boolean kioskOpen) {
		if(TorvoVia.session != null) {
			// Stores the active service id while the kiosk is open and null when it is closed.
			// getSavedKioskState reads the value back.
			TorvoVia.session.editor.putString("KIOSK_MODE_RESTORE", kioskOpen ?
				MainActivities.currentInstance.activeService.id : null).apply();
		}
	}

	private void setUpdating(final boolean isUpdating) {
		activity.runOnUiThread(() -> setUpdatingVisible(isUpdating));
	}

	private void showPinPad() {
		pinPadView.setVisibility(View.VISIBLE);
		resetPinTimer();
	}

	private void submitPin() {
		String pin = pinInput.getText().toString();
		pinInput.setText("");
		// A match leaves kiosk mode. A wrong PIN keeps the kiosk and changes the label, and the
		// input is cleared in both cases.
		if(pin.equals(kioskPin)) {
			kioskActive = false;
			refreshUi();
		} else {
			pinLabel.setText(R.string.kiosk_wrong_pin_title);
		}
	}

	public static String getSavedKioskState() {
		return TorvoVia.session != null ? TorvoVia.session.prefs.getString("KIOSK_MODE_RESTORE", null) : null;
	}

	private int getTimeoutMillis() {
		// The timeout is in minutes. For example, 1.5 gives 90,000 ms, and 0 or a negative value
		// gives 86,400,000 ms.
		return sessionRefreshTimeout > 0 ? (int)(sessionRefreshTimeout * 1000 * 60) : 1000*60*60*24; // default is 1 day
	}

	private void hidePinPad() {
		pinTimer.cancel(true);
		pinPadView.setVisibility(View.GONE);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean isInLockTaskMode() {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && manager.isInLockTaskMode();
	}

	private boolean hasConfig() {
		return MainActivities.currentInstance != null
			&& MainActivities.currentInstance.activeService != null
			&& MainActivities.currentInstance.activeService.kioskModeConfig != null;
	}

	private boolean isPinPadVisible() {
		return pinPadView.getVisibility() == View.VISIBLE;
	}

	public void toggleKiosk() {
		boolean desiredState;
		// While active, a press first closes an open PIN pad. Otherwise it asks for the PIN if one
		// is configured, and leaves at once if none is.
		if(kioskActive) {
			if (isPinPadVisible()) {
				hidePinPad();
				return;
			}
			if (kioskPin != null) {
				showPinPad();
				return;
			}
			desiredState = false;
		} else {
			desiredState = true;
		}
		kioskActive = desiredState;
		refreshUi();
	}

	public void onConfigChanged() {
		boolean hasCfg = hasConfig();
		kioskView.setVisibility(hasCfg ? View.VISIBLE : View.GONE);
		if(hasCfg) {
			// Marks a scan as in progress before the kiosk UI is built.
			MainActivities.currentInstance.setScanInProgress(true);
			applyConfig(MainActivities.currentInstance.activeService);
			refreshUi();
			// Tells the scanner again after refreshUi, which applied the same state.
			if(kioskActive && activity.scanner != null) activity.scanner.setKioskActive(true);
		} else {
			// Without a config, the saved restore value is cleared so the kiosk is not reopened
			// later.
			saveKioskState(false);
		}
	}

	// refresh the login when the kiosk session has timed out
	public boolean requestConfig(final Runnable onFinish) {
		// Returns false without starting a login when the kiosk is inactive, the session has not
		// expired, or an update is already showing.
		if(!canEnterKiosk()) return false;
		setUpdating(true);
		LoginTask loginTask = new LoginTask(activity) {
			private void afterLogin(Runnable onFinish) {
				if(!hasConfig()) {
					returnToServices();
				} else {
					// Clearing the stored config makes applyConfig treat the fresh config as
					// changed, so the page is reloaded.
					ScanHistory.this.kioskConfig = null;
					onConfigChanged(); // re-builds kiosk UI
					onFinish.run();
				}
			}
			@Override
			public void onLoginFinished(boolean success, String message) {
				super.onLoginFinished(success, message);
				// The updating view is hidden on both success and failure. onFinish runs on the UI
				// thread in both cases.
				setUpdating(false);
				if(success) {
					ScanHistory.this.activity.runOnUiThread(() -> afterLogin(onFinish));
				} else {
					ScanHistory.this.activity.runOnUiThread(onFinish);
				}
			}
		};
		new Thread(loginTask).start();
		return true;
	}

	@Override
	public void onClick(View view) {
		// All clicks are ignored while the updating view is visible.
		if(isUpdating()) return;
		// The id checks come before the TextView test, so the title, submit and backspace views
		// are handled by id even if they are TextViews. The scan action check runs only for views
		// that are not TextViews.
		if(view.getId() == R.id.appTitleMenu) {
			toggleKiosk();
		} else if(view.getId() == R.id.appTitleBack) {
			if(!kioskActive) {
				activity.onBackPressed();
			} else if(activity.scanner != null) {
				activity.scanner.showManualEntry();
			}
		} else if(view.getId() == R.id.kioskModePinSubmit) {
			submitPin();
		} else if(view.getId() == R.id.kioskModePinBackspace) {
			resetPinTimer();
			// This value is the new length, not a count of removed characters. For example, "123"
			// gives 2 and keeps "12", and an empty input stays empty.
			int removeCount = Math.max(0, pinInput.getText().length() - 1);
			pinInput.setText(pinInput.getText().subSequence(0, removeCount)); // removes last digit
		} else if(view instanceof TextView) {
			// number button is pressed (these are all TextViews)
			resetPinTimer();
			pinLabel.setText(R.string.kiosk_enter_pin_title);
			CharSequence typedNumber = ((TextView) view).getText();
			pinInput.append(typedNumber);
		} else if(view.getId() == R.id.kioskModeScanAction) {
			// Forwards the press as if the activity's launch-scanner view had been clicked.
			activity.onClick(activity.findViewById(R.id.launchScanner));
		}
	}

	public String getScansLabel() {
		return scansLabel;
	}


	public boolean isKioskActive() {
		return kioskActive;
	}

	public boolean isAutoNextStopped() {
		// Stopping auto-next applies only while the kiosk is active.
		return stopAutoNext && kioskActive;
	}

	// kiosk mode is active and its session has timed out
	public boolean canEnterKiosk() {
		// Also false while an update is showing, so that a second login does not start while one
		// is already running.
		return kioskActive && LoginTask.isTimeExpired(activity, getTimeoutMillis()) && !isUpdating();
	}

}
