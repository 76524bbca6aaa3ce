/*
 * Sets up app-wide state: a context localized through LanguageUtils, the runtime start, and one
 * SessionTimeoutReceiver registered for activity lifecycle and component callbacks and for the
 * screen-off broadcast. Static helpers check and request runtime permissions and restart the app
 * through that receiver.
 */
package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class TorvoViaApp extends base.BaseApplication {
	public static LanguageUtils localeManager;
	private static SessionTimeoutReceiver activityTracker;

	/**
	 * Returns the current grant state. When the permission is not granted and a request is wanted
	 * from an Activity, it posts a toast naming the permission and starts the system request. That
	 * request is not awaited, so the result reflects the state before it.
	 */
	public static boolean requestPermission(
			String needed, Context c, boolean requestIfNeeded) {
		// From API 33, a storage write check is replaced by READ_MEDIA_IMAGES.
		if((Build.VERSION.SDK_INT >= 33) && needed.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			needed = Manifest.permission.READ_MEDIA_IMAGES;
		}
		// 0 is PackageManager.PERMISSION_GRANTED.
		boolean granted = ContextCompat.checkSelfPermission(
				c, needed) == 0;
		if(!granted && requestIfNeeded && (c instanceof Activity)){
			final String r = needed;
			Handler h = new Handler(Looper.getMainLooper());
			// Posted to the main looper so the toast can be shown even when this is called off the
			// main thread.
			h.post(() -> showPermissionToast(c, r));
			
			ActivityCompat.requestPermissions(
					(Activity) c, new String[]{needed}, 0);
		}
		return granted;
	}
	
	private static void showPermissionToast(Context c, String needed) {
		String msg = c.getString(R.string.global_permission_required) + " " + needed;
		Toast t = Toast.makeText(c, msg, Toast.LENGTH_SHORT);
		t.show();
	}
	
	public static void restartApp(){
		restartWithLog("Restart App");
	}
	
	/**
	 * Tracks the given event (if any) and restarts the app.
	 */
	public static void restartWithLog(String eventAction){
		if(eventAction != null)
			TorvoVia.trackEvent(eventAction, null);
		// Needs onCreate to have run, since activityTracker is set there.
		activityTracker.restartApp();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Created here, before onCreate, and reused by onConfigurationChanged.
		localeManager = new LanguageUtils(base);
		super.attachBaseContext(localeManager.getLocalizedContext(base));
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		localeManager.getLocalizedContext(this);
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		AppRuntime.start();
		activityTracker = new SessionTimeoutReceiver();
		registerActivityLifecycleCallbacks(activityTracker);
		registerComponentCallbacks(activityTracker);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Screen-off broadcasts go to the same tracker, registered through a compatibility helper.
		StringUtils.registerReceiverCompat(getApplicationContext(), activityTracker, filter);
	}
}
