/*
 * Computes MD5 hex digests of strings; encrypt and getMd5 only forward to md5, so all three give
 * the same text for the same input.
 */
package com.wellelia.cloud.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string: the UTF-8 bytes are hashed and the digest is written as 32 lower-case hex
 * digits. Passwords are sent to the servers in this form, and the app-lock pattern is stored in it.
 * A null input gives null.
 */
public class Md5Util {

    /**
     * The 16 lower-case hex digits, indexed by a 4-bit value 0..15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String md5(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            // Two hex digits per digest byte, so MD5's 16 bytes give 32 characters.
            char[] chars = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The mask is needed because Java bytes are signed and >> keeps the sign: byte
                // 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is 10, which gives 'a'; the low
                // nibble 0x0b gives 'b', so the byte is written "ab".
                chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
                chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform has MD5 and UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same digest as {@link #md5(String)}; the account requests use this name for passwords.
     */
    public static String encrypt(String str) {
        return md5(str);
    }

    /**
     * The same digest as {@link #md5(String)}.
     */
    public static String getMd5(String str) {
        return md5(str);
    }
}
