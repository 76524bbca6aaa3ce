package com.velsavan.app.texasjasmine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This activity extends the BaseTabActivity to pause a scan in progress when
 * the screen goes off.
 */
public class ScreenStateActivity extends BaseTabActivity {
    
    /**
     * Watch for screen events.
     */
    BroadcastReceiver screenOffReceiver = null;
    
    /**
     * Special attention to the power off state. When the screen goes off, we
     * should pause the current camera view.
     */
    public void onScreenOff(Context context) {
        // Only an active scan that is not already paused is stopped.
        if ((ScanEngine2.instance != null)
                && ScanEngine2.instance.isActiveScanner()
                && !ScanEngine2.instance.paused) {
            ScanEngine2.instance.pause();
        }
    }
    
    /**
     * Track the power on state.
     */
    public void onScreenOn(Context context) {
    
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause() */
    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is kept through ordinary pauses, including the one the screen turning off
        // causes, and dropped only when finishing.
        if (isFinishing()) {
            unregisterScreenReceiver();
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume() */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered once; later resumes reuse the same receiver.
        if (null == screenOffReceiver) {
            registerScreenReceiver();
        }
    }
    
    /**
     * Register a receiver for the screen off broadcast. An existing receiver
     * is unregistered first.
     */
    void registerScreenReceiver() {
        unregisterScreenReceiver();
        // Only ACTION_SCREEN_OFF is registered, so the screen-on branch of the receiver is not
        // reached through this filter.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenStateReceiver();
        StringUtils.registerReceiverCompat(this, screenOffReceiver, screenFilter);
    }
    
    /**
     * Unregister the current receiver and drop the reference to it.
     */
    void unregisterScreenReceiver() {
        StringUtils.unregisterSafely(this, screenOffReceiver);
        // Clearing the reference lets onResume register again.
        screenOffReceiver = null;
    }
    
    /**
     * Handles all screen-related actions and nothing else.
     */
    private final class ScreenStateReceiver extends BroadcastReceiver {
        
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff(context);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn(context);
            }
        }
    }
}
