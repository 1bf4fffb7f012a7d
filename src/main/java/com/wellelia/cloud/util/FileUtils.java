/*
 * Holds independent helpers over java.io.File and the Android storage and package APIs, with no
 * state shared between them. Size and delete walk folders depth first, and formatSize hands its
 * work to FileSizeFormatter. getStorageVolumes derives each volume root from the app's files
 * folders and fills StorageInfo entries, reading StatFs sizes for mounted volumes.
 */
package com.wellelia.cloud.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;

import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.log.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Local file helpers: sizes, deletes, storage volumes and APK icons.
 */
public class FileUtils {

    /** Size in bytes of a file, or of every file under a folder; 0 for a missing path. */
    public static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for a folder that can't be read, which counts as 0 bytes instead of
        // failing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    /** Deletes a file, or a folder with everything under it. */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The children's results are ignored. If one of them stays, the folder's own
                    // delete then fails and false is returned, since File.delete removes only
                    // empty folders.
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    /** Deletes one file. */
    public static boolean deleteFile(File file) {
        // Unlike deleteRecursively, this does not delete a non-empty folder and returns false for
        // it.
        return file != null && file.exists() && file.delete();
    }

    /** Bytes as text, e.g. 1536 gives 1.5KB. */
    public static String formatSize(long size) {
        return FileSizeFormatter.formatBytes(size);
    }

    /**
     * The path and every folder above it, nearest first: "/a/b" gives "/a/b", "/a", "/".
     */
    public static List<String> parentPaths(File file) {
        List<String> paths = new ArrayList<>();
        File f = file;
        // getParentFile works on the path text, so a relative path stops at its first segment:
        // "a/b" gives "a/b" and then "a".
        while (f != null) {
            paths.add(f.getPath());
            f = f.getParentFile();
        }
        return paths;
    }

    /**
     * The phone's storage volumes: the primary external storage first, then every other volume
     * that holds an app files folder (SD cards, USB drives), with their state and sizes.
     */
    public static List<StorageInfo> getStorageVolumes(Context context) {
        List<StorageInfo> list = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            list.add(toStorageInfo(primary, Environment.getExternalStorageState(), false));
        }
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                // <volume>/Android/data/<package>/files
                String path = dir.getAbsolutePath();
                // The volume root is the text before /Android/data/, so
                // /storage/ABCD-1234/Android/data/pkg/files gives /storage/ABCD-1234. An index of
                // 0 or less skips paths that lack this part or start with it.
                int index = path.indexOf("/Android/data/");
                if (index <= 0) {
                    continue;
                }
                File root = new File(path.substring(0, index));
                StorageInfo info = toStorageInfo(root, Environment.getExternalStorageState(dir),
                        Environment.isExternalStorageRemovable(dir));
                // The first of these folders lies on the primary storage already added, and
                // contains relies on StorageInfo's equals to keep it from being listed twice.
                if (!list.contains(info)) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    private static StorageInfo toStorageInfo(File root, String state, boolean removable) {
        StorageInfo info = new StorageInfo(root.getAbsolutePath());
        info.setState(state);
        info.setRemoveable(removable);
        // Sizes are read only for a mounted volume; in any other state the size fields stay as the
        // constructor left them.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            StatFs statFs = new StatFs(root.getAbsolutePath());
            info.setTotalSize(statFs.getTotalBytes());
            info.setAvailableSize(statFs.getAvailableBytes());
        }
        return info;
    }

    /** The icon of an APK file that is not installed, or null when it can't be read. */
    public static Drawable loadApkIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // An APK that is not installed carries no source paths in its ApplicationInfo, so both are
        // set to the file so that loadIcon can read the icon from it.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo.loadIcon(pm);
    }
}
