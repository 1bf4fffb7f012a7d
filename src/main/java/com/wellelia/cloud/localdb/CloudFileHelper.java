/*
 * Static wrappers over the CloudDatabase singleton for cached cloud file listings: load, save,
 * delete and update. Single-item and default-argument forms are rewritten into the general call
 * before delegating.
 */
package com.wellelia.cloud.localdb;

import com.wellelia.cloud.domain.netdisk.GetFileList;

import java.util.ArrayList;
import java.util.List;

public class CloudFileHelper {
	public static List<GetFileList.CloudFileBean> loadFiles(String path, int type) {
		// The second argument to getCloudFiles is always null here; the type is passed through
		// unchanged.
		return CloudDatabase.getInstance().getCloudFiles(path, null, type);
	}

	/**
	 * update one item
	 */
	public static void saveFile(GetFileList.CloudFileBean cloudFile) {
		CloudDatabase.getInstance().updateRefreshTime(cloudFile);
	}

	public static void deleteFile(String path) {
		// The single path is wrapped in a one-element list, so one delete and a batch delete both
		// go through deleteCloudFilesByPaths.
		List<String> paths = new ArrayList<String>();
		paths.add(path);
		deleteFiles(paths);
	}

	public static void saveFileList(String path, List<GetFileList.CloudFileBean> fileList, boolean clear) {
		// Passes false for incremental and keeps the clear flag as given.
		saveFileList(path, fileList, clear, false);
	}

	public static void saveFileList(String path, List<GetFileList.CloudFileBean> fileList, boolean clear, boolean incremental) {
		CloudDatabase.getInstance().saveCloudFiles(path, fileList, clear, incremental);
	}

	public static void deleteFiles(List<String> paths) {
		CloudDatabase.getInstance().deleteCloudFilesByPaths(paths);
	}

	public static String getFilePath(String path) {
		// Returns the stored refresh-time value for this path, read through getRefreshTime.
		return CloudDatabase.getInstance().getRefreshTime(path);
	}

	public static void updateFiles(List<GetFileList.CloudFileBean> shareCircleItems) {
		// Forwards the list to replaceSharedFiles as a whole.
		CloudDatabase.getInstance().replaceSharedFiles(shareCircleItems);
	}
}
