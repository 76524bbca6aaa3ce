/*
 * Collects email, password, retyped password and company, checks them locally, then posts a
 * registration request and shows the server's answer in a dialog. onSignUpClick validates and
 * calls submitRegistration, which fills the shared session request parameters and sends the
 * request; its callback passes the response to showResultDialog. On success the OK button returns
 * the raw response as the servicesXML extra with result code regisSubmitB and finishes; on error
 * the dialog only shows the message.
 */
package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class RegistrationActivity extends BaseActivity {

    private  void showResultDialog(final String serverResultString) {
        // getStatusAndText splits the response into status and text; index 1 is the message,
        // localized before display.
        String[] status_msg = ResponseParser.getStatusAndText(serverResultString);
        final boolean errorDialog = !ResponseParser.isSuccess(status_msg);
        String msg = status_msg[1];
        DialogInterface.OnClickListener onClickListener = null;
        // Only success gets a listener, so only then does OK set the result and close; an error
        // dialog's OK just dismisses it.
        if (!errorDialog) {
            onClickListener = (dialog, which) -> {
                // set data for result and leave the activity
                Intent regIntent = new Intent();
                regIntent.putExtra("servicesXML", serverResultString);
                setResult(R.id.regisSubmitB, regIntent);
                finish();
            };
        }
        showAlertDialog(LanguageUtils.localizeMessage(this, msg),
                errorDialog, onClickListener);
    }

    private void handleRegistrationResponse(final HttpRequest httpRequest) {
        // The whole response body goes to the dialog, which reuses it as the servicesXML result.
        final String servicesXML = httpRequest.getResponse();
        showResultDialog(servicesXML);
    }

    /**
     * Assumes TorvoVia.session is set.
     */
    private void submitRegistration(final String email, final String password, final String company)
    {
        // clear out previous params so we don't get any errors
        TorvoVia.session.requestParams.clear();

        // map the username to a new username and url (if it 
        // was for a different environment)
        TorvoVia.lastUsername = email;
        // rewriteUrlForEnv returns the possibly mapped username at index 0 and the post URL at
        // index 1.
        final String[] userInfo = TorvoVia.rewriteUrlForEnv(email, getString(R.string.register_url));
        final String userEmail = userInfo[0];
        final String postUrl = userInfo[1];

        TorvoVia.session.requestParams.put("username", userEmail);
        TorvoVia.session.requestParams.put("password", password);
        // Runs after username and password are set and before the params are added to the request,
        // so whatever it adds is sent too.
        TorvoVia.fillRequestParams(this);
        final HttpRequest httpRequest = HttpClientFactory.getInstance().newSession();
        httpRequest.setUrl(postUrl);
        httpRequest.setMethod("POST");
        httpRequest.addParams(TorvoVia.session.requestParams);
        // we will append the extra params specific to this form once
        // the main request params have been filled
        httpRequest.addParam("company", company);
        // A failure reading the locale's country is only logged; the request is still sent without
        // that field.
        try {
            httpRequest.addParam("country", getResources().getConfiguration().locale.getDisplayCountry());
        }catch(Exception e) {
            Log.e("readr", "Failed to get country for registration", e);
        }
        // append the UDID params
        TorvoVia.applyUdidParams(httpRequest, this);

        // post the request for the registration
        httpRequest.execute(this, () -> handleRegistrationResponse(httpRequest), R.string.global_processing);
    }
    
    private void showAlertDialog(String dialogBody, final boolean errorDialog, DialogInterface.OnClickListener onClickListener) {
    	// Cancelable only without a listener: a success dialog cannot be dismissed with back, so
    	// its OK, which returns the result, is the way out.
    	AlertDialog registerDialog = new AlertDialog.Builder(RegistrationActivity.this).setCancelable(onClickListener == null).create();
    	registerDialog.setMessage(CustomWebView.toSpanned(dialogBody));
        registerDialog.setTitle(errorDialog ? R.string.global_alert : R.string.regis_success_title);
        registerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.global_ok), onClickListener);
        // An icon attribute of 0 leaves success dialogs without an icon.
        registerDialog.setIconAttribute(errorDialog ? android.R.attr.alertDialogIcon : 0);
        registerDialog.show();

        // The message view exists only after show, so links are made clickable here.
        TextView textView = (TextView) registerDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView and set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.registration);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TorvoVia.setupHeaderMenu(this);

        String termsOfUseLink = "<a href=\"https://www.scanapp.example/terms/\">" + getString(R.string.regis_terms_of_use) + "</a>";
        String privacyPolicyLink = "<a href=\"https://www.scanapp.example/privacy/\">" + getString(R.string.regis_terms_privacy_policy) +"</a>";
        String termsMessage = getString(R.string.regis_terms_agreement);
        // The agreement string holds __TERMS_URL__ and __PRIVACY_URL__ placeholders that are
        // replaced with anchor tags.
        String termsMessageUrlsReplaced = termsMessage.replace("__TERMS_URL__", termsOfUseLink).replace("__PRIVACY_URL__", privacyPolicyLink);
        // Html.fromHtml treats the newline as plain whitespace, so the italic limit note and the
        // bold agreement render as one paragraph.
        String termsMessageOneLine = "<i>" + getString(R.string.regis_terms_free_limit) + "</i>" + '\n' +
                "<b>" + termsMessageUrlsReplaced + "</b>";
        ((TextView) findViewById(R.id.regisNoteWithLinks)).setText(Html.fromHtml(termsMessageOneLine));
        ((TextView) findViewById(R.id.regisNoteWithLinks)).setMovementMethod(LinkMovementMethod.getInstance());

    }
    public void onSignUpClick(View v) {
        String email = ((EditText)findViewById(R.id.regisUsername)).getText().toString();
        String password = ((EditText)findViewById(R.id.regisPassword)).getText().toString();
        String retypePassword = ((EditText)findViewById(R.id.regisPasswordRepeat)).getText().toString();
        String company = ((EditText)findViewById(R.id.regisCompany)).getText().toString();
        // Checks run in order and the first failure picks the message: a filled email and password
        // with a different retype gives the mismatch error, and company is not checked.
        int msgId = -1;
        if (email.isEmpty()) {
            msgId = R.string.regis_error_email_missing;
        }
        else if (password.isEmpty()) {
            msgId = R.string.regis_error_password_missing;
        }
        else if (retypePassword.isEmpty()) {
            msgId = R.string.regis_error_retype_missing;
        }
        else if (!password.equals(retypePassword)) {
            msgId = R.string.regis_error_password_mismatch;
        }
        else if (company.isEmpty()) {
            msgId = R.string.regis_error_company_missing;
        }
        else {
            // if all the information is there, register the account
            submitRegistration(email, password, company);
            return;
        }
        // Only failures reach here, so msgId always holds a string id set above; the error dialog
        // has no listener and stays cancelable.
        showAlertDialog(getString(msgId), true, null);
    }
}
