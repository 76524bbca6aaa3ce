package com.velsavan.app.texasjasmine;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the Dropbox content hash of a local file, the value Dropbox reports as content_hash:
 * the lowercase hex SHA-256 of the concatenated SHA-256 digests of each 4 MiB block.
 */
class FileHasher {

    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    /**
     * Returns null when the file cannot be read.
     */
    static String hashFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            MessageDigest block = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int inBlock = 0;
            int n;
            while ((n = in.read(buffer, 0, Math.min(buffer.length, BLOCK_SIZE - inBlock))) > 0) {
                block.update(buffer, 0, n);
                inBlock += n;
                if (inBlock == BLOCK_SIZE) {
                    overall.update(block.digest());
                    inBlock = 0;
                }
            }
            if (inBlock > 0) overall.update(block.digest());
            StringBuilder hex = new StringBuilder();
            for (byte b : overall.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("readr", "Dropbox content hash error", e);
            return null;
        }
    }
}
