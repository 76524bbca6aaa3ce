package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraManager {
	private Boolean useFrontFacingCamera = false;
	private Boolean isCameraOpen = false;
	private Boolean isFlashEnabled = false;
	private byte[] baLastImage = null;
	// Default Camera Configuration Support
	private DefaultCameraSettings defaultCameraSettings;

	// Index of the camera that is currently open.
	private int openCameraIndex = -1;

	private Camera camera;
	private static CameraManager instance;
	private int rearFacingCameraIndex = -1;
	private int frontFacingCameraIndex = -1;
	// Value set when an image is returned.
	private int lastImageWidth;
	private int lastImageHeight;
	private int iDecAttempt = 1;
	// Decode Manager
	private DecodeManager decodeMgr = null;

	private static final int DECODES_PER_AF = 8;

	private Handler handler;
	private HandlerThread handlerThread;

	// Used to store the front facing camera parameters that are already set.
	private Camera.Parameters savedFrontCameraSettings;
	// Used to store the rear camera parameters that are already set.
	private Camera.Parameters savedRearCameraSettings;

	// Keeps the camera open at all times.
	public boolean keepCameraInitialized = true;
	// True when the applied focus mode is macro or auto.
	public boolean isAutoFocusSupported = false;

	/**
	 * 3110400 = 1920 * 1080 * 3 / 2, the NV21 byte count of a frame at PREFERRED_MAX_AREA. This
	 * single buffer is queued again through addCallbackBuffer after every preview frame.
	 */
	public byte[] previewBuffer = new byte[3110400];

	private CustomDecoder customDecoder;
	private static boolean shouldDecodeOnUIThread = true;

	private boolean isPreviewing = false;
	private int decodeAttemptsPerAFCycle = 0;
	private boolean autoFocusWhileNotDecoding = false;

	/**
	 * When isExclusiveDecoder() is true, only customDecode runs. Otherwise the built-in decoder
	 * runs as well and both result arrays are merged. A null or empty result counts as a failed
	 * decode.
	 */
	public interface CustomDecoder {
		abstract boolean isExclusiveDecoder();

		HSMDecodeResult[] customDecode(byte[] buffer, int widthImage,
				int heightImage);
	}

	public boolean isAutoFocusWhileNotDecoding() {
		return autoFocusWhileNotDecoding;
	}

	public void setAutoFocusWhileNotDecoding(boolean autoFocusWhileNotDecoding) {
		this.autoFocusWhileNotDecoding = autoFocusWhileNotDecoding;
	}

	private Context appContext;

	private CameraManager(Context context) {
		HSMLog.trace();
		appContext = context;
		decodeMgr = DecodeManager.getInstance(context);
		openCamera();
	}

	public void setCustomDecoder(CustomDecoder customDecoder) {
		this.customDecoder = customDecoder;
	}

	public static boolean isDecodeOnUIThreadEnabled() {
		return shouldDecodeOnUIThread;
	}

	public static void setDecodeOnUIThread(boolean shouldDecodeOnUIThread) {
		CameraManager.shouldDecodeOnUIThread = shouldDecodeOnUIThread;
	}

	// Decode, the image passed in the buffer.
	private synchronized void decode(byte[] baImage, int width, int height) {
		// Synchronized because frames are decoded on the UI thread or on the handler thread,
		// depending on setDecodeOnUIThread.
		try {
			HSMDecodeResult[] decRes = null;
			// Save Last image
			setLastImage(baImage, width, height);
			// decode the barcode from it
			if (customDecoder != null) {
				// If we are using a custom decoder
				if (customDecoder.isExclusiveDecoder()) {
					decRes = customDecoder.customDecode(baImage, width, height);
				} else {
					decRes = customDecoder.customDecode(baImage, width, height);
					HSMDecodeResult[] result = decodeMgr.decode(baImage, width,
							height);
					if (decRes == null) {
						decRes = result;
					} else if (result != null) {
						// Custom results come first, built-in results after them.
						HSMDecodeResult[] decRes2 = new HSMDecodeResult[decRes.length
								+ result.length];
						System.arraycopy(decRes, 0, decRes2, 0, decRes.length);
						System.arraycopy(result, 0, decRes2, decRes.length,
								result.length);
						decRes = decRes2;
					}
				}
			} else {
				decRes = decodeMgr.decode(baImage, width, height);
			}
			// If it is a successful decode, lets notify all plugins from the
			// result
			if (decRes != null && decRes.length > 0) {
				PluginManager.onDecode(decRes);
				focusIfRequired(true);

			} else {
				// If it is a failed decode, lets notify all plugins
				PluginManager.onDecodeFailed();
				focusIfRequired(false);
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	public static void destroyInstance() {
		HSMLog.trace();
		if (instance != null) {
			instance.closeCamera();
			// The handler thread only exists once a frame was posted to it
			if (instance.handlerThread != null) {
				instance.handlerThread.quit();
			}
			instance = null;
		}
	}

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		// yuvImage is previewBuffer itself. It is queued again only at the end of
		// doPreviewCallback, so the camera cannot write into it while the posted runnable reads
		// it. Frames arriving in between are dropped.
		public void onPreviewFrame(final byte[] yuvImage, Camera camera) {
			if (isDecodeOnUIThreadEnabled()) {
				doPreviewCallback(yuvImage);
			} else {
				handlerPost(new Runnable() {
					@Override
					public void run() {
						doPreviewCallback(yuvImage);
					}
				});
			}
		}
	};

	private void doPreviewCallback(byte[] picByte) {
		try {
			// A posted frame may run after closeCamera, so the open state is checked again here.
			if (isCameraOpen && picByte != null) {
				Camera.Size cameraSize = camera.getParameters()
						.getPreviewSize();

				int w = cameraSize.width;
				int h = cameraSize.height;
				// The decoder gets only the luminance plane. An NV21 frame holds w*h Y bytes
				// followed by w*h/2 chroma bytes, so a 640x480 frame is 460800 bytes and only the
				// first 307200 are copied. A frame no longer than w*h is rejected below.
				int s = w * h;

				if (picByte.length <= s) {
					HSMLog.e("Preview Size Is Not Valid!\r\nThe set preview size is "
							+ w
							+ "x"
							+ h
							+ "\r\nThe image returned is "
							+ picByte.length
							+ "bytes but should be at least " + s);

					if (isCameraOpen) {
						// With setPreviewCallbackWithBuffer the camera delivers a frame only into
						// a queued buffer, so previewBuffer must be handed back on every exit path
						// or previews stop arriving.
						camera.addCallbackBuffer(previewBuffer);
					}
					return;
				}
				// A fresh array per frame, so the image kept by setLastImage is not overwritten
				// when the camera refills previewBuffer.
				final byte[] correctBuffer = new byte[s]; // copy dest
				System.arraycopy(picByte, 0, correctBuffer, 0, s);

				// fix and decode
				decode(correctBuffer, w, h);
				// update the plugins with the full frame

				PluginManager.onImage(picByte, w, h);

			}

			if (isCameraOpen) {
				camera.addCallbackBuffer(previewBuffer);
			}

		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	private void focusIfRequired(boolean bItemWasDecoded) {
		try {
			if (!isCameraOpen) {
				return;
			}

			// Nothing to do if auto focus is not supported
			if (!isAutoFocusSupported) {
				return;
			}

			// Restart the cycle when idle or after a successful decode
			if ((decodeMgr.isDecodingEnabled() == false
					&& !autoFocusWhileNotDecoding) || bItemWasDecoded) {
				iDecAttempt = 0;
			}
			// With the default cycle of 8, a success leaves the counter at 1, so the seventh
			// failure after it reaches 8 and requests one auto-focus. After that, eight failures
			// are needed. While decoding is disabled and autoFocusWhileNotDecoding is false, the
			// counter stays at 1, so no focus is requested unless the cycle is set to 1.
			iDecAttempt++;
			if (iDecAttempt >= getDecodeAttemptsPerAFCycle()
					&& !bItemWasDecoded) {
				iDecAttempt = 0;
				// No callback is passed: the focus result is ignored and decoding simply continues
				// on later frames.
				camera.autoFocus(null);
			}

		} catch (Exception ex) {
			HSMLog.e(ex);
		}

	}

	/* Returns a singleton instance of the camera manager */
	public static CameraManager getInstance(Context context) {
		if (instance == null) {
			instance = new CameraManager(context);
		}

		return instance;
	}

	/* Returns true if the flash is enabled */

	public boolean isFlashEnabled() {
		HSMLog.trace();
		return isFlashEnabled;
	}

	/* Set which type of Focus to use by passing in predefined configurations */

	public void setAutofocus(String mode) {
		try {
			Camera.Parameters params = camera.getParameters();
			params.setFocusMode(mode);
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFocusMode() {
		if (!isCameraOpen() || camera == null) {
			return null;
		}

		Camera.Parameters params = camera.getParameters();
		return params.getFocusMode();
	}

	public List<String> getSupportedFocusModes() {
		if (!isCameraOpen() || camera == null) {
			return null;
		}

		Camera.Parameters params = camera.getParameters();
		return params.getSupportedFocusModes();
	}

	/* Set which type of Zoom to use by passing in predefined configurations */

	public void setZoom(int zoom) {
		try {
			Camera.Parameters params = camera.getParameters();
			params.setZoom(zoom);
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Returns the current zoom of the camera */
	public int getZoom() {
		int zoom = -1;
		if (isZoomSupported()) {
			Camera.Parameters params = camera.getParameters();
			zoom = params.getZoom();
		}
		return zoom;
	}

	/* Returns the max zoom of the camera */
	public int getMaxZoomLevel() {
		int maxZoom = -1;
		if (isZoomSupported()) {
			Camera.Parameters params = camera.getParameters();
			maxZoom = params.getMaxZoom();
		}
		return maxZoom;
	}

	/* Returns true if the device supports Zoom */

	public boolean isZoomSupported() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			return params.isZoomSupported();
		}

		return false;
	}

	/* Returns true if the camera is active */

	public Boolean isCameraOpen() {
		return isCameraOpen;
	}

	/* Cancels a running auto-focus and restores the focus mode */
	public void killAutofocus() {
		try {
			// Switching to a non-auto mode and back, with setParameters after each step, resets
			// the focus state. If none of the three modes is supported, the same mode is written
			// twice.
			camera.cancelAutoFocus();
			Camera.Parameters params = camera.getParameters();
			String str_restore = params.getFocusMode();

			List<String> FocusModes = params.getSupportedFocusModes();
			if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
				/* Infinite Focus - manually sets focal plane to infinite focus */
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			} else if (FocusModes
					.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				/* Continuous Video - for video recording */
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (FocusModes
					.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				/* Continuous Picture */
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			camera.setParameters(params);
			/* Restore Focus Mode */
			params.setFocusMode(str_restore);
			camera.setParameters(params);
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	/* Turn on Camera Flash */
	/* Warn - When the camera is open, even in the background camera flash may be enabled */

	public void enableFlash(boolean enable) {
		HSMLog.trace();

		try {
			Camera.Parameters p = camera.getParameters();
			// If neither torch nor on is supported, the flag is cleared but the parameters are
			// written back unchanged. If the device reports no flash modes, the flag keeps its
			// previous value.
			if (enable) {
				List<String> FlashModes = p.getSupportedFlashModes();
				if (FlashModes != null) {
					if (FlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						isFlashEnabled = true;
					} else if (FlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						isFlashEnabled = true;
					} else {
						isFlashEnabled = false;
					}
				}
			} else {
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				isFlashEnabled = false;
			}
			camera.setParameters(p);
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	/* Opens the camera and applies its settings */

	public void openCamera() {
		HSMLog.trace();
		try {
			if (!isCameraOpen) {
				exploreCameraOptions();
				// Switch cameras based on which one is available.
				if (frontFacingCameraIndex >= 0
						&& rearFacingCameraIndex == -1) {
					useFrontFacingCamera = true;
				} else if (frontFacingCameraIndex == -1
						&& rearFacingCameraIndex >= 0) {
					useFrontFacingCamera = false;
				} else if (frontFacingCameraIndex == -1
						&& rearFacingCameraIndex == -1) {
					return;
				}

				Boolean frontCameraOpened = false;
				if (useFrontFacingCamera) {
					// Attempt to open the front facing camera first if one is
					// available.
					frontCameraOpened = openFrontFacingCameraIfAvailable();
				}

				if (!frontCameraOpened) {
					// Open the default camera, up to 10 attempts
					int trycount = 0;
					// Up to 10 attempts one second apart. Thread.sleep blocks the calling thread,
					// which includes the constructor, for up to about ten seconds.
					while (true) {
						trycount++;
						if (trycount <= 10) {
							try {
								camera = Camera.open();
							} catch (Exception ep) {
								HSMLog.d("HSMLog", "Camera Open Fails = "
										+ trycount);
								Thread.sleep(1000);
								continue;
							}
						}
						openCameraIndex = 0;
						break;
					}
				}
				if (camera == null) {
					return;
				}
				isCameraOpen = true;
				// Error event
				camera.setErrorCallback(errorCallback);
				applySavedCameraParameters();
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	/* Closes the camera */

	public void closeCamera() {
		HSMLog.trace();
		try {
			// Parameters are read before release, since getParameters needs an open camera. The
			// next openCamera of the same facing reuses them.
			saveCameraParameters();
			if (camera != null) {
				camera.release();
				isCameraOpen = false;
				isPreviewing = false;
				camera = null;
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	public void reopenCamera() {
		HSMLog.trace();
		closeCamera();
		openCamera();
	}

	public int getOpenCameraIndex() {
		return openCameraIndex;
	}

	Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
		@Override
		public void onError(int error, Camera camera) {
			HSMLog.e("ERROR: " + error);

			// A dead camera service needs a fresh Camera object. An evicted camera has been taken
			// by another client, so it is only released.
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				reopenCamera();
			} else if (error == Camera.CAMERA_ERROR_EVICTED) {
				closeCamera();
			}
		}
	};

	public void setDecodeAttemptsPerAFCycle(int decodeAttemptsPerAFCycle) {
		this.decodeAttemptsPerAFCycle = decodeAttemptsPerAFCycle;
	}

	public int getDecodeAttemptsPerAFCycle() {
		// Zero or negative means unset and falls back to DECODES_PER_AF (8).
		if (decodeAttemptsPerAFCycle <= 0)
			return DECODES_PER_AF;
		else
			return decodeAttemptsPerAFCycle;
	}

	public void setDefaultCameraSettings(
			DefaultCameraSettings defaultCameraSettings) {
		this.defaultCameraSettings = defaultCameraSettings;
	}

	/*********************************************************
	 * 
	 * Private Methods / Sub Routines
	 * 
	 *********************************************************/

	/*
	 * Method if front facing camera exists and uses it.
	 * 
	 * @return true if a front facing camera is found and open, false otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Boolean openFrontFacingCameraIfAvailable() {
		try {
			// Search for the front facing camera
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					camera = Camera.open(i);
					openCameraIndex = i;
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
		return false;
	}

	/*
	 * Method to store rear or front facing settings.
	 */
	private void saveCameraParameters() {
		try {
			if (camera != null) {
				Camera.CameraInfo ci = new Camera.CameraInfo();
				Camera.getCameraInfo(openCameraIndex, ci);
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					savedFrontCameraSettings = camera.getParameters();
				} else {
					savedRearCameraSettings = camera.getParameters();
				}
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	/*
	 * Method to apply settings to both rear and front cameras. Front and rear
	 * settings are the same by default.
	 */
	private void applySavedCameraParameters() {
		try {
			Camera.Parameters work;
			if (useFrontFacingCamera) {
				work = savedFrontCameraSettings;
			} else {
				work = savedRearCameraSettings;
			}

			// Parameters saved at the last close are reapplied as they are. The defaults below are
			// computed only while this facing has nothing saved, so setDefaultCameraSettings
			// affects a facing only before its first close. isAutoFocusSupported is set only on
			// this path.
			if (work == null) {
				work = camera.getParameters();

				applyPreviewSize(work);
				applyPreviewFpsRange(work);
				applyISOValues(work);
				setFocusArea(work);
				applyFocusMode(work);
				applyPreviewFormat(work);
				applyZoom(work);
				// fallbackFlashMode reads isFlashEnabled before applyFlash overwrites it. This
				// means a flash turned on by enableFlash carries over when the default settings do
				// not decide the mode.
				applyFlash(work);
				applyPictureSize(work);

				// 100 is the highest JPEG quality.
				work.setJpegQuality(100);
			}
			camera.setParameters(work);
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	/***
	 * 
	 * Applies or pre-loads the preview size to the camera settings.
	 * 
	 * @param work
	 *            The camera parameters that are to be used.
	 */
	private void applyPreviewSize(Camera.Parameters work) {
		Camera.Size size = getPreviewSize(work);
		work.setPreviewSize(size.width, size.height);
	}

	/**
	 * Method to apply the preview FPS Range.
	 * 
	 * @param work
	 *            , The Camera parameters that are currently in use.
	 */

	private void applyPreviewFpsRange(Camera.Parameters work) {
		int[] size = getPreviewFpsRange(work);
		if (size != null) {
			work.setPreviewFpsRange(size[0], size[1]);
		}
	}

	/**
	 * Method to apply ISO values settings, if available.
	 * 
	 * @param work
	 *            , The camera parameters that are currently in use.
	 */
	private void applyISOValues(Camera.Parameters work) {

		final String KEY_ISO = "iso";
		final String KEY_SUPPORTED_ISO_VALUES = KEY_ISO + "-values";
		final String[] VALID_ISO_VALUES = new String[] { "800", "ISO800" };
		// Set ISO settings, if available
		String values = (work.get(KEY_SUPPORTED_ISO_VALUES));
		if (values != null) {
			String[] avalues = values.split(",");
			if (avalues != null && avalues.length > 0) {
				// Set the the first acceptable, option found...
				for (String v : avalues) {
					for (String vv : VALID_ISO_VALUES) {
						if (v.equals(vv) || v.toUpperCase().equals(vv)) {
							work.set(KEY_ISO, v);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Method to set the focus area.
	 * 
	 * @param work
	 *            The Camera Parameters that are in use, and will be applied
	 *            after.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setFocusArea(Camera.Parameters work) {
		try {
			if (work.getMaxNumFocusAreas() > 0) {
				List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
				int left = -333;
				int top = -333;
				int right = 333;
				int bottom = 333;
				Rect areaRect = new Rect(left, top, right, bottom);
				// Area coordinates run from -1000 to 1000 across the field of view, so this
				// rectangle is the central third in each direction. 1000 is the largest allowed
				// weight.
				focusAreas.add(new Camera.Area(areaRect, 1000));
				work.setFocusAreas(focusAreas);
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}

	}

	/**
	 * Method that applies any focus mode options.
	 * 
	 * @param work
	 *            The Camera Parameters that are in use, and will be applied
	 *            after.
	 */
	private void applyFocusMode(Camera.Parameters work) {
		String sFocus = fallbackFocusMode(work);
		if (sFocus != null) {
			work.setFocusMode(sFocus);
			if (sFocus.equals(Camera.Parameters.FOCUS_MODE_MACRO)
					|| sFocus.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				isAutoFocusSupported = true;
			}
		}
	}

	/**
	 * Method that applies any preview format options.
	 * 
	 * @param work
	 *            The Camera Parameters that are in use, and will be applied
	 *            after.
	 */
	private void applyPreviewFormat(Camera.Parameters work) {
		List<Integer> formats = work.getSupportedPreviewFormats();
		if (formats != null && formats.contains(ImageFormat.NV21)) {
			work.setPreviewFormat(ImageFormat.NV21);
		}
	}

	/**
	 * Method that applies the current zoom option.
	 * 
	 * @param work
	 *            The Camera Parameters that are in use, and will be applied
	 *            after.
	 */
	private void applyZoom(Camera.Parameters work) {
		if (work.isZoomSupported()) {
			work.setZoom(fallbackZoom(work));
		}
	}

	/**
	 * Method that applies any flash options, if available.
	 * 
	 * @param work
	 *            The Camera Parameters that are in use, and will be applied
	 *            after.
	 */
	private void applyFlash(Camera.Parameters work) {
		String sFlash = fallbackFlashMode(work);
		isFlashEnabled = !Camera.Parameters.FLASH_MODE_OFF.equals(sFlash);
		work.setFlashMode(sFlash);
	}

	/**
	 * Method that applies any picture size options.
	 * 
	 * @param work
	 *            The Camera Parameters that are in use, and will be applied
	 *            after.
	 */
	private void applyPictureSize(Camera.Parameters work) {
		List<Size> picSizes = work.getSupportedPictureSizes();
		if (picSizes != null && picSizes.size() > 0) {
			// Use the first supported picture size
			int pic_smallest_i = 0;
			Size sz = work.getSupportedPictureSizes().get(pic_smallest_i);
			work.setPictureSize(sz.width, sz.height);
		}
	}

	/**
	 * Method to get the size of the camera.
	 * 
	 * @param work
	 *            , The Camera parameters that are currently in use.
	 */
	private Camera.Size getPreviewSize(Camera.Parameters work) {
		Camera.Size size;
		// Check if the app is running on Google Glass, if it is
		// get the first (single) supported preview size,
		// otherwise search for an optimal preview size.

		if (android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).contains(
				"glass")) {
			size = work.getSupportedPreviewSizes().get(0);
		} else {
			size = getOptimalPreviewSize(work);
		}
		return size;
	}

	/***
	 * Method to get the preview FPS range. On Google Glass a fixed range is
	 * used, otherwise the last supported range.
	 * 
	 * @param work
	 *            , Camera Parameters in use.
	 */
	private int[] getPreviewFpsRange(Camera.Parameters work) {
		int[] size = null;
		// Check if the app is running on Google Glass,
		String sMod = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
		if (sMod.contains("glass")) {
			// Ranges are in frames per second times 1000, so this is a fixed 30 fps. On other
			// devices the last supported range is taken.
			size = new int[] { 30000, 30000 };
			return size;
		} else {
			List<int[]> getMax = work.getSupportedPreviewFpsRange();
			if (getMax != null) {
				size = getMax.get(getMax.size() - 1);
			}

		}
		return size;
	}

	/* Returns the open camera */
	public Camera getCamera() {
		return camera;
	}

	/* Fetch latest image */
	public byte[] getLastImage() {
		return baLastImage;
	}

	/* Set the last image from a byte array */
	public void setLastImage(byte[] baLast, int width, int height) {
		baLastImage = baLast;
		lastImageWidth = width;
		lastImageHeight = height;
	}

	public int getLastImageWidth() {
		return lastImageWidth;
	}

	public int getLastImageHeight() {
		return lastImageHeight;
	}

	/* Enable the onPreview outputs - Here is where to start/stop the scanner */

	public void startPreview() {
		// The buffer is queued before the callback is set and the preview starts, so the first
		// frame has a buffer to fill. isPreviewing keeps a second call from queueing it twice.
		if (!isPreviewing) {
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(previewCallback);
			camera.startPreview();
			isPreviewing = true;
		}
	}

	public void stopPreview() {
		isPreviewing = false;
		camera.stopPreview();
	}

	/**
	 * Method if front facing camera exists and uses it.
	 * 
	 * @param shouldUseFrontFacingCamera
	 *            , true if the front facing camera should be used (if
	 *            available), false otherwise.
	 */
	public void switchToFrontFacingCamera(Boolean shouldUseFrontFacingCamera) {
		HSMLog.trace();
		if (shouldUseFrontFacingCamera && !useFrontFacingCamera) {
			useFrontFacingCamera = true;
			reopenCamera();
		} else if (!shouldUseFrontFacingCamera && useFrontFacingCamera) {
			useFrontFacingCamera = false;
			reopenCamera();
		}
	}

	public Boolean usingFrontCamera() {
		return useFrontFacingCamera;
	}

	/**
	 * Records the indices of the front and rear facing cameras.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void exploreCameraOptions() {
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// If several cameras share a facing, the last index found is kept.
					frontFacingCameraIndex = i;
				} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					rearFacingCameraIndex = i;
				}
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	/**
	 * Sets the camera display orientation for the given display rotation.
	 * 
	 * @param activityDisplayOrientation
	 */
	public void adjustCameraDisplayOrientation(
			int activityDisplayOrientation) {
		HSMLog.trace();
		int degrees = 0;
		// An unknown rotation value leaves degrees at 0.
		switch (activityDisplayOrientation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		try {
			int cameraDisplayOrientation = getDisplayOrientation(
					openCameraIndex, degrees);
			camera.setDisplayOrientation(cameraDisplayOrientation);
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	/**
	 * Computes the camera display orientation for the given camera and
	 * display rotation.
	 * 
	 * @param cameraId
	 * @param activityDisplayOrientation
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int getDisplayOrientation(int cameraId,
			int activityDisplayOrientation) {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);

			int result;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Example for a front camera: orientation 270 with the display at 90 degrees gives
				// (270+90)%360 = 0, then 0 after mirroring. For a back camera, orientation 90 with
				// the display at 0 gives 90. -1 is returned when the camera info cannot be read.
				result = (info.orientation + activityDisplayOrientation) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				result = (info.orientation - activityDisplayOrientation + 360) % 360;
			}
			return result;
		} catch (Exception ex) {
			HSMLog.e(ex);
			return -1;
		}
	}

	void handlerPost(Runnable runnable) {
		// The thread is created on first use and quit by destroyInstance.
		if (handlerThread == null) {
			handlerThread = new HandlerThread(
					"HSMCameraManagerHandlerThread",
					android.os.Process.THREAD_PRIORITY_DISPLAY);
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
		handler.post(runnable);
	}

	/**
	 * Method to get the best preview dimensions: the size closest to the
	 * target area that matches the screen aspect ratio.
	 */
	public Camera.Size getOptimalPreviewSize(Camera.Parameters parameters) {
		List<Size> pSizes = parameters.getSupportedPreviewSizes();
		Size optimalSize = pSizes.get(0);
		try {
			final float ASPECT_TOLERANCE = 0.4f;
			final int TARGET_AREA = 1000000;
			final int MIN_AREA_MARGIN = 280 * 280;
			final int PREFERRED_MIN_AREA = 640 * 480;
			final int PREFERRED_MAX_AREA = 1920 * 1080;

			WindowManager wm = (WindowManager) appContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			Point p = new Point(
					Math.max(d.getWidth(), d.getHeight()),
					Math.min(d.getWidth(), d.getHeight()));
			// The ratio is long side over short side, so sizes are compared as landscape.
			float targetRatio = (float) p.x / p.y;

			int minDiff = Integer.MAX_VALUE;
			for (Size size : pSizes) {
				int area = size.width * size.height;
				int currDiff = TARGET_AREA - area;
				if (Math.abs(targetRatio - (float) size.width / size.height) > ASPECT_TOLERANCE) {
					continue;
				}
				// Keep the area at least this far below the target
				if (currDiff < MIN_AREA_MARGIN) {
					continue;
				}
				// Ensure the range is between MIN and MAX Preferred sizes
				if (area > PREFERRED_MAX_AREA || area < PREFERRED_MIN_AREA) {
					continue;
				}
				// A size survives only if its aspect is within 0.4 of the screen's and its area
				// lies between 307200 and 921600 (TARGET_AREA minus MIN_AREA_MARGIN). That means
				// 1920x1080 is never picked. Every survivor is below the target, so the smallest
				// difference is the largest area. On a 16:9 screen (ratio 1.78), 1280x720 passes
				// exactly at the margin, while 640x480 (ratio 1.33) is off by 0.44 and skipped. If
				// nothing passes, the first supported size is returned.
				if (Math.abs(currDiff) < minDiff) {
					minDiff = Math.abs(currDiff);
					optimalSize = size;
				}
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
		return optimalSize;
	}

	private String fallbackFocusMode(Camera.Parameters work) {
		String sFocus = null;
		List<String> focusModes = work.getSupportedFocusModes();
		// The default focus mode wins only if the device supports it; otherwise macro, then auto.
		// A null result sets no mode and leaves isAutoFocusSupported false.
		if (defaultCameraSettings != null && focusModes != null
				&& focusModes.contains(defaultCameraSettings.getFocusMode())) {
			sFocus = defaultCameraSettings.getFocusMode();
		} else if (focusModes != null) {
			// Otherwise, Search for Macro or Auto, if it exists
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
				sFocus = Camera.Parameters.FOCUS_MODE_MACRO;
				return sFocus;
			}
			// Otherwise, check for Auto Focus Mode
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				sFocus = Camera.Parameters.FOCUS_MODE_AUTO;
				return sFocus;
			}
		}
		return sFocus;
	}

	/**
	 * Returns the flash mode to use, preferring the default settings.
	 * 
	 * @param work
	 */
	private String fallbackFlashMode(Camera.Parameters work) {
		String sFlash = Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = work.getSupportedFlashModes();
		// Default settings with flash disabled force the flash off, even if enableFlash(true) was
		// called earlier.
		if (defaultCameraSettings != null && flashModes != null) {
			if (!defaultCameraSettings.getFlash()) {
				sFlash = Camera.Parameters.FLASH_MODE_OFF;
				return sFlash;
			} else if (flashModes.contains(defaultCameraSettings
					.getFlashMode())) {
				sFlash = defaultCameraSettings.getFlashMode();
				return sFlash;
			}
		}
		if (flashModes != null && isFlashEnabled) {
			if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				sFlash = Camera.Parameters.FLASH_MODE_TORCH;
			} else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
				sFlash = Camera.Parameters.FLASH_MODE_ON;
			}
		}
		return sFlash;
	}

	/**
	 * Returns the default zoom if it is within range, 0 otherwise.
	 * 
	 * @param work
	 */
	private int fallbackZoom(Camera.Parameters work) {
		int iZoom = 0;
		// The zoom from the default settings is used only within 0..getMaxZoom(); otherwise 0.
		if (defaultCameraSettings != null
				&& defaultCameraSettings.getZoom() >= 0
				&& defaultCameraSettings.getZoom() <= work.getMaxZoom()) {
			iZoom = defaultCameraSettings.getZoom();
		}
		return iZoom;
	}

}
