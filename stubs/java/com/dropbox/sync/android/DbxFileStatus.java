/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager.
 */
package com.dropbox.sync.android;

/** The sync state of an open file. */
public class DbxFileStatus {
    public enum PendingOperation { NONE, UPLOAD, DOWNLOAD }

    public final boolean isCached;
    public final boolean isLatest;
    public final PendingOperation pending;
    /** -1 when unknown */
    public final long bytesTransferred;
    /** -1 when unknown */
    public final long bytesTotal;

    DbxFileStatus(boolean isCached, boolean isLatest, PendingOperation pending, long bytesTransferred, long bytesTotal) {
        this.isCached = isCached;
        this.isLatest = isLatest;
        this.pending = pending;
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
    }
}
