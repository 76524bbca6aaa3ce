/*
 * Reads and changes the camera focus mode for a settings screen. Every camera access first passes
 * isCameraReady, which needs an activated scan engine, the camera permission and a scan engine
 * instance. getCameraParameters then takes the CameraManager singleton, opens the camera if the
 * scan engine is not connected, and returns the camera's parameters. getFocusModes caches the
 * supported modes behind a reset label. showFocusModeDialog lists them, and onFocusModeChosen
 * sends the pick either to resetFocusMode or to setFocusMode.
 */
package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.torvovia.libs.scanengine.ScanEngine;
import com.honeywell.camera.CameraManager;

import java.util.Arrays;
import java.util.List;

/** Generic camera controls **/
class CameraFocus {

	/**
	 * Cache for getFocusModes. It stays null until a call manages to read camera parameters, and
	 * is then reused by every later call.
	 */
	private static String[] focusModes;


	/** Get the CameraManager parameters, but only if a camera session is allowed **/
	private static Camera.Parameters getCameraParameters(Context androidContext) {
		// Returns null instead of touching the camera when the engine is not activated, the
		// permission is missing or no scan engine exists.
		if(!isCameraReady(androidContext)) return null;
		CameraManager cameraManager = CameraManager.getInstance(androidContext.getApplicationContext());
		if(cameraManager == null) return null;
		// each request opens the device! only if not AIMing.
		ScanEngine scanEngine = ScanEngine2.getScanEngine(androidContext);
		// Opens the camera only when a scan engine exists but is not connected. Otherwise the
		// current camera is read as it is, and a null camera gives null parameters.
		if(scanEngine != null && !scanEngine.isConnected()) {
			cameraManager.openCamera();
		}
		Camera camera = cameraManager.getCamera();
		if(camera == null) return null;
		return camera.getParameters();
	}


	/** Current focus mode, like INFINITY or AUTO. **/
	static String getFocusMode(Context androidContext) {
		Camera.Parameters parameters = getCameraParameters(androidContext);
		return parameters != null ? parameters.getFocusMode() : null;
	}


	/** Available focus modes, like INFINITY or AUTO. **/
	static String[] getFocusModes(Context androidContext) {
		// Only the first successful read builds the array. If parameters are unavailable the
		// method returns null, and a later call tries again.
		if(focusModes == null) {
			Camera.Parameters parameters = getCameraParameters(androidContext);
			if(parameters != null) {
				// reset option goes first
				List<String> focusModeList = parameters.getSupportedFocusModes();
				// The reset label goes at index 0 so it shows first in the dialog, and
				// onFocusModeChosen matches it by its text.
				focusModeList.add(0, androidContext.getString(R.string.settings_focus_mode_reset));
				focusModes = focusModeList.toArray(new String[0]);
			}
		}
		return focusModes;
	}


	/** If the camera is ready to take pictures. Does not have to be "on" yet. **/
	static boolean isCameraReady(Context androidContext) {
		try {
			// The checks run in order and stop at the first false one, so the permission request
			// happens only on an activated engine. Any exception is logged and counts as not
			// ready.
			return ScanEngine.isActivated(androidContext)
				&& TorvoViaApp.requestPermission(Manifest.permission.CAMERA, androidContext, false)
				&& ScanEngine2.getScanEngine(androidContext) != null;
		} catch(Exception e) {
			Log.e("readr", "Camera not ready for Settings.", e);
			return false;
		}
	}


	private void onFocusModeChosen(String[] items, Context androidContext, DialogInterface dialog, int which) {
		dialog.dismiss();
		// Ignores an index outside the shown items.
		if(which < 0 || which >= items.length) return;
		try {
			String resetLabel = androidContext.getString(R.string.settings_focus_mode_reset);
			if(resetLabel.equals(items[which])) {
				resetFocusMode(androidContext);
				setFocusMode(null);
			} else {
				setFocusMode(items[which]);
			}
		} catch(Exception e) {
			Log.e("readr", "Unknown camera focus value '" + items[which] + "'", e);
		}
	}


	/** Clear the scan engine focus mode and return to macro or auto **/
	static void resetFocusMode(Context androidContext) {
		if(!isCameraReady(androidContext)) return;
		ScanEngine scanEngine = ScanEngine2.getScanEngine(androidContext);
		if(scanEngine != null) scanEngine.setFocusMode(null);
		CameraManager cameraManager = CameraManager.getInstance(androidContext.getApplicationContext());
		if(cameraManager == null) return;
		String[] modes = getFocusModes(androidContext);
		List<String> modeList = modes != null ? Arrays.asList(modes) : null;
		// Picks "macro" when the cached list contains it, otherwise "auto". For example, the list
		// [reset label, "auto", "macro"] gives "macro", and a null list gives "auto".
		String bestMode = modeList != null && modeList.contains("macro") ? "macro" : "auto";
		cameraManager.setAutofocus(bestMode);
	}


	/** Null means reset. **/
	void setFocusMode(String focusMode) {
		throw null;
	}


	/** Show mode picker **/
	void showFocusModeDialog(Context androidContext) {
		if(!isCameraReady(androidContext)) return;
		final String[] items = getFocusModes(androidContext);
		// A null list means the camera parameters could not be read, so a permission-required
		// message is shown instead of the dialog.
		if(items == null) {
			Toast.makeText(androidContext,
				androidContext.getString(R.string.global_permission_required), Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(androidContext);
		b.setTitle(androidContext.getString(R.string.settings_focus_mode_title));
		// The lambda keeps the same items array, so the clicked index maps to the label that was
		// shown.
		b.setItems(items, (dialog, which) -> onFocusModeChosen(items, androidContext, dialog, which));
		b.show();
	}
}
