/*
 * Hashes a string's bytes with MD5 and returns the digest as uppercase hex; md5Hex does the
 * hashing and hands the digest to toHex for formatting.
 */
package com.velsavan.app.texasjasmine;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    private static String toHex(byte[] buf) {
        char[] hex = new char[buf.length * 2];
        for (int i = 0; i < buf.length; i++) {
            // Each byte becomes two characters, high nibble first; for example, 0xA5 gives "A"
            // then "5".
            hex[i * 2] = "0123456789ABCDEF".charAt((buf[i] & 0xF0) >>> 4);
            hex[i * 2 + 1] = "0123456789ABCDEF".charAt(buf[i] & 0x0F);
        }
        return new String(hex);
    }

    public static String md5Hex(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e("sky", "MD5 Failed!", e);
            // If MD5 is unavailable, the input text comes back unhashed.
            return text;
        }
    }

}
