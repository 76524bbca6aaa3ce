/*
 * Manages one file attachment and relays its status, progress and thumbnail to an outer
 * ImageTransferListener. State comes from one of two loaders: load parses a JSON description and
 * looks up the cached local file, while loadFromUri compresses picked content into a local file
 * and builds the description from it. verify reuses or creates a TransferTask through
 * BaseTransfer.create and runs it with this object as listener, so transfer callbacks pass through
 * onStatusChanged and onProgress. generateThumbnail, which runs on a background thread when
 * autoFetchThumb is set, finds or downloads a copy and delivers a bitmap. The fields info, file
 * and verifier are shared by these paths, and reset clears them.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class FileAttachment implements ImageTransferListener {

    private Context context;
    private ImageTransferListener listener;
    private File file;
    /**
     * Created lazily by verify or generateThumbnail and reused, so a running transfer is not
     * started a second time; reset drops it.
     */
    private TransferTask verifier;
    private String fileName;
    private CollectFileInfo info;
    /**
     * Set only when load fails to parse its JSON, so getDisplayName can still show the raw text.
     */
    private String rawInfo;
    private JSONObject config;

    FileAttachment(Context context, ImageTransferListener listener,
            JSONObject config) {
        this.context = context;
        this.listener = listener;
        this.config = config;
    }

    private void deliverThumbnail(File thumbFile) {
        Bitmap thumb = null;
        // A null file or info still results in a callback, with a null bitmap, so the listener
        // learns that the attempt ended.
        if (thumbFile != null && info != null) {
            thumb = OfflineDbQuery.getThumbnail(context, getThumbnailSize(),
                    Uri.fromFile(thumbFile), info.getMimeType());
        }
        onImageReady(thumb, info);
    }

    private void startThumbnailThread() {
        // Listener callbacks made from generateThumbnail therefore arrive on this worker thread,
        // and any exception is only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    generateThumbnail();
                } catch (Exception ex) {
                    Log.e("readr", "Trouble generating file collect thumbnail",
                            ex);
                }
            }
        }.start();
    }

    void reset(boolean cancel) {
        // Passing false drops the state but leaves an in-flight transfer running.
        if (cancel && verifier != null) {
            verifier.cancel();
        }
        verifier = null;
        file = null;
        info = null;
    }

    @Override
    public void onStatusChanged(TransferStatus status, CollectFileInfo info) {
        // VERIFIED is never written into the cached info, while other statuses are; the listener
        // receives the info argument, which may differ from this.info.
        if (this.info != null && status != null
                && !status.equals(TransferStatus.VERIFIED)) {
            this.info.setStatus(status.toString());
        }
        if (listener != null) {
            listener.onStatusChanged(status, info);
        }
    }

    void generateThumbnail() throws JSONException {
        if (info == null) {
            return;
        }
        File thumbFile = file;
        // A missing local copy is fetched only when the info status is unset, the same condition
        // isVerified reports as verified; otherwise nothing is delivered.
        if (thumbFile == null || !thumbFile.exists()) {
            if (!info.isStatusUnset()) {
                return;
            }
            if (verifier == null) {
                verifier = BaseTransfer.create(context, config, info);
            }
            thumbFile = OfflineDbQuery.getCrcFile(context, info);
            // A null path, or a file that is not ready and fails to download, is replaced by
            // File("/"), so deliverThumbnail still takes its getThumbnail branch.
            if (thumbFile == null
                    || (!verifier.isFileReady(thumbFile)// File needs downloading
                    && !verifier.downloadThumbnail(thumbFile))) {
                thumbFile = new File("/");
            }
        }
        deliverThumbnail(thumbFile);
    }

    CollectFileInfo getInfo() {
        return info;
    }

    String getDisplayName() {
        // Parsed info wins; the raw text from a failed parse comes next, then the empty string.
        return info == null ? (rawInfo == null ? "" : rawInfo) : info
                .toString();
    }

    Uri getUri() {
        Uri uri = null;
        if (info != null && info.getLink() != null) {
            uri = Uri.parse(info.getLink());
        }
        return uri;
    }

    int getThumbnailSize() {
        return 480;
    }

    boolean isVerified() {
        return info != null && info.isStatusUnset();
    }

    void load(String info, boolean autoFetchThumb) {
        try {
            rawInfo = null;
            // If parsing throws, info stays null, rawInfo keeps the text and FAILED is reported
            // with null info; a requested thumbnail thread still starts, and generateThumbnail
            // then returns at once.
            this.info = new CollectFileInfo(info);
            fileName = this.info.getCrcFileId();
            file = OfflineDbQuery.getCrcFileByName(context, fileName);
        } catch (JSONException ex) {
            Log.e("readr", "Failed to load file info\n -> " + info, ex);
            this.info = null;
            rawInfo = info;
            onStatusChanged(TransferStatus.FAILED, null);
        }
        if (autoFetchThumb) {
            startThumbnailThread();
        }
    }

    @Override
    public void onImageReady(Bitmap thumb, CollectFileInfo info) {
        if (listener != null) {
            listener.onImageReady(thumb, info);
        }
    }

    @Override
    public void onProgress(long bytesSent, long totalBytes, CollectFileInfo info) {
        if (listener != null) {
            listener.onProgress(bytesSent, totalBytes, info);
        }
    }

    void loadFromUri(Uri uri, String filename, boolean autoFetchThumb,
            String type) {
        info = null;
        fileName = filename;
        // LOADING is reported before compression, which runs on the calling thread.
        onStatusChanged(TransferStatus.LOADING, null);
        String mimeType = OfflineDbQuery.getMimeType(context, uri);
        file = OfflineDbQuery.compressImageToFile(context, uri, filename,
                config, mimeType);
        TransferStatus status = null;
        // A null or missing compressed file reports FAILED; on success the size recorded is the
        // compressed file's length, not the source's.
        if (file == null || !file.exists()) {
            status = TransferStatus.FAILED;
            file = null;
        } else {
            info = new CollectFileInfo(filename, file.length(), mimeType, type);
            status = info.getStatus();
        }
        onStatusChanged(status, info);
        if (autoFetchThumb) {
            startThumbnailThread();
        }
    }

    void verify() throws JSONException {
        if (info == null) {
            return;
        }
        TransferStatus status = null;
        // Already unset status reports VERIFIED without any transfer, a running verifier just
        // reports the current status, and otherwise transfer returning true reports VERIFIED.
        if (info.isStatusUnset()) {
            status = TransferStatus.VERIFIED;
        } else if (verifier != null && verifier.isRunning()) {
            status = info.getStatus();
        } else {
            if (verifier == null) {
                verifier = BaseTransfer.create(context, config, info);
            }
            if (verifier.transfer(this)) {
                status = TransferStatus.VERIFIED;
            } else {
                status = info.getStatus();
            }
        }
        onStatusChanged(status, info);
    }

    @Override
    public String toString() {
        String result = "";
        if (info != null) {
            long size = 0;
            try {
                // An unparseable size falls back to 0, so the text still begins with a zero size
                // followed by the status and name parts.
                size = Long.parseLong(info.getSize());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result += Formatter.formatShortFileSize(context, size);
            result += info.getStatus() == null ? "" : " - "
                    + info.getStatus();
            String name = info.getFileName();
            result += (name == null ? "" : " - "
                    + name);
        }
        return result;
    }
}
