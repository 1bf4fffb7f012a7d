/*
 * Resolves a file's MIME type from its name. getExtension takes the text after the last dot, and
 * lookupMimeType lowercases it and asks Android's MimeTypeMap.
 */
package com.wellelia.cloud.log;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeTypeUtils {

    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        return lookupMimeType(extension);
    }

    public static String getExtension(String filename) {
        int dotPos = filename.lastIndexOf(".");
        if (-1 != dotPos) {
            return filename.substring(dotPos + 1);
        }
        return null;
    }

    private static String lookupMimeType(String ext) {
        String mimeType = null;
        if (!TextUtils.isEmpty(ext)) {
            ext = ext.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(ext);
        }

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "file/*";
        }
        return mimeType;
    }
}
