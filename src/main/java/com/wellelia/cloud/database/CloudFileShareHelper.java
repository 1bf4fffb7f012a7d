/*
 * Static shortcuts that forward share-related calls to the CloudDataStore singleton, with no logic
 * of their own. The short overloads fill in defaults: getShareFiles passes null categories, and
 * saveShareFiles passes false for the last flag. getShareKey and updateShareKey read and write
 * through the store's refresh-time methods.
 */
package com.wellelia.cloud.database;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.media.MediaTypes.MediaType;

import java.util.List;

public class CloudFileShareHelper {
	public static String getShareKey(String id) {
		return CloudDataStore.getInstance().getRefreshTime(id);
	}

	/**
	 * The second argument is passed on as the count to the three-argument overload, with null for
	 * categories.
	 */
	public static List<GetFileList.CloudFileBean> getShareFiles(String id, int date) {
		return getShareFiles(id, null, date);
	}

	public static List<GetFileList.CloudFileBean> getShareFiles(String id, MediaType[] categories, int num) {
		return CloudDataStore.getInstance().getShareFiles(id, categories, num);
	}

	public static void updateShareKey(String key, String comment) {
		CloudDataStore.getInstance().updateRefreshTime(key, comment);
	}

	/**
	 * Passes false as the fourth flag (named reverse in the overload below) and keeps the other
	 * arguments as given.
	 */
	public static void saveShareFiles(String groupId, List<GetFileList.CloudFileBean> type, boolean isClear) {
		saveShareFiles(groupId, type, isClear, false);
	}

	public static void saveShareFiles(String path, List<GetFileList.CloudFileBean> fileList, boolean clear, boolean reverse) {
		CloudDataStore.getInstance().saveCloudFiles(path, fileList, clear, reverse);
	}
}
