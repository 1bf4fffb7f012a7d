package com.wellelia.cloud.huanxin;

import com.wellelia.cloud.media.MediaModel;

/**
 * Callbacks for picked images, locations, videos, local and cloud files, typed text and finished
 * recordings.
 */
public interface MediaListener {

	/**
	 * 照相或从相册获得了图片
	 */
	public void onMediaReady(MediaModel media);

	/**
	 * 选择位置
	 */
	public void onLocationSelected(double latitude, double longitude, String address);

	/**
	 * 发送文字
	 */
	public void onTextSent(String filePath);

	/**
	 * 结束录音，录音文件保存在filePath
	 */
	public void onVoiceRecorded(String filePath, int length);

	/**
	 * 选择了视频
	 */
	public void onVideoSelected(MediaModel media);

	/**
	 * 选择了本地文件
	 */
	public void onLocalFileSelected(MediaModel media);

	/**
	 * 选择了云端文件（以链接发送）
	 */
	public void onCloudFileSelected(MediaModel media);

}
