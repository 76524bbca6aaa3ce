package com.honeywell.plugins.decode;

import android.content.Context;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;

/**
 * DefaultDecodePlugin provides basic decode functionality including
 * decode progress and notification of the result. DecodePlugin
 * audibles the affirmative beep (if enabled) upon successful decode.
 * Use the onDecodeResult interface to receive notification
 * of decode results.
 * 
 */
public class DefaultDecodePlugin extends DecodeBasePlugin {

	/**
	 * DecodePlugin constructor.
	 * @param context Application context.
	 */
	public DefaultDecodePlugin(Context context) {
		super(context);
	}

	/**
	 * Notify listeners of the decode result.
	 * @param results The barcodes decoded in the last image. 
	 */
	private void notifyListeners(HSMDecodeResult[] results) {
		try {
			// finish runs before any listener is called, so a listener that throws cannot skip it.
			finish();
			// Each listener is cast to DecodeResultListener; one of another type throws here, and
			// the catch below then skips every listener after it.
			for (PluginResultListener listener: getResultListeners()) {
				((DecodeResultListener)listener).onHSMDecodeResult(results);
			}
		}
		catch (Exception e) {
			// Errors are logged here and never reach onDecode.
			HSMLog.e(e);
		}
	}
	
	/**
	 * Invoked when a barcode is successfully decoded in an image.
	 * By default, if positive beep is enabled, a beep is issued,
	 * and listeners are notified of the decode results.
	 * @param results The barcodes decoded in the last image. 
	 */
	@Override 
	protected void onDecode(HSMDecodeResult[] results) {
		try {
			super.onDecode(results);
			// The beep sounds before listeners run, so it is heard even if notification fails.
			beepIfSoundEnabled();
			notifyListeners(results);
		} 
		catch (Exception e) {
			HSMLog.e(e);
		}
	}

	/**
	 * Invoked when a barcode is not successfully decoded in an image.
	 * By default, no action is performed (empty method body).
	 */
	@Override 
	protected void onDecodeFailed() {
		super.onDecodeFailed();
	}
	
	/**
	 * Invoked when the plugin is being destroyed.
	 * By default, no action is performed (empty method body).
	 */
	@Override 
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Invoked when an image is captured. This method is
	 * called before onDecode(HSMDecodeResult[]) and onDecodeFailed().
	 * By default, no action is performed (empty method body).
	 * @param image A byte array representing the captured image.
	 * @param width The width of the image in pixels.
	 * @param height The height of the image in pixels.
	 */
	@Override 
	protected void onImage(byte[] image, int width, int height) {
		super.onImage(image, width, height);
	}

	/**
	 * Invoked when the plugin is being enabled.
	 * By default, no action is performed (empty method body).
	 */
	@Override 
	protected void onStart() {
		super.onStart();
	}

	@Override 
	protected void onStop() {
		super.onStop();
	}

}
