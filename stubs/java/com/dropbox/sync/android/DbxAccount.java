/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager.
 */
package com.dropbox.sync.android;

/** The account that a DbxAccountManager has linked. */
public class DbxAccount {
    final DbxAccountManager manager;
    DbxFileSystem fileSystem;
    boolean linked = true;

    DbxAccount(DbxAccountManager manager) {
        this.manager = manager;
    }

    public boolean isLinked() {
        return linked;
    }

    public DbxAccountInfo getAccountInfo() {
        return manager.accountInfo;
    }
}
