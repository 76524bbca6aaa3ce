// Stand-in for the decoder SDK's multi-barcode listener (the SDK is a third party's and no registry serves it).
package com.honeywell.plugins.decode;

import android.graphics.Bitmap;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

public interface PanoramicDecodeResultListener extends PluginResultListener {
	void onPanoramicDecodeResult(HSMDecodeResult[] results, Bitmap[] images);
}
