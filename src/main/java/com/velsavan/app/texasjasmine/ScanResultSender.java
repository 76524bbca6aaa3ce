/*
 * Runs one camera scan for a callback request on behalf of a background thread and reports the
 * outcome as an ACTIVITY_RESULT message with request code 10262. ensureReady activates the engine
 * if needed. connectEngine then fetches the engine on the main thread and blocks the caller until
 * that finishes or times out, and launchScan must follow a true result. When the engine calls
 * onBarcodesDecoded, the first barcode becomes the result map, the engine's default listener is
 * restored, and sendResult posts the map to the reply Messenger.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.torvovia.libs.scanengine.DecodedBarcode;
import com.torvovia.libs.scanengine.ScanEngine;
import com.torvovia.libs.scanengine.ScanProfile;

import java.util.LinkedHashMap;

class ScanResultSender implements ScanEngine.ResultListener {

	private AppSettings settings;

	private Context context;
	
	private Messenger replyMessenger;

    private int engineState;  // 0 = not connected, 1 = connected (ready), 2 = waiting for the main thread

	private ScanEngine scanEngine;

	ScanResultSender(AppSettings settings, Context context, Messenger replyMessenger) {
		this.settings = settings;
		this.context = context;
		this.replyMessenger = replyMessenger;
	}

	// =====================================================

	private void applyQueryFormats(Uri uri) {
        // Without settings, a new default profile is applied. The request's cr_barcode_formats
        // parameter, when present, is applied on top of it.
        final ScanProfile profile = settings != null ? settings.decoderProfile : new ScanProfile();
        scanEngine.applyProfile(profile);
        final String formats = uri.getQueryParameter("cr_barcode_formats");
        if (formats != null) {
            BarcodeSymbologies.applySymbolTypes(scanEngine, formats);
        }
	}

	private boolean connectEngine() {
        runOnMainAndWait(new Runnable() {
            @Override
            public void run() {
                scanEngine = ScanEngine2.getScanEngine(context);
                if (scanEngine != null) {
                    scanEngine.setScanListener(ScanResultSender.this);
                    engineState = 1;  // ready
                }
            }
        });
        // True only if the main-thread step found an engine and set state 1; a timeout leaves the
        // state at 2 and returns false.
        return (scanEngine != null) && (engineState == 1);
	}

    private void runOnMainAndWait(final Runnable action) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                } catch(Exception e) {
                    Log.d("readr", "postAndWait Trouble", e);
                }
                // Resets the waiting state to 0 only if the action did not change it, so
                // connectEngine's 1 survives as the success signal.
                if(engineState == 2)  engineState = 0;
            }
        };
        XCallbackActivity.logDebug("POST_LOCK");
        engineState = 2;  // waiting
        handler.post(guarded);
        final int TIMEOUT = 5000, INTERVAL = 25;
        int elapsed = 0;
        // Polls every 25 ms for up to 5000 ms, about 200 checks, and stops early if interrupted.
        // Called on the main thread, the posted task could not run until this loop ends, so it
        // would always time out.
        while((engineState == 2) && (elapsed < TIMEOUT)) {
            try {
                Thread.sleep(INTERVAL);
                elapsed+=INTERVAL;
            } catch(InterruptedException e) {
                break;
            }
        }
        XCallbackActivity.logDebug("POST_RELEASE");
    }

	// =====================================================

	boolean ensureReady() {
		// If the engine is still not activated after the activation attempt, no connection is
		// tried.
		if(!ScanEngine.isActivated(context)) {
            CRDecoderActivity.activate(context, settings, false);
            if(!ScanEngine.isActivated(context))  return false;
        }

        return connectEngine();
	}

	void launchScan(final Uri uri) {
        // start the decoding activity. When finished, the scan will be returned to us in a callback...
        final Handler handler = new Handler(Looper.getMainLooper());
        // The profile and the decoder start run on the main thread. The scan result arrives later
        // through onBarcodesDecoded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyQueryFormats(uri);
                CRDecoderActivity.startDecoding(context, scanEngine, null);
            }
        });
	}

    public void sendResult(LinkedHashMap<String, Object> results) {
        Message msg = Message.obtain();
        msg.obj = results;
        msg.what = CallbackHandler.MessageType.ACTIVITY_RESULT.ordinal();
        msg.arg1 = 10262;
        CallbackHandler.sendMessage(replyMessenger, msg);
    }

	// ---------------------------------------------------------------------

	@Override
	public void onBarcodesDecoded(DecodedBarcode[] barcodes) {
		String value = null,  format = null;
		// A null or empty array counts as canceled. A first barcode with null data leaves the map
		// with neither a value nor a message.
		final boolean hasBarcodes = barcodes != null && barcodes.length > 0;
		if (hasBarcodes) {
			value = barcodes[0].getData();
			if (value != null) {
				format = barcodes[0].getSymbologyName();
			}
		}

        LinkedHashMap<String, Object> results = new LinkedHashMap<>();
        if (value != null) {
            results.put("cr_scan_value", value);
            results.put("cr_scan_format", format);
        } else if (!hasBarcodes) {
            results.put("cr_callback_message", context.getString(R.string.xcb_action_canceled));
        }

        // restore the default scan listener...
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(ScanEngine2.instance != null) {
                    scanEngine.setScanListener(ScanEngine2.instance);
                }
            }
        });

        sendResult(results);
	}
}
