package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;

/**
 * An :x-callback: compatible activity that links a Dropbox account and
 * returns the resulting file link to the caller.
 */
public class XCallbackDropboxActivity extends BaseActivity implements DbxAccountManager.AccountListener {
    
    /**
     * The account manager used to query and change the linking status.
     */
    private DbxAccountManager accountManager;
    
    /**
     * The account label and link button are presented on the UI to indicate
     * the current state for Dropbox connection and are used for local UI
     * updates.
     */
    private TextView accountLabel;
    
    /**
     * This button takes action behavior based on the current Dropbox
     * connection status.
     */
    private Button linkButton;
    
    /**
     * The Dropbox content view. It is only visible while an account is
     * linked.
     */
    private DropboxFileWidget dropboxView;
    
    /**
     * Offer to disconnect the current account if the button is pressed in the
     * "connected" state.
     */
    private void showDisconnectDialog() {
        // Cancel has no listener and leaves the account linked.
        new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.dropbox_button_disconnect).setMessage(R.string.dropbox_disconnect_warning)
                .setNegativeButton(R.string.global_cancel, null)
                .setPositiveButton(R.string.dropbox_disconnect, new DialogInterface.OnClickListener() {
                    /** Unlink the currently connected Dropbox account. */
                    public void onClick(DialogInterface dialog, int which) {
                        // Open Dropbox handles are closed before the account is unlinked; the UI
                        // change then arrives through onLinkedAccountChange.
                        DropboxUtils.closeAll();
                        accountManager.unlink();
                    }
                }).show();
    }
    
    /**
     * Update the UI based on Dropbox account state: the account name, the
     * link button text and the visibility of the Dropbox view.
     */
    private void updateAccountUi(final DbxAccount dbxAccount) {
        // A null account and an unlinked one are both shown as disconnected.
        if ((dbxAccount == null) || !dbxAccount.isLinked()) {
            linkButton.setText(R.string.dropbox_button_connect);
            accountLabel.setText(getString(R.string.dropbox_disconnected_msg));
            dropboxView.setVisibility(View.GONE);
            return;
        }
        linkButton.setText(R.string.dropbox_button_disconnect);
        if ((dbxAccount.getAccountInfo() == null) || (dbxAccount.getAccountInfo().displayName == null)) {
            // Placeholder name until the account info has loaded.
            accountLabel.setText(getString(R.string.dropbox_connected_account) + " user");
            // post a delayed retry, since the account name may not be
            // available yet
            accountLabel.postDelayed(new Runnable() {
                public void run() {
                    if ((dbxAccount.getAccountInfo() != null)
                            && (dbxAccount.getAccountInfo().displayName != null)) {
                        accountLabel.setText(getString(R.string.dropbox_connected_account) + " "
                                + dbxAccount.getAccountInfo().displayName);
                    }
                }
            }, 2250L);
        } else {
            accountLabel.setText(getString(R.string.dropbox_connected_account) + " "
                    + dbxAccount.getAccountInfo().displayName);
        }
        dropboxView.setVisibility(View.VISIBLE);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#finish() */
    @Override
    public void finish() {
        // A result is set only when a link exists; otherwise the caller gets whatever result was
        // set before, by default RESULT_CANCELED.
        if ((dropboxView.fileState != null) && dropboxView.fileState.hasLink()) {
            // a link is available, set callback data
            Intent intent = new Intent();
            // The link travels as the result data URI, with file path, type and user as extras.
            intent.setData(Uri.parse(dropboxView.fileState.link));
            intent.putExtra("cr_dropbox_file", dropboxView.fileState.filePath);
            intent.putExtra("cr_dropbox_type", dropboxView.fileState.type);
            intent.putExtra("cr_dropbox_user", dropboxView.fileState.user);
            setResult(RESULT_OK, intent);
        }
        // setResult must run before super.finish() for the result to reach the caller.
        super.finish();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 23 must match the request code passed to startLink in onToggleLinkState.
        if (requestCode == 23) {
            updateAccountUi(accountManager.getLinkedAccount());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, after which Android rejects window feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xcallback_dropbox);
        accountLabel = (TextView) findViewById(R.id.dropboxAccountLabel);
        linkButton = (Button) findViewById(R.id.dropboxLinkButton);
        // data from the Intent
        final String serviceId = getIntent().getStringExtra("cr_service_id");
        final String username = getIntent().getStringExtra("cr_username");
        // The subclass closes over serviceId and username to build the Dropbox path of each file.
        dropboxView = new DropboxFileWidget(this, "0") {
            @Override
            public String dropboxPathFor(String originalName) {
                return DropboxUtils.formatFileName(originalName, serviceId, folder, username);
            }
            
            @Override
            void setProgress(int progress) {
                super.setProgress(progress);
                // At 100 percent the activity finishes by itself, which returns the link through
                // finish().
                if (progress == 100) {
                    XCallbackDropboxActivity.this.finish();
                }
            }
        };
        ((ViewGroup) findViewById(R.id.xcbDropboxLayout)).addView(dropboxView, 0);
        accountManager = DropboxUtils.getAccountManager(this);
        XCallbackActivity.logDebug("DBX ON_CREATE[sid=" + serviceId + "]: " + getIntent());
    }
    
    /* (non-Javadoc)
     * @see com.dropbox.sync.android.DbxAccountManager.AccountListener#onLinkedAccountChange(com.dropbox.sync.android.DbxAccountManager, com.dropbox.sync.android.DbxAccount) */
    @Override
    public void onLinkedAccountChange(DbxAccountManager accountManager, DbxAccount linkedAccount) {
        updateAccountUi(linkedAccount);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause() */
    @Override
    public void onPause() {
        // Paired with addListener in onResume; changes made while paused are picked up by the
        // refresh there.
        accountManager.removeListener(this);
        super.onPause();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume() */
    @Override
    public void onResume() {
        super.onResume();
        // Refresh before listening, so the UI is current even if nothing changes afterwards.
        updateAccountUi(accountManager.getLinkedAccount());
        accountManager.addListener(this);
    }
    
    /**
     * Based on the current linking state, toggle either linking or unlinking
     * mode.
     */
    public void onToggleLinkState(View v) {
        DbxAccount dbxAccount = accountManager.getLinkedAccount();
        if ((dbxAccount == null) || !dbxAccount.isLinked()) {
            // The result returns to onActivityResult with this request code.
            accountManager.startLink(this, 23);
            return;
        }
        showDisconnectDialog();
    }
}
