// Stand-in for the decoder SDK's resource lookup (the SDK is a third party's and no registry serves it).
package com.honeywell.barcode;

import android.content.Context;

public class GlobalState {
	public static int getResId(Context app, String type, String name) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}
