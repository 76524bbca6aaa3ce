/*
 * Demo screen for a camera barcode scan engine. onCreate wires the result views and starts engine
 * activation on a background thread; quickScan checks activation and camera permission, then
 * startScanner configures the engine before decoding starts. Decoded results arrive in
 * onBarcodesDecoded, which stops scanning and fills the value, format and timing views, and
 * tapping the value copies it. Mode, symbology, framing rectangle and scan start time are static,
 * so they carry over to later instances; onStatusChanged saves the orientation flag and framing
 * window before each stop so startScanner can restore them.
 */
package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovia.libs.scanengine.ScanEngine.ErrorListener;
import com.torvovia.libs.scanengine.ScanEngine.ResultListener;
import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;
import com.torvovia.libs.scanengine.BatchSettings;
import com.torvovia.libs.scanengine.DecodedBarcode;
import com.torvovia.libs.scanengine.FramingHandler2;
import com.torvovia.libs.scanengine.SEDecodeComponent;
import com.torvovia.libs.scanengine.ScanEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SDProDemoActivity extends BaseActivity implements ResultListener, ErrorListener {
	/**
	 * Static, so it outlives this activity instance; the value saved in onStatusChanged is what
	 * startScanner passes to setFrontCamera on the next scan.
	 */
	private static boolean scanningWasEnabled = false;

	private ScanEngine scanner;
	/**
	 * Defaults to FRAMING and is changed only by the mode picker; startScanner and onStatusChanged
	 * read it.
	 */
	private static ScannerMode scannerMode = ScannerMode.FRAMING;
	private static String selectedSymbology = null;
	/**
	 * Null until onStatusChanged runs in FRAMING mode; while null, startScanner leaves the
	 * engine's frame untouched.
	 */
	private static Rect framingRect = null;
	private static long scanStartTime;
	/**
	 * Null until a barcode is decoded; scanResult uses it to decide whether there is anything to
	 * copy.
	 */
	private String lastResult;

	ImageView resultImage;
	TextView valueView, formatView, timeView, focusTimeView;
	private Bitmap resultBitmap;

	private SEDecodeComponent decodeComponent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TorvoVia.setupCustomTitle(this, R.layout.activity_sdpro_demo, R.string.sdpro_scan_title, null);

		// Only the first instance fills the default, so a selection made earlier survives a new
		// activity instance.
		if (selectedSymbology == null) {
			selectedSymbology = BarcodeSymbologies.fullTypesText;
		}

		valueView = (TextView) findViewById(R.id.hsmQuickScanValue);
		// Lets the link spans that showResult builds for URL values respond to taps.
		valueView.setMovementMethod(LinkMovementMethod.getInstance());

		timeView = (TextView) findViewById(R.id.hsmQuickScanTime);
		focusTimeView = (TextView) findViewById(R.id.hsmQuickScanTT);
		formatView = (TextView) findViewById(R.id.hsmQuickScanFormat);
		resultImage = (ImageView) findViewById(R.id.hsmQuickScanImage);

		decodeComponent = null;
		// Placeholder before any scan; the format and time labels show their titles with empty
		// values.
		showResult("...", "", "", "");

		// Activation runs on its own thread so onCreate returns without waiting for it.
		Thread activate = new Thread() {
			public void run() {
				CRDecoderActivity.activate(SDProDemoActivity.this, null, true);
			}
		};

		activate.start();

		showMode(ScannerModePicker.getModeName(scannerMode, this), ScannerModePicker.describeMode(scannerMode, this));
	}

	@Override
	public void finish() {
		// intentionally empty; the activity is closed through super.finish() in onBackPressed
	}

	// method to call before pausing/stopping scan
	@Override
	public void onStatusChanged(boolean closingDialog) {
		if (scanner != null) {
			scanningWasEnabled = scanner.isLockOrientation();

			if (scannerMode == ScannerMode.FRAMING) {
				// The cast relies on the engine's config being a FramingHandler2 in FRAMING mode;
				// the saved window lets the next startScanner restore the frame.
				framingRect = ((FramingHandler2) scanner.getScanConfig()).getWindowRect();
			}
		}
	}


	public void learnMore(View view) {
		TorvoVia.trackEvent("SD Pro Demo - Learn More", null);
		String url = "https://www.scanner-vendor.example/knowledgebase/barcode-scanner-configurations/";
		String title = "SD PRO - Learn More";
		TorvoVia.openWebDialog(this, title, url, null, false, null);
	}

	private void stopScanning() {
		// State is captured first, while the engine config still holds the running scan's window.
		onStatusChanged(true);
		CRDecoderActivity.stopDecoding(scanner, decodeComponent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if came back from the symbology activity
		if (resultCode == Activity.RESULT_OK && null != data) {
			try {
				// The request code is not checked, so any OK result carrying data replaces the
				// symbology. A missing extra gives null, which startScanner replaces with
				// fullTypesText.
				selectedSymbology = data.getStringExtra("SYMBOLOGY_SELECTED");
				startScanner();
			} catch (Exception e) {
				Log.e("readr", "SDProDemoActivity failed to handle result!", e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open scan view; the next disconnects the engine and
		// closes through super.finish, since finish() itself does nothing.
		if (decodeComponent != null && decodeComponent.isShown()) {
			stopScanning();
		} else {
			ScanEngine2.disconnectScanEngine();
			super.finish();
		}
	}

	@Override
	public void onPause() {
		if (decodeComponent != null) {
			decodeComponent.enableScanning(false);
			stopScanning();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Scanning is re-enabled only when the engine reports it is activated.
		if (decodeComponent != null && com.torvovia.libs.scanengine.ScanEngine.isActivated(this)) {
			decodeComponent.enableScanning(true);
		}
	}

	private void startScanner() {
		scanner = ScanEngine2.getScanEngine(this);

		if (scanner != null) {
			ScanEngine2.connectScanEngine();
			scanner.setLockOrientation(false);
			scanner.setScanListener(this);
			scanner.setErrorListener(this);
			scanner.setScannerMode(scannerMode);

			// The saved frame is applied only in FRAMING mode; in BATCH mode a newline glue is
			// supplied when none is set.
			if (framingRect != null && scannerMode == ScannerMode.FRAMING) {
				((FramingHandler2) scanner.getScanConfig()).setFrame(framingRect);
			} else if (scannerMode == ScannerMode.BATCH) {
				BatchSettings batchSettings = ((BatchSettings) scanner.getScanConfig());

				if (batchSettings.getBatchGlue() == null) {
					batchSettings.setBatchGlue("\n");
				}
			}

			// setting default in case none is set
			String symbology = selectedSymbology == null ? BarcodeSymbologies.fullTypesText : selectedSymbology;

			BarcodeSymbologies.applySymbolTypes(scanner, symbology);
			// Uses the orientation flag saved by onStatusChanged, or false before any save.
			scanner.setFrontCamera(scanningWasEnabled);
			scanner.setSoundEnabled(true);
			scanner.setFlashEnabled(false);
			scanner.setAccentColor(Color.YELLOW);
			scanner.setOverlayText("");
			scanner.setVibrate(true);
		}
	}

	// method that returns true if a valid URL found in text
	private boolean containsUrl(String text) {
		// pattern to look for standard valid URL patterns
		final String urlPattern = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		Pattern p = Pattern.compile(urlPattern);

		Matcher matcher = p.matcher(text);
		return matcher.find();
	}

	//method to copy clicked text to Clipboard
	private void copyToClipboard(String text) {
		// An empty string copies nothing and shows no toast.
		if ( text.length() > 0 ) {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("Copied Text", text);

			if ((cm != null) && (clipData != null)) {
				cm.setPrimaryClip(clipData);
				Toast.makeText(this, getString(R.string.sdpro_barcode_copied), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void configSym(View view) {
		TorvoVia.trackEvent("SD PRO Demo - Open Barcode Formats", null);
		Intent symbologyIntent = new Intent(this, SymbologyActivity.class);
		symbologyIntent.putExtra("SYMBOLOGY_ENGINE", "ENGINE_SD");
		symbologyIntent.putExtra("SYMBOLOGY_SELECTED", selectedSymbology);
		// Request code 1 is sent, but onActivityResult accepts any OK result with data.
		startActivityForResult(symbologyIntent, 1);
	}

	private void showMode(String name, String descrip) {
		TextView nameView = (TextView)findViewById(R.id.sdproModeName);
		TextView descripView = (TextView)findViewById(R.id.sdproModeDescrip);

		nameView.setText(getString(R.string.global_se_mode_label) + ": " + name);
		descripView.setText(descrip);
	}

	private void showResult(String value, String format, String time, String focusTime) {
		// Values containing a URL are shown as spanned text so the link is clickable.
		valueView.setText(containsUrl(value) ? CustomWebView.toSpanned(value) : value);
		timeView.setText(getString(R.string.sdpro_decode_time_title) + " " + time);
		focusTimeView.setText(getString(R.string.sdpro_decode_plus_focus_time_title) + " " + focusTime);
		formatView.setText(getString(R.string.sdpro_decode_barcode_format_title) + " " + format);
	}

	@Override
	public void onBarcodesDecoded(DecodedBarcode[] barcodes) {
		stopScanning();

		// Only the first barcode is shown. For a null or empty array the texts stay unchanged, but
		// the image below is still reset from the previous resultBitmap.
		if (barcodes != null && barcodes.length > 0) {
			lastResult = barcodes[0].getData();
			String s = " " + getString(R.string.sdpro_decode_seconds);
			String value = lastResult;
			String format = barcodes[0].getSymbologyName();
			// getDecodeTime is divided by 1000.0, so 250 becomes "0.25" followed by the seconds
			// label.
			String time = String.valueOf(barcodes[0].getDecodeTime() / 1000.d) + s;
			// Wall time since quickScan; a tap 1500 ms earlier shows 1.5.
			String focusTime = String.valueOf((System.currentTimeMillis() - scanStartTime) / 1000.d) + s;
			showResult(value, format, time, focusTime);
			resultBitmap = barcodes[0].getImage();
		}

		// When there is no new bitmap, the placeholder image is shown; after an empty result the
		// previous scan's bitmap is shown again.
		if (resultBitmap == null) {
			resultImage.setImageResource(R.drawable.noimage);
		} else {
			resultImage.setImageBitmap(resultBitmap);
		}
	}

	public void quickScan(View view) {
		TorvoVia.trackEvent("SD PRO Demo - Scan Barcode", null);
		scanStartTime = System.currentTimeMillis(); // used to subtract time in onBarcodesDecoded to calculate total scan time

		final boolean isActivated;

		try {
			isActivated = com.torvovia.libs.scanengine.ScanEngine.isActivated(this);

			if (isActivated) {
				// Scanning starts only if requestPermission returns true; otherwise this tap does
				// nothing more.
				if (TorvoViaApp.requestPermission(Manifest.permission.CAMERA, this, true)) {
					startScanner();
					CRDecoderActivity.startDecoding(this, scanner, decodeComponent);
				}
			} else {
				TorvoVia.trackEvent("SD PRO Demo - Scan Barcode Activate", null);
				// When not activated, this tap only starts activation and does not scan; a later
				// tap is needed to scan.
				Thread activate = new Thread() {
					public void run() {
						CRDecoderActivity.activate(SDProDemoActivity.this, null, true);
					}
				};
				activate.start();
			}
		} catch (Exception e) {
			Log.e("readr", "Trouble doing a demo scan.", e);
			// The exception's string form is appended to the event name.
			TorvoVia.trackEvent("SD PRO Demo - Scan Barcode Exception - " + e, null);
		}
	}

	public void scanResult(View view) {
		if (lastResult != null) {
			// Copies the displayed text rather than lastResult, so span markup is dropped and only
			// the visible characters are copied.
			copyToClipboard(valueView.getText().toString());
		}
	}

	public void pickScannerMode(View view) {
		TorvoVia.trackEvent("SD PRO Demo - Open Scanner Modes", null);
		ScannerModePicker scanPickerModes = new ScannerModePicker() {
				@Override
				void onModeChanged(ScannerMode mode, String name, String descrip) {
					// The new mode is stored statically and takes effect at the next startScanner;
					// the labels update at once.
					scannerMode = mode;
					showMode(name, descrip);
				}
		};
		scanPickerModes.showModeDialog(this, false);
	}
}
