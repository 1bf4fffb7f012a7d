/*
 * Classifies a file into a small integer category. Directories are checked first, then other files
 * by the media type looked up from their lowercase dotted extension.
 */
package com.wellelia.cloud.log;

import com.wellelia.cloud.media.MediaTypes;

import java.io.File;

public class FileTypeUtils {

    /**
     * Returns 1 for a directory; 3, 5, 4 or 2 for image, video, audio or doc files; and 99 for
     * anything else.
     */
    public static int getFileCategory(File file) {
        int category = 99;
        if (file.isDirectory()) {
            category = 1;
        } else {
            String fileName = file.getName();
            MediaTypes.MediaType type = MediaTypes.getMediaType(getExtensionWithDot(fileName));
            switch (type) {
                case image:
                    category = 3;
                    break;
                case video:
                    category = 5;
                    break;
                case audio:
                    category = 4;
                    break;
                case doc:
                    category = 2;
                    break;
                default:
            }
        }
        return category;
    }

    /**
     * 根据文件名返回该文件的后缀name 形如".png"".mp3"
     */
    public static String getExtensionWithDot(String filename) {
        // lastIndexOf keeps only the final suffix, so "a.tar.GZ" gives ".gz". A name with no dot
        // gives null.
        int dotPos = filename.lastIndexOf(".");
        if (-1 != dotPos) {
            return filename.substring(dotPos).toLowerCase();
        }
        return null;
    }
}
