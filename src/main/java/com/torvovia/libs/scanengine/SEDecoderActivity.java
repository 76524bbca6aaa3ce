/*
 * Hosts the decoder screen and allows one open instance at a time through the static sInstance
 * reference and the sOpenLocked flag. openDecoder takes the lock and starts the activity, onCreate
 * registers the instance, and onStop of the finishing instance releases the lock. Scanning follows
 * onStart and onStop. Closing releases the component, finishes the activity and reports a status
 * to the controller. Scan settings survive recreation as a JSON string in the saved state.
 */
package com.torvovia.libs.scanengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velsavan.app.texasjasmine.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SEDecoderActivity extends Activity {
    private static final String TAG = "SEDecoderActivity";
    /**
     * This is the live activity or null; it is set in onCreate and cleared in closeActivity or
     * onDestroy, in each case only while it still points at that activity.
     */
    private static SEDecoderActivity sInstance;
    /**
     * Set when an open is requested and cleared in onStop or when starting fails, so a second open
     * is refused during the gap before onCreate.
     */
    private static boolean sOpenLocked;
    private SEDecodeComponent decodeComponent;
    /**
     * Makes closeInstance run closeActivity at most once per instance and keeps onPause from
     * starting another close.
     */
    private boolean closing = false;

    /**
     * Returns false when nothing is open or a close is already running, otherwise true after
     * closing the current instance with the given status.
     */
    static boolean closeInstance(boolean status) {
        SEDecoderActivity activity = sInstance;
        if (activity == null || activity.closing) {
            return false;
        }
        activity.closing = true;
        activity.closeActivity(status);
        return true;
    }

    private void closeActivity(boolean status) {
        // The component is released before finishing, and the listener is told last, after
        // sInstance is cleared.
        releaseDecodeComponent();
        if (!isFinishing()) {
            finish();
        }
        if (sInstance == this) {
            sInstance = null;
        }
        if (getListener() != null) {
            getListener().onStatusChanged(status);
        }
    }

    private ScanEngine.ErrorListener getListener() {
        return DecodeController.getInstance(this);
    }

    // Locks the screen to its current orientation, using the reverse variants when the display is turned over.
    private int lockOrientation() {
        // Every path returns the configuration orientation unchanged, and the orientation request
        // is only a side effect.
        int orientation = getResources().getConfiguration().orientation;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return orientation;
        }
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Rotations 0 and 90 request portrait or landscape. Rotations 180 and 270 request
        // reverse portrait or reverse landscape. An orientation other than portrait or landscape
        // leaves the request unchanged.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return orientation;
            } else if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return orientation;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return orientation;
            }
        } else if (rotation != Surface.ROTATION_180 && rotation != Surface.ROTATION_270) {
            return orientation;
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                return orientation;
            } else if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return orientation;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                return orientation;
            }
        }
    }

    /**
     * Refuses while an instance exists or an open is pending; a null intent is replaced by one for
     * this class whose new-task flag lets a non-activity context start it.
     */
    static boolean openDecoder(Intent intent, Context context) {
        if (sInstance != null || sOpenLocked) {
            Log.e(TAG, "openDecoderActivity called but already open.\n ->  openLocked = " + sOpenLocked + ", instance = " + sInstance);
            return false;
        }
        // The lock is taken before prepareForOpen and startActivity, and any exception drops it
        // again so that later opens stay possible.
        sOpenLocked = true;
        try {
            DecodeController.getInstance(context).prepareForOpen();
            if (intent == null) {
                intent = new Intent();
                intent.setClass(context, SEDecoderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Trouble in openDecoderActivity", e);
            sOpenLocked = false;
            return false;
        }
    }

    /**
     * Both closeActivity and onDestroy call this; a second call finds the field null and does
     * nothing.
     */
    private void releaseDecodeComponent() {
        SEDecodeComponent component = this.decodeComponent;
        if (component != null) {
            component.enableScanning(false);
            this.decodeComponent.dispose();
            this.decodeComponent = null;
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // When an engine exists, the default back handling is not called; the engine stops
        // decoding and closes this screen.
        ScanEngine instance = ScanEngine.getInstance(this);
        if (instance != null) {
            instance.disableDecoding();
            instance.closeDecoder();
        } else {
            super.onBackPressed();
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.se_decoder);
        ScanEngine instance = ScanEngine.getInstance(this);
        if (instance != null && instance.isLockOrientation()) {
            lockOrientation();
        }
        // A second live instance is rejected, while a previous instance that is finishing is
        // replaced.
        if (sInstance != null && !sInstance.isFinishing()) {
            throw new RuntimeException("Unauthorized creation of new SEDecoderActivity instance");
        }
        sInstance = this;
        ((ImageView) findViewById(R.id.CLOSE_BUTTON)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SEDecoderActivity.this.onBackPressed();
            }
        });
        this.decodeComponent = (SEDecodeComponent) findViewById(R.id.DECODE_COMPONENT);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        releaseDecodeComponent();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        // A finish that did not come through closeInstance still calls closeDecoder on the engine.
        if (isFinishing() && !this.closing && sInstance == this) {
            ScanEngine instance = ScanEngine.getInstance(this);
            if (instance != null) {
                instance.closeDecoder();
            }
        }
    }

    @Override // android.app.Activity
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        ScanEngine instance = ScanEngine.getInstance(this);
        if (instance != null) {
            // A missing key or a null scan config leaves the settings as they are, and malformed
            // JSON is logged and ignored.
            String string = bundle.getString("listViewState");
            ScanEngineAdapter scanConfig = instance.getScanConfig();
            if (scanConfig != null && string != null) {
                try {
                    scanConfig.setSettingsJson(new JSONObject(string));
                } catch (JSONException e) {
                    Log.e(TAG, "Failure in onRestoreInstanceState", e);
                }
            }
        }
    }

    @Override // android.app.Activity
    protected void onSaveInstanceState(Bundle bundle) {
        ScanEngine instance = ScanEngine.getInstance(this);
        if (instance != null) {
            ScanEngineAdapter scanConfig = instance.getScanConfig();
            JSONObject jsonObject = new JSONObject();
            if (scanConfig != null) {
                jsonObject = scanConfig.getSettingsJson();
            }
            // The key matches the one read in onRestoreInstanceState; with no scan config an empty
            // JSON object is saved, and a null from getSettingsJson stores null.
            bundle.putString("listViewState", jsonObject != null ? jsonObject.toString() : null);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override // android.app.Activity
    protected void onStart() {
        super.onStart();
        SEDecodeComponent component = this.decodeComponent;
        if (component != null) {
            component.enableScanning(true);
        }
    }

    @Override // android.app.Activity
    protected void onStop() {
        super.onStop();
        SEDecodeComponent component = this.decodeComponent;
        if (component != null) {
            component.enableScanning(false);
        }
        // The lock is released only when this finishing activity is the registered instance or
        // none is registered, so stopping a stale instance leaves a newer pending open locked.
        if (sOpenLocked && isFinishing()) {
            SEDecoderActivity self = this;
            SEDecoderActivity activity = sInstance;
            if (self == activity || activity == null) {
                sOpenLocked = false;
            }
        }
    }
}
