/*
 * Static wrappers over the CloudDatabase singleton for per-category file lists, paged by offset
 * and limit. The path-only overloads pass null as the category.
 */
package com.wellelia.cloud.localdb;

import com.wellelia.cloud.domain.netdisk.GetFileList;

import java.util.List;

public class CloudFileUtils {
    public static void deleteFileList(String path, int offset, int limit) {
        // Same as the four-argument form with null in place of a category.
        CloudDatabase.getInstance().deleteCategoryList(path, null, offset, limit);
    }

    public static void deleteFileList(String path, String category, int offset, int limit) {
        CloudDatabase.getInstance().deleteCategoryList(path, category, offset, limit);
    }

    public static void saveFiles(List<GetFileList.CloudFileBean> files, int mode) {
        // mode is passed through, and category_list includes it in its unique key.
        CloudDatabase.getInstance().saveCategoryList(files, mode);
    }

    /**
     * Passes null as the category, matching the single-path deleteFileList overload above.
     */
    public static List<GetFileList.CloudFileBean> loadFileList(String path, int offset, int limit) {
        return CloudDatabase.getInstance().getCategoryList(path, null, offset, limit);
    }

    public static List<GetFileList.CloudFileBean> loadFileList(String path, String category, int offset, int limit) {
        // offset and limit page through the stored list for this path and category.
        return CloudDatabase.getInstance().getCategoryList(path, category, offset, limit);
    }
}
