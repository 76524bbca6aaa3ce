/*
 * Builds its screen in code: an account line, a button that connects or disconnects, and a file
 * list below them. While the activity is resumed it listens to the account manager, and each link
 * change redraws the account line and button on the UI thread. A linked account also starts a
 * background thread that reads the root folder and hands its files to the adapter. Without an
 * account manager the screen closes on resume.
 */
package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Links or unlinks the Dropbox account and, while one is linked, lists its files of the current
 * user. Opened by the Dropbox question widget when no account is linked.
 */
public class CRDropboxActivity extends BaseActivity implements DbxAccountManager.AccountListener {

    private DbxAccountManager accountManager;
    private TextView accountLabel;
    private Button linkButton;
    private DropboxFileAdapter<DbxFileInfo> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = DropboxUtils.getAccountManager(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        accountLabel = new TextView(this);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        accountLabel.setPadding(pad, pad, pad, pad);
        layout.addView(accountLabel);
        linkButton = new Button(this);
        linkButton.setOnClickListener(v -> toggleLinkState());
        layout.addView(linkButton);
        ListView list = new ListView(this);
        adapter = new DropboxFileAdapter<>(this, R.layout.dropbox_view_file_item, new ArrayList<DbxFileInfo>());
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing can be shown or linked without the manager, so the screen closes as soon as it
        // is resumed.
        if (accountManager == null) {
            finish();
            return;
        }
        // The state is read once before the listener is added, so a link completed while the
        // screen was paused still shows.
        updateAccountUi(accountManager.getLinkedAccount());
        accountManager.addListener(this);
    }

    @Override
    public void onPause() {
        // This pairs with the addListener in onResume, so no link callback reaches a paused
        // screen.
        if (accountManager != null) accountManager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onLinkedAccountChange(DbxAccountManager manager, final DbxAccount account) {
        // The update is posted with runOnUiThread because it changes views. That keeps it correct
        // whichever thread the manager calls from.
        runOnUiThread(() -> updateAccountUi(account));
    }

    private void toggleLinkState() {
        DbxAccount account = accountManager.getLinkedAccount();
        // An account object that is no longer linked counts as no account, so the button starts a
        // new link.
        if (account == null || !account.isLinked()) {
            accountManager.startLink(this, 23);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dropbox_button_disconnect).setMessage(R.string.dropbox_disconnect_warning)
                .setNegativeButton(R.string.global_cancel, null)
                .setPositiveButton(R.string.dropbox_disconnect, (dialog, which) -> {
                    // Only after the user confirms are the open Dropbox handles closed. The
                    // account is unlinked after that.
                    DropboxUtils.closeAll();
                    accountManager.unlink();
                }).show();
    }

    private void updateAccountUi(DbxAccount account) {
        if (account == null || !account.isLinked()) {
            linkButton.setText(R.string.dropbox_button_connect);
            accountLabel.setText(R.string.dropbox_disconnected_msg);
            // Clearing the adapter keeps the files of an unlinked account off the list.
            adapter.clearItems();
            return;
        }
        linkButton.setText(R.string.dropbox_button_disconnect);
        String name = account.getAccountInfo() == null ? "" : account.getAccountInfo().displayName;
        accountLabel.setText(getString(R.string.dropbox_connected_account) + " " + name);
        // Each call with a linked account starts a fresh listing thread.
        new Thread(this::loadFiles).start();
    }

    /** Lists the files of the Dropbox folder; the adapter keeps those of the current user. */
    private void loadFiles() {
        List<DbxFileInfo> files = new ArrayList<>();
        DbxFileSystem fileSystem = DropboxUtils.getFileSystem(this);
        if (fileSystem != null) {
            try {
                for (DbxFileInfo info : fileSystem.listFolder(DbxPath.ROOT)) {
                    // Folders are skipped, so only files at the root level reach the list.
                    if (!info.isFolder) files.add(info);
                }
            } catch (Exception e) {
                Log.e("readr", "Failed to list the Dropbox files.", e);
            }
        }
        // After a listing error, the files gathered before it are still handed over, and that may
        // be none.
        adapter.setItems(files);
    }
}
