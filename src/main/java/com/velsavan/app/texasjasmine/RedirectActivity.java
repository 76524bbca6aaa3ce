package com.velsavan.app.texasjasmine;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Forwards its own incoming intent, with data and extras, to the current session activity or to
 * TorvoVia, then finishes.
 */
public class RedirectActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Class<?> gotoActivity = TorvoVia.class;
		Intent startIntent = getIntent();
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// SSO links always go to TorvoVia. Other intents return to whatever activity the session
		// has open.
		if (!TorvoVia.isSsoUri(startIntent.getData()) && TorvoVia.session != null && TorvoVia.session.activity != null) {
			// go back to the current activity
			gotoActivity = TorvoVia.session.activity.getClass();
			boolean isActiveServices = gotoActivity.equals(SearchActivity.class) ||  gotoActivity.equals(MainActivities.class);
			// NFC scans only work in search or main, so anywhere else the user is told to go to
			// the scan tab.
			if (NfcHelper.isNfcIntent(getIntent()) && !isActiveServices)  {
				// tell the user to go to the scan tab
				Toast.makeText(this, R.string.global_goto_scan_tab, Toast.LENGTH_LONG).show();
			}
		}
		else {
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// copy over all the intent data
		startIntent.setClass(getBaseContext(), gotoActivity);
		startActivity(startIntent);
		finish();
	}
}
