/*
 * Start, byte progress against file size, and finish callbacks for one transfer.
 */
package com.wellelia.cloud.transfer.listener;

/**
 * [描述]	传输进度回调接口
 */
public interface ProgressListener {
	void onStart();
	void onProgress(long progress, long fileSize);
	void onFinish();
}
