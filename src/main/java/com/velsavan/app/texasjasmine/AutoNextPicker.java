/*
 * Lets the user pick an auto-next scan mode from a dialog and reports the choice as a mode number
 * from 0 to 3, together with its label and description. showAutoScanDialog lists the four labels
 * from getAutoScanLabel. A tap maps the chosen label back to its number through
 * parseAutoScanValue, and getAutoScanDescription then supplies the text passed on with it to
 * onAutoScanChanged. The label and description lookups share one mapping: 1 is when valid, 2 is
 * always save, 3 is always discard, and any other number is off.
 */
package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

class AutoNextPicker {

	static String getAutoScanDescription(int autoNextScanMode, Context applicationContext) {
		int resId;
		switch(autoNextScanMode) {
			case 1:
				resId = R.string.settings_auto_scan_when_valid_descrip;
				break;
			case 2:
				resId = R.string.settings_auto_scan_always_save_descrip;
				break;
			case 3:
				resId = R.string.settings_auto_scan_always_discard_descrip;
				break;
			default:  // off
				resId = R.string.settings_auto_scan_off_descrip;
				break;
		}

		return applicationContext.getString(resId);
	}

	/**
	 * Reverses getAutoScanLabel by comparing the value with each localized label in turn. A string
	 * that matches none of them, including null, falls back to 0, so each mode's label must stay
	 * distinct for the round trip to work.
	 */
	private static int parseAutoScanValue(String value, Context applicationContext) {
		if (applicationContext.getString(R.string.settings_auto_scan_off).equals(value)) {
			return 0;
		}
		if (applicationContext.getString(R.string.settings_auto_scan_when_valid).equals(value)) {
			return 1;
		}
		if (applicationContext.getString(R.string.settings_auto_scan_always_save).equals(value)) {
			return 2;
		}
		if (applicationContext.getString(R.string.settings_auto_scan_always_discard).equals(value)) {
			return 3;
		}

		return 0;
	}
	
	static String getAutoScanLabel(final int mode, final Context context) {
		int resId;
    	switch(mode) {
	    	case 1:
	        	resId = R.string.settings_auto_scan_when_valid;
				break;
	    	case 2:
	    		resId = R.string.settings_auto_scan_always_save;
	    		break;
	    	case 3:
	    		resId = R.string.settings_auto_scan_always_discard;
	    		break;
	    	default:  // off
	    		resId = R.string.settings_auto_scan_off;
	    		break;
	    }

    	return context.getString(resId);
	}

	void showAutoScanDialog(final Context applicationContext) {
    	// The array index equals the mode number, so tapping entry 2 yields the always-save label
    	// and parses back to 2.
    	final String[] options = {getAutoScanLabel(0, applicationContext), getAutoScanLabel(1, applicationContext),
								  getAutoScanLabel(2, applicationContext), getAutoScanLabel(3, applicationContext)};
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(applicationContext);
		builder.setTitle(R.string.settings_auto_scan_title);
		builder.setItems(options, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Only indexes inside the array are mapped. Any exception from the lookup or from the
			// change callback is logged, and the dialog is already dismissed by then.
			if(which >= 0 && which < options.length) {
				final int value;
				try {
					value = parseAutoScanValue(options[which], applicationContext);
					onAutoScanChanged(value, options[which], getAutoScanDescription(value, applicationContext));
				} catch (Exception e) {
					Log.e("readr", "Unknown Auto-Next Scan value '"+options[which]+"'", e);
				}
			}
		}});

		builder.show();
	}

	void onAutoScanChanged(int autoScanValue, String autoScanLabel, String autoScanDesc) {
		throw null;
    };
}
