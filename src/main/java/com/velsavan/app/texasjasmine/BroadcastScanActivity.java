package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torvovia.libs.scanengine.DecodedBarcode;
import com.torvovia.libs.scanengine.ScanEngine;
import com.torvovia.libs.scanengine.ScanProfile;

/**
 * Scans one barcode for a question (CollectBarcodeView, CRWebCollectView) and broadcasts it as
 * BROADCAST_ANSWER_ACTION with ANSWER_EXTRA_VALUE and the asking view's ANSWER_EXTRA_VIEW_ID,
 * which the scanner writes into that view. An optional EXTRA_DECODER_PROFILE (the question's
 * decoder config) replaces the service's profile for this scan.
 */
public class BroadcastScanActivity extends Activity implements ScanEngine.ResultListener, ScanEngine.ErrorListener {

	static final String BROADCAST_ANSWER_ACTION = "com.velsavan.app.texasjasmine.BROADCAST_ANSWER_ACTION";

	private ScanEngine engine;
	private int viewId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewId = getIntent().getIntExtra("ANSWER_EXTRA_VIEW_ID", 0);
		// Without an activated engine and the camera permission there is nothing to scan with.
		engine = TorvoViaApp.requestPermission(android.Manifest.permission.CAMERA, this, true) ? ScanEngine2.getScanEngine(this) : null;
		if (engine == null) {
			Toast.makeText(this, R.string.scan_dialog_no_scan_engine, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		String decoderConfig = getIntent().getStringExtra("EXTRA_DECODER_PROFILE");
		AppSettings service = MainActivities.currentInstance == null ? null : MainActivities.currentInstance.activeService;
		ScanProfile profile = decoderConfig != null ? ScanProfile.parse(decoderConfig) : service != null ? service.decoderProfile : null;
		engine.setScanListener(this);
		engine.setErrorListener(this);
		CRDecoderActivity.applyProfile(profile, false, engine);
		if (!CRDecoderActivity.startDecoding(this, engine, null)) {
			restoreListeners();
			finish();
		}
	}

	@Override
	public void onBarcodesDecoded(DecodedBarcode[] barcodes) {
		if (barcodes != null && barcodes.length > 0 && barcodes[0].getData() != null) {
			Intent answer = new Intent(BROADCAST_ANSWER_ACTION);
			answer.putExtra("ANSWER_EXTRA_VALUE", barcodes[0].getData());
			answer.putExtra("ANSWER_EXTRA_VIEW_ID", viewId);
			sendBroadcast(answer);
		}
		restoreListeners();
		finish();
	}

	@Override
	public void onStatusChanged(boolean closedByUser) {
		// The decoder screen was closed without a result.
		if (closedByUser) {
			restoreListeners();
			finish();
		}
	}

	/** Gives the engine back to the scan tab's scanner. */
	private void restoreListeners() {
		if (ScanEngine2.instance != null) {
			engine.setScanListener(ScanEngine2.instance);
			engine.setErrorListener(ScanEngine2.instance);
		}
	}
}
