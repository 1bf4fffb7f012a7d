/*
 * Stand-in for the IM SDK's PathUtil (io.hyphenate:hyphenate-chat), which cannot run on this host:
 * the folders where chat files of the signed-in user are kept. The chat client sets them up at
 * login; until then there is no image folder.
 */
package com.hyphenate.util;

import android.content.Context;

import java.io.File;

public class PathUtil {

    private static final PathUtil instance = new PathUtil();

    private File imagePath;

    public static PathUtil getInstance() {
        return instance;
    }

    private PathUtil() {
    }

    /**
     * Puts the folders under the app's external files folder (its internal one when there is no
     * external storage), in appKey/userName, and creates them.
     */
    public void initDirs(String appKey, String userName, Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        imagePath = new File(base, appKey + File.separator + userName + File.separator + "image");
        imagePath.mkdirs();
    }

    public File getImagePath() {
        return imagePath;
    }
}
