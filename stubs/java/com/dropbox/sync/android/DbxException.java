/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager.
 */
package com.dropbox.sync.android;

import java.io.IOException;

/** A failed Dropbox operation. */
public class DbxException extends IOException {
    public DbxException(String message) {
        super(message);
    }

    /** The account is not linked (any more). */
    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) {
            super(message);
        }
    }
}
