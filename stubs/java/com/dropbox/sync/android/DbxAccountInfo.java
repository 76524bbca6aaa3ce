/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager.
 */
package com.dropbox.sync.android;

/** The names of a linked account. */
public class DbxAccountInfo {
    public final String displayName;
    public final String userName;

    DbxAccountInfo(String displayName, String userName) {
        this.displayName = displayName;
        this.userName = userName;
    }
}
