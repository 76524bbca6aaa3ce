/*
 * Copies a cached image, found by the job's CRC file id, into the public Pictures directory and
 * records the copy as a file URI on the job. prepare fills the job's path, name, stored hash and
 * transfer type. tryResume skips the copy when that stored hash matches the MD5 of the existing
 * local file. transferData streams the bytes with progress callbacks, and verifyTransfer sets the
 * link afterward, using the file name that prepare stored.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ImageCopyTask extends BaseTransfer<AdapterSettings> {
    
    ImageCopyTask(Context context, JSONObject jSettings, CollectFileInfo fileJob) throws JSONException {
        super(context, jSettings, fileJob);
    }
    
    /**
     * Returns the MD5 of the local copy in Pictures, or null when no such file exists yet.
     */
    private String readLocalFileContent() {
        /* Get the associated image name. */
        String fName = config.buildFileName(job.getCrcFileId(), job.getMimeType() + "");
        File localFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fName);
        String fileHash = null;
        if (localFile.exists()) {
            fileHash = CryptoUtils.md5File(localFile);
        }
        return fileHash;
    }
    
    @Override
    AdapterSettings parseConfig(JSONObject jSettings) throws JSONException {
        return new AdapterSettings(jSettings);
    }
    
    @Override
    void prepare() {
        job.setUploadPath(config.getUploadPath());
        job.setFileName(config.buildFileName(job.getCrcFileId(), job.getMimeType()));
        job.setMd5(readCachedHash());
        job.setTransferType("example");
    }
    
    @Override
    boolean tryResume() {
        String cachedHash = job.getMd5();
        if (cachedHash == null) {
            return false;
        }
        String fileHash = readLocalFileContent();
        // A missing local file gives a null hash, so equals fails and the transfer runs again.
        return cachedHash.equals(fileHash);
    }
    
    @Override
    boolean verifyTransfer(boolean transferred) {
        // The link is only set after a successful copy and is built from the name stored by
        // prepare, so prepare must run first.
        if (transferred) {
            File fUploadedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    job.getFileName());
            job.setLink(Uri.fromFile(fUploadedFile).toString());
        }
        return transferred;
    }
    
    @Override
    boolean transferData(ImageTransferListener progressListener) {
        String crcFileId = job.getCrcFileId();
        File cachedPic = OfflineDbQuery.getCrcFileByName(context, crcFileId);
        /* Get the associated image name. */
        String fName = config.buildFileName(crcFileId, job.getMimeType() + "");
        File localFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fName);
        int inBytes;
        int outBytes = 0;
        byte[] buffer = new byte[1024];
        boolean finished = false;
        BufferedInputStream buffIn = null;
        BufferedOutputStream buffOut = null;
        try {
            buffIn = new BufferedInputStream(new FileInputStream(cachedPic));
            // Opened without append, so any earlier partial copy is overwritten rather than
            // extended.
            buffOut = new BufferedOutputStream(new FileOutputStream(localFile, false));
            // Stops at end of input or when the task is cancelled; an early stop leaves a short
            // copy and finished false.
            while (((inBytes = buffIn.read(buffer)) > 0) && !cancelled) {
                buffOut.write(buffer, 0, inBytes);
                /* Save progress. */
                outBytes += inBytes;
                if (progressListener != null) {
                    progressListener.onProgress(outBytes, (int) cachedPic.length(), job);
                }
                Thread.sleep(1);
            }
            // Success requires the byte count to match the source length. For example, a 2500-byte
            // file is read as 1024, 1024 and 452 bytes, so the total is 2500. A cancelled loop
            // leaves a smaller total.
            finished = (outBytes == cachedPic.length());
        } catch (Exception e) {
            Log.e("readr", "Upload error", e);
        } finally {
            // Each stream is closed separately, so a failure closing one still lets the other
            // close.
            if (buffIn != null) {
                try {
                    buffIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (buffOut != null) {
                try {
                    buffOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return finished;
    }
}
