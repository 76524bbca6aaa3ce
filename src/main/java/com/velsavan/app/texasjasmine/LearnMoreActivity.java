/*
 * Shows the learn-more screen and routes its three buttons to registration, a demo activity or an
 * external web page. When registration reports a submit, the registration result intent is passed
 * up to this activity's caller and the screen closes.
 */
package com.velsavan.app.texasjasmine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class LearnMoreActivity extends BaseActivity implements View.OnClickListener {

	private void openWebsite() 
	{
		try {
			// The event is logged before the view intent starts; any failure, such as no app to
			// open the link, is only logged.
			TorvoVia.trackEvent("Learn More - Visit ScanApp",null);
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scanapp.example/?utm_source=website&utm_medium=below_register"));
			startActivity(webIntent);
		}
		catch (Exception ex) {
			Log.e("readr", "Learn more web Uri exception", ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the register button id and RegistrationActivity returns regisSubmitB
		// on success; any other result, such as backing out, leaves this screen open.
		if (requestCode == R.id.creadrRegisterButton && resultCode == R.id.regisSubmitB) {
			// the registration was submitted, pass its result on and close
			Intent submitIntent = new Intent();
			submitIntent.putExtra("servicesXML", data.getStringExtra("servicesXML"));
			setResult(R.id.regisSubmitB, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			// Just making sure
			return;
		}

		if (v.getId() == R.id.creadrRegisterButton) {
			Intent i = new Intent(this, RegistrationActivity.class);
			startActivityForResult(i, R.id.creadrRegisterButton);
		}
		else if (v.getId() == R.id.creadrTryItNowButton) {
			TorvoVia.trackEvent("SD PRO Demo - Open View", null);
			// Open the SD Pro demo
			Intent openTryIt = new Intent(this, SDProDemoActivity.class);
			startActivity(openTryIt);
		}
		else if (v.getId() == R.id.creadrVisitWebsiteButton) {
			openWebsite();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(com.velsavan.app.texasjasmine.R.layout.activity_learn_more);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TorvoVia.setupHeaderMenu(this);
	}
}
