/*
 * Starts an upload of one local file or directory through the ArsPipeClient singleton, using the
 * app id, user id and auth code from the BaseConfig. The task id that comes back is kept. Finish
 * and failure callbacks then show a toast only when they name that latest id.
 */
package com.wellelia.cloud.transfer2;

import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.transfer.BaseConfig;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;

/** 
 * 上传预览管理类
 */
public class PreviewUploader {
	
	private BaseConfig host;
	/**
	 * Only the most recent submission is tracked. Once submit runs again, callbacks for earlier
	 * tasks are ignored silently.
	 */
	private int lastTaskId;// 最近一次上传任务id
	
	public PreviewUploader(BaseConfig host) {
		this.host = host;
	}
	
	public int getTaskId(){
		return lastTaskId;
	}
	
	public void onTaskFinish(int taskId){
		if(taskId == lastTaskId){
			UiUtil.showShortToast("回传完成");		
			Logger2.log("PreviewUploader", "onTaskFinish : " + taskId);
		}
	}
	
	public void submit(LocalFileItem item){
		Logger2.log("PreviewUploader", "submit : " + item.getName());
		final String appId = host.getAppId();
		final String userId = host.getUserId();
		final String authCode = host.getAuthCode();
		final String localPath = item.getLocalPath();
		final String localRelPath = item.getDirectory();
		// A kind of 0 is sent as a file; any other kind is sent as not-a-file.
		final boolean isFile = item.getKind() == 0;
		// Overwrites the previous id even if that task is still running.
		lastTaskId = ArsPipeClient.getInstance().uploadFile(appId, userId, authCode, localPath, localRelPath, isFile, 3);
	}
	
	public void onTaskFail(int taskId){
		if(taskId == lastTaskId){
			UiUtil.showShortToast("回传失败");			
			Logger2.log("PreviewUploader", "onTaskFail : " + taskId);
		}
	}
	
}
