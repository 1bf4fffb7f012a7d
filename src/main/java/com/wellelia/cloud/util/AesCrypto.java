/*
 * Encrypts and decrypts text symmetrically, with both directions building their cipher through one
 * helper that turns the key and iv texts into 16-byte blocks. A reply decrypts only with the same
 * key and iv pair that encrypted it. Encryption failures are logged and give null; decryption
 * failures give null without a log.
 */
package com.wellelia.cloud.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over UTF-8 text, written as Base64 without line breaks. Request
 * parameters (the {@code _r} value), the cloud's replies, stored passwords and keys, QR contents
 * and MQTT passwords all go through it.
 * <p>
 * A key or iv is any text: its UTF-8 bytes fill a 16-byte block, cut off after 16 bytes and padded
 * with zero bytes when shorter (AES-128). A null key or iv means the app's default one; the box's
 * replies use the device's pubkey as key and prikey as iv.
 */
public class AesCrypto {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** The app's own key and iv: the code names none, so these are plain placeholders. */
    static final String DEFAULT_KEY = "0123456789abcdef";
    static final String DEFAULT_IV = "fedcba9876543210";

    /**
     * Encrypts with the default key and iv.
     */
    public static String encrypt(String plain) {
        return encrypt(plain, null, null);
    }

    /**
     * Null text gives null.
     */
    public static String encrypt(String plain, String key, String iv) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
            // Text is encoded as UTF-8 here and decoded with the same charset in decrypt, so
            // non-ASCII text round-trips.
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger2.error("AES encrypt: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gives null for null or empty data, and for data that is not Base64 or does not decrypt with
     * this key and iv; the converters report such a null as a decryption error.
     */
    public static String decrypt(String data, String key, String iv) {
        if (data == null || data.length() == 0) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first. Malformed Base64 throws, and a wrong key or
            // iv usually fails the padding check in doFinal; both end in the catch.
            byte[] encrypted = Base64.decode(data.trim(), Base64.NO_WRAP);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(encrypted), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call builds a new Cipher, so no cipher state is carried between calls.
     */
    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode,
                new SecretKeySpec(block(key == null ? DEFAULT_KEY : key), "AES"),
                new IvParameterSpec(block(iv == null ? DEFAULT_IV : iv)));
        return cipher;
    }

    /**
     * At most 16 bytes are copied into a zeroed array: a 20-byte text keeps its first 16 bytes,
     * and a 10-byte text is followed by 6 zero bytes. A multibyte character that crosses byte 16
     * is cut in the middle.
     */
    private static byte[] block(String text) {
        byte[] block = new byte[16];
        byte[] bytes = text.getBytes(UTF8);
        System.arraycopy(bytes, 0, block, 0, Math.min(bytes.length, block.length));
        return block;
    }
}
