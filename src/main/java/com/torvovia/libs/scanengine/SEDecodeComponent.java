/*
 * Extends the decode component so that switching scanning on or off also sets or clears the
 * keep-screen-on flag of the hosting activity's window. The activity is found by unwrapping the
 * view's context.
 */
package com.torvovia.libs.scanengine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;

import com.honeywell.barcode.HSMDecodeComponent;

public class SEDecodeComponent extends HSMDecodeComponent {
    public SEDecodeComponent(Context context) {
        super(context);
    }

    public SEDecodeComponent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks base contexts until it meets an Activity; a context that is not a ContextWrapper
        // ends the search with null, and the screen flag is then left alone.
        while (true) {
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
    }

    @Override // com.honeywell.barcode.HSMDecodeComponent
    public void enableScanning(Boolean bool) {
        // Scanning is switched first, and the screen flag follows only when both an activity and
        // its window are found.
        super.enableScanning(bool);
        Activity activity = getActivity();
        if (activity != null) {
            DecodeController instance = DecodeController.getInstance(activity);
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            // The screen is kept on only while scanning and if enabled
            if (bool && instance.isScreenAwakeEnabled()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
}
