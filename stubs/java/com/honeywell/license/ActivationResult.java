// Stand-in for the decoder SDK's activation outcome (the SDK is a third party's and no registry serves it):
// the native licence calls answer 1 for an active licence; any other code is a failure.
package com.honeywell.license;

public enum ActivationResult {
	FAILED_UNKNOWN(0), SUCCESS(1);

	private final int code;

	ActivationResult(int code) {
		this.code = code;
	}

	public static ActivationResult fromInt(int code) {
		for (ActivationResult result : values()) {
			if (result.code == code) {
				return result;
			}
		}
		return FAILED_UNKNOWN;
	}
}
