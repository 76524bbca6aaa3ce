/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager.
 */
package com.dropbox.sync.android;

/**
 * A path inside the Dropbox folder. It always starts with "/", and has no trailing "/" except for
 * the root.
 */
public class DbxPath {
    public static final DbxPath ROOT = new DbxPath("/");

    private final String path;

    public DbxPath(String path) {
        String p = path.replace('\\', '/');
        if (!p.startsWith("/")) p = "/" + p;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // the path must stay inside the folder
        if (("/" + p + "/").contains("/../")) throw new IllegalArgumentException("Invalid Dropbox path: " + path);
        this.path = p;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DbxPath && ((DbxPath) o).path.equalsIgnoreCase(path);
    }

    @Override
    public int hashCode() {
        return path.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
