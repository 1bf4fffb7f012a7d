/*
 * Builds the app's storage paths under the external storage root, with per-user trees under
 * ArsCloud/Users/<userId>. The Preview, Thumb and Share roots are created on demand and marked
 * with .nomedia, and download category folders sit under Downloads/<hardwareId>. The helpers
 * without a user argument take the user id and device id from the stored account and backup
 * preferences. Apart from those marked roots, only path strings are built and no directory is
 * created.
 */
package com.wellelia.cloud.transfer;

import android.os.Environment;

import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.io.File;

public class PathUtils {
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/ArsCloud";
    }

    public static String getUsersDir() {
        return getRootDir() + "/" + "Users";
    }

    public static String getUserDir(String userId) {
        return getUsersDir() + "/" + userId;
    }

    public static String getPreviewDir(String userId, String fid) {
        // Only the Preview/ root is created and marked; the returned per-fid path is not created
        // here.
        String root = getUserDir(userId) + "/Preview/";
        ensureNoMediaDir(root);
        return root + fid;
    }

    public static String getShareCircleName() {
        return "ShareCircle";
    }

    public static String getUploadThumbDir(String userId, String sid) {
        String root = getUserDir(userId) + "/Thumb/";
        ensureNoMediaDir(root);
        // The marker goes in Thumb/, while the returned path adds sid and /Upload below it, e.g.
        // user u1 and sid s9 give .../Users/u1/Thumb/s9/Upload.
        return root + sid + "/Upload";
    }

    public static String getShareDir(String userId, String sid) {
        String root = getUserDir(userId) + "/Share/";
        ensureNoMediaDir(root);
        return root + sid;
    }

    // Creates the directory and a .nomedia marker inside it so media scanners skip it.
    private static void ensureNoMediaDir(String rootDir) {
        File root = new File(rootDir);
        if (!root.exists()) {
            root.mkdirs();
        }
        // Every caller passes a root ending in a slash, so this names the marker inside the
        // directory rather than a sibling.
        File tag = new File(rootDir + ".nomedia");
        // Anything at the marker path that is not a plain file is deleted first so createNewFile
        // can make one; an exception from creation is swallowed.
        if (!tag.isFile()) {
            tag.delete();
        }
        if (!tag.exists()) {
            try {
                tag.createNewFile();
            } catch (Exception e) {
            }
        }
    }

    public static String getSharePath(String userId, String sid, String path) {
        return getShareDir(userId, sid) + "/" + path;
    }

    /**
     * Goes through getPreviewDir, so it also creates and marks the Preview root as a side effect.
     */
    public static String joinPath(String userId, String hardwareId, String path) {
        return getPreviewDir(userId, hardwareId) + "/" + path;
    }

    public static File getInfoFile(String path) {
        return new File(path + "/info");
    }

    public static String getDownloadDir(String userId, String hardwareId) {
        return getUserDir(userId) + "/Downloads/" + hardwareId;
    }

    public static File getFile(String userId, String hardwareId, String category,
                               String name) {
        String path = joinPath(userId, hardwareId, category) + "/" + name;
        return new File(path);
    }

    public static String getImagesDir() {
        return getRootDir() + "/ArsImages";
    }

    public static String withTnmpSuffix(String url) {
        return url + ".tnmp";
    }

    public static String getCurrentUserDir() {
        // Dereferences getDevice(), so a null device throws a NullPointerException here.
        return getDownloadDir(AccountPreferences.getInstance().getUserId(),
                BackupPreferences.getInstance().getDevice().id);
    }

    public static String getShareCategoryDir(MediaTypes.MediaType taskType) {
        // Uses the fixed ShareCircle name in place of a hardware id, so share downloads land in
        // .../Downloads/ShareCircle/<category>.
        return getCategoryPath(AccountPreferences.getInstance().getUserId(), getShareCircleName(), taskType);
    }

    public static String getCategoryPath(MediaTypes.MediaType taskType) {
        return getCategoryPath(AccountPreferences.getInstance().getUserId(),
                BackupPreferences.getInstance().getDevice().id,
                taskType);
    }

    public static String getCategoryPath(String userId, String hardwareId,
                                         MediaTypes.MediaType taskType) {
        // Example: user u1, hardware d1 and pdf give
        // <external>/ArsCloud/Users/u1/Downloads/d1/Docs; types with no case fall to Others, and a
        // null taskType throws in the switch.
        switch (taskType) {
            case image: {
                return getDownloadDir(userId, hardwareId) + "/ArsImages";
            }
            case video: {
                return getDownloadDir(userId, hardwareId) + "/ArsVideos";
            }
            case audio: {
                return getDownloadDir(userId, hardwareId) + "/ArsMusic";
            }
            case doc:
            case excel:
            case ppt:
            case word:
            case pdf:
            case txt:
                return getDownloadDir(userId, hardwareId) + "/Docs";
            case apk:
                return getDownloadDir(userId, hardwareId) + "/Apk";
            case zip:
            case rar:
                return getDownloadDir(userId, hardwareId) + "/Zip";
            default:
                return getDownloadDir(userId, hardwareId) + "/Others";
        }
    }
}
