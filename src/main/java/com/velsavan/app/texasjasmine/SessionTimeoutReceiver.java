/*
 * Tracks when the app leaves and returns to the foreground and times each absence. A screen-off
 * broadcast or the UI_HIDDEN trim level calls onEnterBackground, which records the time, starts
 * the idle timer and releases the scan engine. Any activity resume calls onEnterForeground, which
 * cancels the timer and checks whether the session has expired. The inBackground flag makes
 * repeated background signals count once, so lastActiveTime is the moment of the first one.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.torvovia.libs.scanengine.SEDecoderActivity;
import com.torvovia.libs.scanengine.ScanEngine;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Detects backgrounding through screen-off broadcasts and the UI_HIDDEN trim level, and
 * foregrounding through activity resume. After 10 minutes in the background the review flag is
 * reset. A return after more than 3 hours restarts at TorvoVia.
 */
public class SessionTimeoutReceiver extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
	/**
	 * A soft reference lets the activity be collected, after which getCurrentActivity returns
	 * null.
	 */
	private SoftReference<Activity> currentActivity = null;
	private TimerTask timerTask;
	private Timer timer;
	private boolean inBackground;
	private long lastActiveTime;
	
	private void onEnterBackground() {
		// Later screen-off or trim events while already in the background leave the timestamp and
		// timer unchanged.
		if (!SessionTimeoutReceiver.this.inBackground) {
			SessionTimeoutReceiver.this.inBackground = true;
			SessionTimeoutReceiver.this.lastActiveTime = System.currentTimeMillis();
			scheduleTimers();

			Activity activity = getCurrentActivity();
            // The decoder is closed only for a scan activity; the scan engine is disconnected in
            // every case.
            if (activity instanceof SEDecoderActivity) {
                ScanEngine se = ScanEngine2.getScanEngine(activity);
                if (se != null) {
                    se.closeDecoder();
                }
            }
            
            ScanEngine2.disconnectScanEngine();
            
			// This matches the exact TorvoVia class, not subclasses.
			if (DataWedgeReceiver.isAvailable() && activity != null && TorvoVia.class.equals(activity.getClass())) {
				DataWedgeReceiver.setDataWedgeEnabled(true, activity);
			}
		}
	}
	
	private void onEnterForeground() {
		if (SessionTimeoutReceiver.this.inBackground) {
			SessionTimeoutReceiver.this.inBackground = false;
			cancelTimers();

			// Expiry is measured from the moment the app entered the background, not from the last
			// activity resume.
			if (isSessionExpired()) {
				restartApp();
			}
		}
	}
	
	private void cancelTimers() {
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}
	
	private void onIdleTimeout() {
		// The timer thread checks the flag again, so a timer that fires after a return does
		// nothing.
		if (SessionTimeoutReceiver.this.inBackground) {
			SharedQaStore.resetReviewFlag();
		}
	}
	
	private boolean isSessionExpired() {
		// 10,800,000 ms; an absence of exactly three hours does not count, because the comparison
		// is strict.
		return System.currentTimeMillis() - lastActiveTime > 1000*60*60*3; // 3 hours
	}

	private void scheduleTimers() {
		// A new Timer is made each time because a cancelled java.util.Timer cannot schedule again.
		cancelTimers();
		
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				SessionTimeoutReceiver.this.onIdleTimeout();
			}					
		};
		
		timer.schedule(timerTask, 1000*60*10); // ten minutes
	}

    public Activity getCurrentActivity () {
        return (currentActivity != null)? currentActivity.get(): null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every created activity gets its orientation restored.
        TorvoVia.restoreOrientation(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }
    
    @Override
	public void onActivityResumed(Activity activity) {
        // The activity is recorded before the foreground check so that restartApp can use it.
        currentActivity = new SoftReference<Activity>(activity);
        if (inBackground) {
			onEnterForeground();
		}
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) { }

	@Override
	public void onLowMemory() { }

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only screen-off is handled; a null intent or any other action is ignored.
		String action = intent == null ? null : intent.getAction();

		if (action != null) {
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				onEnterBackground();
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Other trim levels are ignored.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			onEnterBackground();
		}
	}
	
	public void restartApp() {
		final Activity activity = getCurrentActivity();
		
		// Nothing happens when TorvoVia itself is showing. Otherwise the toast and relaunch are
		// posted to the main thread after 1 second, and the current activity is finished.
		if (activity != null && !TorvoVia.class.equals(activity.getClass())) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						Toast prompt = Toast.makeText(activity, R.string.global_session_expired, Toast.LENGTH_LONG);
						prompt.setGravity(Gravity.CENTER, 0, 0);
						prompt.show();
						
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						// CLEAR_TOP with SINGLE_TOP brings an existing TorvoVia to the top of the
						// task and removes the activities above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(activity.getBaseContext(), TorvoVia.class);
						
						activity.startActivity(intent);
						activity.finish();

					} catch (Exception exception) {
						Log.e("readr", "Failed to restart app.", exception);
					}
				}
			};
			new Handler(Looper.getMainLooper()).postDelayed(runnable, 1000);
		}
	}
}
