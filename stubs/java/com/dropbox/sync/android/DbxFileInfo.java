/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager.
 */
package com.dropbox.sync.android;

import java.util.Date;

/** A file or folder as listed by DbxFileSystem.listFolder. */
public class DbxFileInfo {
    public final DbxPath path;
    public final boolean isFolder;
    public final long size;
    public final Date modifiedTime;
    public final boolean thumbExists;

    DbxFileInfo(DbxPath path, boolean isFolder, long size, Date modifiedTime, boolean thumbExists) {
        this.path = path;
        this.isFolder = isFolder;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.thumbExists = thumbExists;
    }
}
