package com.velsavan.app.texasjasmine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * For loading web content from :x-callback: callers into a dialog that can
 * be cancelled at any time; closing the dialog finishes this activity.
 * <p/>
 * Intent Extras:
 * <p/>
 * String xwv_webify_data: the content to show.
 * <p/>
 * String xwv_default_title: the dialog title.
 */
public class XCallbackWebViewActivity extends BaseActivity {
    
    /**
     * The currently shown dialog, dismissed when it is replaced.
     */
    Dialog currentDialog;
    
    /**
     * Shows the given data in a web view dialog with the given title.
     */
    private void showWebDialog(String data, String title) {
        Dialog wvDialog = CustomWebView.createIconDialog(this, title, null,
                data, R.drawable.icon_services_active, null);
        // use the generic cancel/dismiss listeners to close the external
        // activity window
        wvDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Both cancelling and dismissing the dialog close this activity.
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        wvDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        if (currentDialog != null) {
            // The old listener is cleared first so that replacing the dialog does not finish the
            // activity.
            currentDialog.setOnDismissListener(null);
            currentDialog.dismiss();
        }
        currentDialog = wvDialog;
        wvDialog.setOwnerActivity(this);
        wvDialog.show();
        XCallbackActivity.logDebug("START_ACTIVITY_WEB_VEW:\n ->DATA: " + data);
    }
    
    /* Helper used by other activities to create an intent for viewing "curl"
    * style content in this Webify viewer. */
    public static Intent createCurlIntent(Context context, Uri request, AppSettings config, String defaultMime) {
        // The request is URL-decoded before wrapping, e.g. "a%20b" becomes "a b"; a null request
        // becomes the text "null".
        return createWebifyIntent(context, "<curl>" + Uri.decode("" + request) + "</curl>", config, defaultMime);
    }
    
    /* Helper used by other activities to create an intent for viewing content
     * in this Webify viewer. */
    public static Intent createWebifyIntent(Context context, String data, AppSettings config, String defaultMime) {
        Intent xwvIntent = new Intent(context, XCallbackWebViewActivity.class);
        // Without a config the data is passed raw and no title is set.
        if (config != null) {
            xwvIntent.putExtra("xwv_default_title", config.name);
            data = defaultMime != null ? CustomWebView.webifyAs(config, defaultMime, data)
                    : CustomWebView.webify(config, data);
        }
        xwvIntent.putExtra("xwv_webify_data", data);
        return xwvIntent;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xcallback_custom_webview);
        // The first intent takes the same path as later ones delivered to onNewIntent.
        onNewIntent(getIntent());
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent) */
    @Override
    protected void onNewIntent(Intent intent) {
        XCallbackActivity.logDebug("XCallbackWebViewActivity.onNewIntent: " + intent);
        String data = null;
        String title = null;
        if (intent != null) {
            data = intent.getStringExtra("xwv_webify_data");
            title = intent.getStringExtra("xwv_default_title");
        }
        // Without data there is nothing to show, so the activity closes.
        if (data == null) {
            finish();
            return;
        }
        // Stored so getIntent() returns the intent being shown.
        setIntent(intent);
        showWebDialog(data, title);
    }
}
