/*
 * Hashes files and strings, and encrypts and decrypts text with a password. Encryption derives an
 * AES key by PBKDF2 from the password and a random 8-byte salt, then uses AES/CBC with a random
 * IV. The output is salt, IV and ciphertext, each Base64 without line wraps, joined by "]".
 * decryptString splits that form back apart and reverses each step. The byte variants Base64 the
 * data first, so binary payloads travel as text.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CryptoUtils {

    /**
     * One shared generator for all salts and IVs.
     */
    private static final SecureRandom random = new SecureRandom();

    public static String fileDigest(File file, String algorithm) {
        byte[] buffer = new byte[8192];
        // Updated before each risky step so the catch logs which step failed.
        String errorMessage = "Exception while getting digest";

        MessageDigest digest;
        FileInputStream stream;
        try {
            digest = MessageDigest.getInstance(algorithm);
            errorMessage = "Exception while getting FileInputStream";
            stream = new FileInputStream(file);
        } catch (NoSuchAlgorithmException e) {
            Log.e("crypto", errorMessage, e);
            return null;
        } catch (FileNotFoundException e) {
            Log.e("crypto", errorMessage, e);
            return null;
        }

        try {
            // Reads in 8 KB chunks until end of stream, then returns lowercase hex of the digest.
            while(true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    byte[] hash = digest.digest();
                    StringBuilder builder = new StringBuilder();
                    int length = hash.length;

                    for(int i = 0; i < length; ++i) {
                        // Adding 256 forces three hex digits, and dropping the first keeps a
                        // zero-padded pair; byte 0x0A gives 266, "10a", then "0a".
                        builder.append(Integer.toString((hash[i] & 255) + 256, 16).substring(1));
                    }

                    return builder.toString();
                }

                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("crypto", "Unable to process file for MD5", e);
            return null;
        } finally {
            // Runs on every exit path, including the normal return from inside the loop.
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("crypto", "Exception on closing MD5 input stream", e);
            }

        }
    }

    /**
     * Reverses encryptBytes: the decrypted text is Base64 of the original bytes.
     */
    static byte[] decryptBytes(byte[] data, String password) throws UnsupportedEncodingException {
        return base64Decode(decryptText(new String(data, "utf-8"), password));
    }

    public static String decryptString(String encrypted, String password) {
        String[] parts = encrypted.split("]");
        // Only the three-part salt]iv]ciphertext form is accepted; text from encryptAes with a
        // null salt has two parts and is rejected here.
        if (parts.length == 3) {
            String salt = parts[0];
            byte[] iv = base64Decode(parts[1]);
            // The key is re-derived from the stored salt, so the same password and salt always
            // give the same key.
            return decryptAes(base64Decode(parts[2]), deriveKey(base64Decode(salt), password), iv);
        } else {
            throw new IllegalArgumentException("Invalid encypted text format");
        }
    }

    /**
     * Runs the decryption inside a web page instead of in Java and returns whatever
     * evaluateAndWait yields.
     */
    static String decryptWithWebView(String encrypted, String password, Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("<curl>");
        builder.append(CustomWebView.getBaseDirUrlForWww());
        builder.append("sso-crypto.html</curl>");
        // arguments are quoted as JS string literals so they cannot break out of the call
        return (new CustomValidator(builder.toString(), context, null)).evaluateAndWait(
                "decrypt(" + JSONObject.quote(encrypted) + ", " + JSONObject.quote(password) + ");");
    }

    public static String encryptString(String plainText, String password) {
        // A fresh salt per call makes encrypting the same text twice produce different output.
        byte[] salt = randomSalt();
        return encryptAes(plainText, deriveKey(salt, password), salt);
    }

    public static String md5File(File file) {
        return fileDigest(file, "MD5");
    }

    public static String sha1File(File file) {
        return fileDigest(file, "SHA-1");
    }

    public static String decryptText(String encrypted, String password) {
        return decryptString(encrypted, password);
    }

    public static String decryptAes(byte[] cipherBytes, SecretKey key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Wrong keys or corrupt data usually fail padding here and are rethrown unchecked.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static SecretKey deriveKey(byte[] salt, String password) {
        try {
            System.currentTimeMillis();
            // PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit key, which is then used as an
            // AES key.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
            SecretKeySpec secretKey = new SecretKeySpec(encoded, "AES");
            System.currentTimeMillis();
            return secretKey;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encryptAes(String plainText, SecretKey key, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is one cipher block long, 16 bytes for AES, and new for each call.
            byte[] iv = randomBytes(cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] cipherBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
            // With a salt the result is salt]iv]ciphertext; without one it is iv]ciphertext.
            if (salt != null) {
                return String.format("%s%s%s%s%s", base64Encode(salt), "]", base64Encode(iv), "]", base64Encode(cipherBytes));
            }
            return String.format("%s%s%s", base64Encode(iv), "]", base64Encode(cipherBytes));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] encryptBytes(byte[] data, String password) throws UnsupportedEncodingException {
        // Base64 first turns arbitrary bytes into text that encryptString can take as UTF-8.
        return encryptString(base64Encode(data), password).getBytes("utf-8");
    }

    public static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] randomSalt() {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        return salt;
    }

    public static String md5String(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Uses the platform's default charset for the text bytes.
            digest.update(text.getBytes());
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e("crypto", "MD5 Failed!", e);
            // On failure this returns the hex of the raw text bytes rather than a digest.
            return toHex(text.getBytes());
        }
    }

    public static String md5Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e("crypto", "MD5 Failed!", e);
            return null;
        }
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        int length = data.length;
        for (int i = 0; i < length; i++) {
            // Uppercase hex, unlike fileDigest's lowercase output; the same bytes give differently
            // cased strings.
            builder.append(String.format("%02X", data[i]));
        }
        return builder.toString();
    }
}
