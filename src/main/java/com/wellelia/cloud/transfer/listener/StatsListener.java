package com.wellelia.cloud.transfer.listener;

import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.util.HashMap;

/**
 * [描述]	传输结果统计接口
 */
public interface StatsListener {
	
	/**
	 * 传输开始时的重置
	 */
	void onReset();

	/**
	 * 尝试传输文件
	 *
	 * @param mediaPath - 多媒体文件路径
	 */
	void onFile(String mediaPath);
	
	/**
	 * 尝试传输添加到列表中的文件
	 */
	void onEntry(String mediaId, int grade, String type);
	
	/**
	 * 记录某个文件的传输情况
	 */
	void onRecord(String mediaKey, long duration, RemoteFileItem itemAdded, RemoteFileItem itemDeleted);
	
	/**
	 * 文件传输后获得文件id
	 * @param mediaId - 多媒体文件 id
	 * @param fileId - 服务器返回的文件 id
	 */
	void onPair(String mediaId, String fileId);
	
	/**
	 * 传输完毕，报告统计结果
	 */
	void onReport(HashMap<String, Long> imported, HashMap<String, Long> deleted);
}
