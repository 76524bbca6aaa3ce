// Stand-in for the decoder SDK's log helper (the SDK is a third party's and no registry serves it):
// a thin wrapper over android.util.Log with the members the SDK's Java half calls.
package com.honeywell.misc;

import android.util.Log;

public class HSMLog {
	private static final String TAG = "HSMLog";

	/** Logs the calling method at verbose level. */
	public static void trace() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
		}
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(Throwable error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}
}
