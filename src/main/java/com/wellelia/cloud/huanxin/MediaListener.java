package com.wellelia.cloud.huanxin;

import com.wellelia.cloud.media.MediaModel;

/**
 * Callbacks for picked images, locations, files, finished recordings, and play, stop or delete of
 * a chat media item.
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
	 * 选择文件
	 */
	public void onFileSelected(String filePath);

	/**
	 * 结束录音，录音文件保存在filePath
	 */
	public void onVoiceRecorded(String filePath, int length);

	/**
	 * 开始播放语音
	 */
	public void onMediaPlay(MediaModel media);

	/**
	 * 停止播放语音
	 */
	public void onMediaStop(MediaModel media);

	/**
	 * 删除针对聊天记录的某个媒体文件（照片、语音、视频、文件）
	 */
	public void onMediaDelete(MediaModel media);

}
