/*
 * Chooses a file name not yet taken in a directory, treating a name as taken when either the file
 * or its ".tnmp" temp twin exists.
 */
package com.wellelia.cloud.download.util;

import java.io.File;

public class FileNameUtil {

    // 临时文件名
    public static String toTempName(String fileName) {
        return fileName + ".tnmp";
    }

    synchronized public static String uniqueFileName(String directory, String fileName) {
        String rawFileName = directory + "/" + fileName;
        File rawFile = new File(rawFileName);
        File tempFile = new File(FileNameUtil.toTempName(rawFileName));
        // Example: if "a.mp4" is taken, it is split into "a" and ".mp4", then "a(1).mp4",
        // "a(2).mp4" and so on are tried. A name without a dot gets an empty suffix, and ".cfg"
        // splits at index 0 into "(1).cfg".
        if (rawFile.exists() || tempFile.exists()) {
            String suffix = "";
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                suffix = fileName.substring(index);
                fileName = fileName.substring(0, index);
            }
            return uniqueFileNameWithIndex(directory, fileName, suffix, 1);
        } else {
            return fileName;
        }
    }

    /**
     * Recurses one level per taken index and returns only the name, not the path; nothing is
     * created here, so the name is free only until some other writer claims it.
     */
    synchronized public static String uniqueFileNameWithIndex(String directory, String fileName, String suffix, int index) {
        String concatFileName = fileName + "(" + index + ")" + suffix;
        String completeFileName = directory + "/" + concatFileName;
        File rawFile = new File(completeFileName);
        File tempFile = new File(FileNameUtil.toTempName(completeFileName));
        if (rawFile.exists() || tempFile.exists()) {
            return uniqueFileNameWithIndex(directory, fileName, suffix, index + 1);
        } else {
            return concatFileName;
        }
    }
}
