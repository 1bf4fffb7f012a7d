/*
 * Stand-in for the maker's common library ArsCommonLib (not to be had): md5 gives the lowercase
 * hex MD5 of a string's UTF-8 bytes.
 */
package com.wellelia.cloud.arscommonlib;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ArsCommonLib {

    private static final ArsCommonLib instance = new ArsCommonLib();

    public static ArsCommonLib getInstance() {
        return instance;
    }

    private ArsCommonLib() {
    }

    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
