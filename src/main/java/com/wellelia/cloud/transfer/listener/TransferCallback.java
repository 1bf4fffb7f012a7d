package com.wellelia.cloud.transfer.listener;

/**
 * [描述]	传输事件回调接口
 */
public interface TransferCallback {
	
	// 传输开始事件
	void onStart();
	
	// 传输过程中进度变化回调
	void onProgress(long done, long total);
	
	// 传输出错回调
	void onError(String path, int error);
	
	// 传输完成回调
	void onComplete(String path, long begin, long end, int remain);
}
