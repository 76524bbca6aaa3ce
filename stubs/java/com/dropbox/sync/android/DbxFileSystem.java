/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager. Share links are file: URLs of the files in that folder.
 */
package com.dropbox.sync.android;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The files of a linked account. */
public class DbxFileSystem {

    /** Thumbnail sizes: the longer side in pixels at most. */
    public enum ThumbSize {
        XS(32), S(64), M(128), L(640), XL(1024);

        final int pixels;

        ThumbSize(int pixels) {
            this.pixels = pixels;
        }
    }

    public enum ThumbFormat { JPG, PNG }

    private final DbxAccount account;
    private volatile boolean shutDown;
    /** Lower-case paths of the files whose write stream is open */
    final Set<String> writing = ConcurrentHashMap.newKeySet();

    private DbxFileSystem(DbxAccount account) {
        this.account = account;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        synchronized (account.manager) {
            if (!account.isLinked()) throw new DbxException.Unauthorized("The Dropbox account is not linked");
            if (account.fileSystem == null) account.fileSystem = new DbxFileSystem(account);
            return account.fileSystem;
        }
    }

    public boolean isShutDown() {
        return shutDown;
    }

    void shutDown() {
        shutDown = true;
    }

    File localFile(DbxPath path) throws DbxException {
        if (shutDown) throw new DbxException.Unauthorized("The Dropbox file system is shut down");
        return new File(account.manager.filesDir, path.toString().substring(1));
    }

    public boolean exists(DbxPath path) throws DbxException {
        return localFile(path).exists();
    }

    /** Opens an existing file. */
    public DbxFile open(DbxPath path) throws DbxException {
        File file = localFile(path);
        if (!file.isFile()) throw new DbxException("No such Dropbox file: " + path);
        return new DbxFile(this, path, null, null);
    }

    /** Creates a new empty file, with its parent folders. */
    public DbxFile create(DbxPath path) throws DbxException {
        File file = localFile(path);
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) throw new DbxException("Dropbox file exists: " + path);
        } catch (IOException e) {
            throw new DbxException("Cannot create Dropbox file " + path + ": " + e.getMessage());
        }
        return new DbxFile(this, path, null, null);
    }

    /** Opens the thumbnail of an image file; its read stream gives the scaled image. */
    public DbxFile openThumbnail(DbxPath path, ThumbSize size, ThumbFormat format) throws DbxException {
        if (!isImage(localFile(path))) throw new DbxException("No thumbnail for Dropbox file: " + path);
        return new DbxFile(this, path, size, format);
    }

    public URL fetchShareLink(DbxPath path, boolean shortUrl) throws DbxException {
        File file = localFile(path);
        if (!file.isFile()) throw new DbxException("No such Dropbox file: " + path);
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new DbxException(e.getMessage());
        }
    }

    /** Lists the files and folders directly inside a folder. */
    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        File[] children = localFile(path).listFiles();
        if (children == null) throw new DbxException("No such Dropbox folder: " + path);
        List<DbxFileInfo> infos = new ArrayList<>();
        String parent = DbxPath.ROOT.equals(path) ? "" : path.toString();
        for (File child : children) {
            infos.add(new DbxFileInfo(new DbxPath(parent + "/" + child.getName()), child.isDirectory(),
                    child.length(), new Date(child.lastModified()), child.isFile() && isImage(child)));
        }
        return infos;
    }

    private static boolean isImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outMimeType != null && options.outMimeType.startsWith("image");
    }
}
