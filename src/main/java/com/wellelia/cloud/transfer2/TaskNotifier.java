/*
 * Routes backup events to one StateListener, one PercentListener and three TransferCallback slots,
 * one per task type 0, 1 and 2. Each slot holds a single listener, and a setter replaces whatever
 * was there. Most dispatch methods post to a main-looper Handler, so listeners run on the UI
 * thread. dispatchTaskResult, dispatchSecondResult, dispatchThirdResult and dispatchStatus instead
 * call straight through on the caller's thread. Null slots are skipped, so events sent before a
 * listener is set are lost.
 */
package com.wellelia.cloud.transfer2;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.transfer.listener.PercentListener;
import com.wellelia.cloud.transfer.listener.StateListener;
import com.wellelia.cloud.transfer.listener.TransferCallback;
import com.wellelia.cloud.transfer.model.BackupItem;

/** 
  * 文件传输回调分发器
  */
public class TaskNotifier {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TransferCallback firstListener;
	private TransferCallback secondListener;
	private TransferCallback thirdListener;

	private StateListener listener;
	private PercentListener queueListener;

	/**
	 * 调用 onStart 方法
	 */
	public void dispatchStart() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (null != listener) {
					listener.onStart();
				}	
			}
		});
	}

	/**
	 * Notifies the state and queue listeners, then sends onStart to the callback for taskId.
	 * Values outside 0 to 2 reach only the first two listeners.
	 */
	public void dispatchTaskFinished(final int taskId) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				if (null != listener) {
					listener.onCancel();
				}

				if (null != queueListener) {
					queueListener.onPercent(taskId);
				}

				switch (taskId) {
				case 0:
					if(null != firstListener){
						firstListener.onStart();
					}
					break;
				case 1:
					if(null != secondListener){
						secondListener.onStart();
					}
					break;
				case 2:
					if(null != thirdListener){
						thirdListener.onStart();
					}
					break;
				}
			}
		});
	}

	/**
	 * 分发文件事件
	 */
	public void dispatchTaskEvent(final int taskId,final int adjacentCount){
		// Like dispatchTaskFinished, but it reports onSize with the count and does not touch the
		// queue listener.
		handler.post(new Runnable() {


			@Override
			public void run() {
				if (null != listener) {
					listener.onSize(taskId,adjacentCount);
				}

				switch (taskId) {
				case 0:
					if(null != firstListener){
						firstListener.onStart();
					}
					break;
				case 1:
					if(null != secondListener){
						secondListener.onStart();
					}
					break;
				case 2:
					if(null != thirdListener){
						thirdListener.onStart();
					}
					break;
				}
			}
		});
	}

	/**
	 * 调用传输结果事件
	 */
	public void dispatchTaskResult(int type,BackupItem task,int adjacentCount) {

		// Synchronous. onComplete fires only when the type is 0 and a task is present. For
		// example, type 1 with a running task still gives the first listener onStart.
		if (null != firstListener) {
			if(type == 0 && task != null){
				firstListener.onComplete(task.getLocalPath(),task.getTotalSize(),task.getSize(),adjacentCount);
			}else{
				firstListener.onStart();
			}
		}	
	}

	/**
	 * 调用传输字节数事件
	 */
	public void dispatchBytes(final long idx,final long sumSize) {

		// idx carries the transferred byte count from TaskManager.onProgress, and sumSize carries
		// the total.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (null != firstListener) {
					firstListener.onProgress(idx,sumSize);
				}			
			}
		});
		
	}

	public void setQueueListener(PercentListener listener) {
		this.queueListener = listener;
	}

	public void setFirstListener(TransferCallback listener) {
		this.firstListener = listener;
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	public void dispatchMessage(final String remotePath, final int recordId) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (null != firstListener) {
					firstListener.onError(remotePath, recordId);
				}	
			}
		});
	}

	
	/**
	 * Called directly on the caller's thread when setListener replays the current state.
	 */
	public void dispatchStatus(boolean isActive,int adjacentCount) {
		if (null != listener) {
			listener.onResult(isActive,adjacentCount);
		}
	}

	public void dispatchPause() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				if (null != listener) {
					listener.onPause();
				}					
			}
		});
		
	}

	public void dispatchSecondMessage(final String remotePath,final int recordId) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				if (null != secondListener) {
					secondListener.onError(remotePath, recordId);
				}				
			}
		});
	}

	public void setSecondListener(TransferCallback listener) {
		this.secondListener = listener;
	}

	public void dispatchSecondResult(int type,BackupItem task,int adjacentCount) {

		// Same rule as dispatchTaskResult, but the type must be 1.
		if (null != secondListener) {
			if(type == 1 && task != null){
				secondListener.onComplete(task.getLocalPath(),task.getTotalSize(),task.getSize(),adjacentCount);
			}else{
				secondListener.onStart();
			}
		}	
	}

	public void dispatchSecondBytes(final long idx,final long sumSize) {
		handler.post(new Runnable() {

			@Override
			public void run() {

				if (null != secondListener) {
					secondListener.onProgress(idx,sumSize);
				}					
			}
		});
	}

	public void dispatchResume() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (null != listener) {
					listener.onResume();
				}
			}
		});
	}

	public void dispatchThirdMessage(final String remotePath,final int recordId) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				if (null != thirdListener) {
					thirdListener.onError(remotePath, recordId);
				}					
			}
		});
	}

	public void setThirdListener(TransferCallback listener) {
		this.thirdListener = listener;
	}

	public void dispatchThirdResult(int type,BackupItem task,int adjacentCount) {
		if (null != thirdListener) {
			// Same rule again, but the type must be 2.
			if(type == 2 && task != null){
				thirdListener.onComplete(task.getLocalPath(),task.getTotalSize(),task.getSize(),adjacentCount);
			}else{
				thirdListener.onStart();
			}
		}
	}

	public void dispatchThirdBytes(final long idx, final long sumSize) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				if (null != thirdListener) {
					thirdListener.onProgress(idx,sumSize);
				}
			}
		});
	}

}
