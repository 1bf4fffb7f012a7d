/*
 * Small string helpers. One returns the text after the last dot of a name; the other tests for a
 * substring while ignoring case, using the default locale.
 */
package com.wellelia.cloud.util;

import android.text.TextUtils;

import java.util.Locale;

public class TextUtil {
    public static String getNameAfterLastDot(String str) {
        int i;
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int lastIndexOf = str.lastIndexOf(".");
        if (lastIndexOf != -1) {
            i = lastIndexOf+1;
        } else {
            // A name with no dot gives "", "a.tar.gz" gives "gz", and a trailing dot as in "a."
            // also gives "".
            return "";
        }
        return str.substring(i);
    }

    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) {
            return false;
        }
        return text.toUpperCase(Locale.getDefault()).contains(part.toUpperCase(Locale.getDefault()));
    }
}
