package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.torvovia.libs.scanengine.FramingHandler2;
import com.torvovia.libs.scanengine.SEDecodeComponent;
import com.torvovia.libs.scanengine.ScanEngine;
import com.torvovia.libs.scanengine.ScanProfile;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's glue to the scan engine library: licence activation, the service profile and the
 * user's camera options, and starting or stopping a decode, either in an embedded
 * SEDecodeComponent or in the library's decoder screen.
 * Activation always goes through the library: without a licence it stays refused.
 */
class CRDecoderActivity {

	/** The licence key last accepted by the library, handed to it again on later activations. */
	private static final String KEY_FILE = "decoder_licence.key";

	/**
	 * Installs a licence key (EmergencyMode builds it from its asset and the user's passcode).
	 * True only when the library reports the decoder activated; only then is the key kept.
	 */
	static boolean installKey(Context context, byte[] key) {
		ScanEngine.activate(context, key);
		boolean activated = ScanEngine.isActivated(context);
		if (activated) {
			try {
				Files.write(context.getFileStreamPath(KEY_FILE).toPath(), key);
			} catch (Exception e) {
				Log.e("readr", "Failed to keep the decoder licence key.", e);
			}
		}
		return activated;
	}

	/**
	 * Activates the decoder with the licence key installed before, if the library is not active
	 * yet. It blocks, so callers run it off the UI thread. The service is null for the SD Pro demo
	 * (demo true); both use the same licence.
	 */
	static boolean activate(Context context, AppSettings service, boolean demo) {
		if (ScanEngine.isActivated(context)) {
			return true;
		}
		File keyFile = context.getFileStreamPath(KEY_FILE);
		try {
			return keyFile.exists() && installKey(context, Files.readAllBytes(keyFile.toPath()));
		} catch (Exception e) {
			Log.e("readr", "Failed to read the decoder licence key.", e);
			return false;
		}
	}

	/** Prepares the engine off the UI thread: the library needs only its licence activated. */
	static boolean prepareEngine(Activity activity, AppSettings service, boolean background) {
		return activate(activity, service, false);
	}

	/**
	 * Applies the service's decoder profile, then (unless profileOnly) the camera options the
	 * settings screen and the last scan stored: front camera, flashlight, barcode formats (the
	 * service's own list wins), zoom and the decoder frame.
	 */
	static void applyProfile(ScanProfile profile, boolean profileOnly, ScanEngine engine) {
		if (engine == null) {
			return;
		}
		if (profile != null) {
			engine.applyProfile(profile);
		}
		if (profileOnly) {
			return;
		}
		if (profile == null) {
			// without a profile, the scanner mode and trigger the settings stored
			engine.setScannerMode(OptionsActivity.readScannerMode());
			engine.setTriggerScanningType(OptionsActivity.readTriggerType());
		}
		engine.setFrontCamera(OptionsActivity.getBooleanPref("frontcam", false));
		engine.setFlashEnabled(OptionsActivity.getBooleanPref("flashlight", false));
		AppSettings service = MainActivities.currentInstance == null ? null : MainActivities.currentInstance.activeService;
		String symbologies = service != null && service.symbologies != null ? service.symbologies : OptionsActivity.getServiceString("syms");
		BarcodeSymbologies.applySymbolTypes(engine, symbologies);
		int zoom = OptionsActivity.getServiceInt("zoompercent", -1);
		if (zoom >= 0 && engine.hasZoom()) {
			engine.setZoomLevel(zoom);
		}
		Rect frame = OptionsActivity.readDecoderFrame();
		if (frame != null && engine.getScanConfig() instanceof FramingHandler2) {
			((FramingHandler2) engine.getScanConfig()).setFrame(frame);
		}
	}

	/**
	 * Starts decoding in the embedded component when there is one, else opens the library's
	 * decoder screen. False when there is no engine or the screen could not open.
	 */
	static boolean startDecoding(Context context, ScanEngine engine, SEDecodeComponent decodeComponent) {
		if (engine == null) {
			return false;
		}
		if (decodeComponent != null) {
			decodeComponent.setVisibility(View.VISIBLE);
			decodeComponent.enableScanning(true);
			return true;
		}
		return engine.applyIntent(null);
	}

	/** Stops the embedded component, or closes the decoder screen if it is open. */
	static void stopDecoding(ScanEngine engine, SEDecodeComponent decodeComponent) {
		if (decodeComponent != null) {
			decodeComponent.enableScanning(false);
			decodeComponent.setVisibility(View.GONE);
		} else if (engine != null) {
			engine.closeDecoder();
		}
	}

	/** True when the engine scans in a framing window whose rectangle can be stored. */
	static boolean hasCameraSetting(ScanEngine engine) {
		return engine != null && engine.getScanConfig() instanceof FramingHandler2
				&& ((FramingHandler2) engine.getScanConfig()).getWindowRect() != null;
	}

	/** The framing rectangle the user left, stored as the decoder frame. */
	static Rect getCameraSetting(ScanEngine engine) {
		return ((FramingHandler2) engine.getScanConfig()).getWindowRect();
	}
}
