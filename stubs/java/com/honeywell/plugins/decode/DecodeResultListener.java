// Stand-in for the decoder SDK's decode listener (the SDK is a third party's and no registry serves it).
package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

public interface DecodeResultListener extends PluginResultListener {
	void onHSMDecodeResult(HSMDecodeResult[] results);
}
