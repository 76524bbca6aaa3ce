// Stand-in for the decoder SDK's activation callback (the SDK is a third party's and no registry serves it).
package com.honeywell.license;

public interface ActivationResponseListener {
	void onActivationComplete(ActivationResult result);
}
