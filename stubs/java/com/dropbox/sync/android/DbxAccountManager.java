/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine (<app files>/dropbox/files); linking is a plain stand-in for the Dropbox sign-in: it only
 * marks the account linked (<app files>/dropbox/linked), and the app key and secret are not used.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/** Links and unlinks the one Dropbox account of the app. */
public class DbxAccountManager {

    /** Told when an account is linked or unlinked. */
    public interface AccountListener {
        void onLinkedAccountChange(DbxAccountManager manager, DbxAccount account);
    }

    private static DbxAccountManager instance;

    final File filesDir;
    final DbxAccountInfo accountInfo = new DbxAccountInfo("Local Dropbox folder", "local");
    private final File linkedMarker;
    private final CopyOnWriteArrayList<AccountListener> listeners = new CopyOnWriteArrayList<>();
    private DbxAccount account;

    private DbxAccountManager(Context context) {
        File base = new File(context.getFilesDir(), "dropbox");
        filesDir = new File(base, "files");
        linkedMarker = new File(base, "linked");
        if (linkedMarker.exists()) account = new DbxAccount(this);
    }

    public static synchronized DbxAccountManager getInstance(Context appContext, String appKey, String appSecret) {
        if (instance == null) instance = new DbxAccountManager(appContext);
        return instance;
    }

    public synchronized DbxAccount getLinkedAccount() {
        return account;
    }

    public synchronized boolean hasLinkedAccount() {
        return account != null;
    }

    /** Marks the account linked; there is no sign-in screen to show. */
    public void startLink(Activity activity, int requestCode) {
        DbxAccount linked;
        synchronized (this) {
            if (account != null) return;
            try {
                linkedMarker.getParentFile().mkdirs();
                linkedMarker.createNewFile();
                filesDir.mkdirs();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot link the local Dropbox folder", e);
            }
            linked = account = new DbxAccount(this);
        }
        notifyListeners(linked);
    }

    /** Unlinks the account and shuts its file system down; the files stay in the folder. */
    public void unlink() {
        DbxAccount unlinked;
        synchronized (this) {
            if (account == null) return;
            unlinked = account;
            account = null;
            linkedMarker.delete();
            unlinked.linked = false;
            if (unlinked.fileSystem != null) unlinked.fileSystem.shutDown();
        }
        notifyListeners(unlinked);
    }

    public void addListener(AccountListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(DbxAccount changed) {
        for (AccountListener listener : listeners) {
            listener.onLinkedAccountChange(this, changed);
        }
    }
}
