/*
 * Stand-in for the legacy Dropbox Sync API for Android (com.dropbox.sync.android), which is not
 * served and whose servers are retired. The linked account's files are kept in a folder on this
 * machine; see DbxAccountManager. A file there is always cached and latest; it has an upload
 * pending only while a write stream of it is open.
 */
package com.dropbox.sync.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/** An open Dropbox file, or the thumbnail of one. */
public class DbxFile {

    /** Told when the file or its sync state changes. */
    public interface Listener {
        void onFileChange(DbxFile file);
    }

    private final DbxFileSystem fileSystem;
    private final DbxPath path;
    private final DbxFileSystem.ThumbSize thumbSize;
    private final DbxFileSystem.ThumbFormat thumbFormat;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    DbxFile(DbxFileSystem fileSystem, DbxPath path, DbxFileSystem.ThumbSize thumbSize, DbxFileSystem.ThumbFormat thumbFormat) {
        this.fileSystem = fileSystem;
        this.path = path;
        this.thumbSize = thumbSize;
        this.thumbFormat = thumbFormat;
    }

    public DbxPath getPath() {
        return path;
    }

    /** Holds nothing open here; it only drops the listeners. */
    public void close() {
        listeners.clear();
    }

    private File localFile() throws DbxException {
        File file = fileSystem.localFile(path);
        if (!file.isFile()) throw new DbxException("No such Dropbox file: " + path);
        return file;
    }

    /** The local copy is the latest one, so there is nothing to fetch. */
    public void update() throws DbxException {
        localFile();
    }

    public DbxFileStatus getSyncStatus() throws DbxException {
        long size = localFile().length();
        if (fileSystem.writing.contains(path.toString().toLowerCase())) return new DbxFileStatus(true, true, DbxFileStatus.PendingOperation.UPLOAD, 0, -1);
        return new DbxFileStatus(true, true, DbxFileStatus.PendingOperation.NONE, size, size);
    }

    /** Null: there is never a newer version than the local copy. */
    public DbxFileStatus getNewerStatus() throws DbxException {
        localFile();
        return null;
    }

    public InputStream getReadStream() throws IOException {
        File file = localFile();
        if (thumbSize == null) return new FileInputStream(file);
        return new ByteArrayInputStream(thumbnail(file));
    }

    /** Replaces the file's content; listeners are told when the stream is closed. */
    public FileOutputStream getWriteStream() throws IOException {
        if (thumbSize != null) throw new DbxException("A thumbnail cannot be written: " + path);
        File file = localFile();
        final String key = path.toString().toLowerCase();
        fileSystem.writing.add(key);
        return new FileOutputStream(file) {
            private boolean closed;

            @Override
            public void close() throws IOException {
                super.close();
                if (closed) return;
                closed = true;
                fileSystem.writing.remove(key);
                for (Listener listener : listeners) {
                    listener.onFileChange(DbxFile.this);
                }
            }
        };
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The image scaled so that its longer side is at most the thumbnail size. */
    private byte[] thumbnail(File file) throws DbxException {
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        if (image == null) throw new DbxException("No thumbnail for Dropbox file: " + path);
        float scale = Math.min(1f, thumbSize.pixels / (float) Math.max(image.getWidth(), image.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(thumbFormat == DbxFileSystem.ThumbFormat.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
