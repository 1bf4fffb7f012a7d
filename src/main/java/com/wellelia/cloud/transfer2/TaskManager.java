/*
 * Queues and tracks backup items of three types (0, 1, 2). Each type has its own DAO store in the
 * host's data store, its own queue in the BackupPool and its own TransferCallback slot in the
 * TaskNotifier. Inherited execute runs the state-changing work off the caller's thread. The pool
 * reports transfer events back through taskListener, which updates the matching DAO row and
 * forwards progress and completion to the notifier. Each listener setter pushes the current state
 * at once, so a new listener does not wait for the next event.
 */
package com.wellelia.cloud.transfer2;

import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.db.dao.BackupTimeRecorder;
import com.wellelia.cloud.listener.TaskEventListener;
import com.wellelia.cloud.transfer.listener.PercentListener;
import com.wellelia.cloud.transfer.listener.StateListener;
import com.wellelia.cloud.transfer.listener.TransferCallback;
import com.wellelia.cloud.transfer.model.BackupItem;
import com.wellelia.cloud.download.queue.BackupPool;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.log.MimeTypeUtils;

import java.util.ArrayList;
import java.util.List;

 /** 
  * 文件备份任务管理
  */
public class TaskManager extends AsyncExecutor<BackupItem> {

	/**
	 * Owns the listener slots. getDispatcher exposes it so other code can send events through the
	 * same listeners.
	 */
	private TaskNotifier dispatcher;
	private BackupPool scheduler;
	private Transmitter host;

	public TaskManager(Transmitter host) {
		this.dispatcher = new TaskNotifier();
		this.host = host;
		// The pool gets this manager as a back-reference.
		this.scheduler = new BackupPool(this);
	}

	public Transmitter getHost() {
		return host;
	}

	public void setQueueListener(PercentListener listener) {
		dispatcher.setQueueListener(listener);
	}

	public void addFirstListener(TransferCallback listener) {
		dispatcher.setFirstListener(listener);
		// Runs synchronously. getActiveCount supplies the type that dispatchTaskResult compares
		// with 0 to choose onComplete or onStart.
		dispatcher.dispatchTaskResult(getActiveCount(),scheduler.getRunningTask(),scheduler.getPrimaryCount());
	}

	public void setListener(StateListener listener){
		dispatcher.setListener(listener);
		dispatcher.dispatchStatus(isRunning(), getActiveCount());
	}

	public void addTasks(final List<BackupItem> tasks) {	

		// A null or empty list means there is nothing new to add, so the saved unfinished rows are
		// requeued instead.
		if(tasks == null || tasks.isEmpty()){
			restoreTasks();
		}else{

			execute(new Runnable() {

				@Override
				public void run() {
					// The first item's type decides the store and queue for the whole list, so a
					// mixed list is filed entirely under that type. Types other than 0 to 2 are
					// dropped.
					switch (tasks.get(0).getType()) {
					case 0:
						// The items are enqueued only when the insert reports success and Wi-Fi
						// sync is allowed. Otherwise they are only logged, and a row inserted
						// while sync is off waits for restoreTasks.
						if(getHost().getDataStore().getAlbumDao().insertAll(tasks)
								&& getHost().canSyncOnWifi()){
							scheduler.enqueuePrimary(tasks);
						}else{
							Logger2.log("备份添加", "添加任务失败");
						}
						break;
					case 1:
						if(getHost().getDataStore().getMusicDao().insertAll(tasks)
								&& getHost().canSyncOnWifi()){
							scheduler.enqueueSecondary(tasks);
						}else{
							Logger2.log("备份添加", "添加任务失败");
						}
						break;
					case 2:
						if(getHost().getDataStore().getFileDao().insertAll(tasks)
								&& getHost().canSyncOnWifi()){
							scheduler.enqueueTertiary(tasks);
						}else{
							Logger2.log("备份添加", "添加任务失败");
						}
						break;
					default:
						break;
					}
				}
			});

		}
	}

	public TaskNotifier getDispatcher() {
		return dispatcher;
	}

	public void addSecondListener(TransferCallback listener) {
		dispatcher.setSecondListener(listener);
		dispatcher.dispatchSecondResult(getActiveCount(),scheduler.getRunningTask(),scheduler.getSecondaryCount());
	}

	public void addThirdListener(TransferCallback listener) {
		dispatcher.setThirdListener(listener);
		dispatcher.dispatchThirdResult(getActiveCount(),scheduler.getRunningTask(),scheduler.getTertiaryCount());
	}

	public boolean isRunning() {
		return scheduler.isPaused();
	}

	@Override
	public void notifyListeners() {

	}

	public int getActiveCount() {
		return scheduler.getActiveType();
	}

	/**
	 * Like the other clear methods, this runs through execute, so it is queued with the add and
	 * restore work rather than run inline.
	 */
	public void stopAll() {
		execute(new Runnable() {
			
			@Override
			public void run() {
				scheduler.clearAll();
			}
		});
	}

	public void clearPrimary() {
		execute(new Runnable() {
			
			@Override
			public void run() {
				scheduler.clearPrimary();
			}
		});
	}

	public void clearSecondary() {
		execute(new Runnable() {
			
			@Override
			public void run() {
				scheduler.clearSecondary();
			}
		});
	}

	public void clearTertiary() {
		execute(new Runnable() {
			
			@Override
			public void run() {
				scheduler.clearTertiary();
			}
		});
	}

	/**
	 * Receives per-task events from the pool, keyed by the pool's int task id. Type 0 maps to the
	 * album store, type 1 to the music store, and anything else to the file store.
	 */
	private TaskEventListener taskListener = new TaskEventListener() {
		@Override
		public void onResumed(int taskId,String uploadInfo){
			// renameTask returns the task when the id is known. Its new target name is then saved
			// against the row keyed by the task's id.
			BackupItem task = scheduler.renameTask(taskId,uploadInfo);
			if(task != null){
				String unrawPath = task.getId();
				switch (task.getType()) {
				case 0:
					getHost().getDataStore().getAlbumDao().updateTargetName(unrawPath,uploadInfo);
					break;
				case 1:
					getHost().getDataStore().getMusicDao().updateTargetName(unrawPath,uploadInfo);
					break;
				default:
					getHost().getDataStore().getFileDao().updateTargetName(unrawPath,uploadInfo);
					break;
				}
			}
		}

		@Override
		public void onPaused(int taskId) {

		}

		@Override
		public void onProgress(int taskId,long offset, long transferredSize,long totalSize) {

			// The transferred size is also stored on the task, so a later dispatch*Result call
			// reports it as the current size.
			BackupItem task = scheduler.getTaskById(taskId);
			if(task != null){
				task.setSize(transferredSize);
				switch (task.getType()) {
				case 0:
					dispatcher.dispatchBytes(transferredSize,totalSize);
					break;
				case 1:
					dispatcher.dispatchSecondBytes(transferredSize,totalSize);
					break;
				default:
					dispatcher.dispatchThirdBytes(transferredSize,totalSize);
					break;
				}
			}
		}

		@Override
		public void onFailed(int taskId,String exception) {
			// A failed task's row is deleted, so it will not be requeued. The pipe is cancelled
			// and the task finished even when the id is unknown.
			BackupItem task = scheduler.getTaskById(taskId);
			if(task != null){
				String unrawPath = task.getId();
				switch (task.getType()) {
				case 0:
					getHost().getDataStore().getAlbumDao().deleteByKey(unrawPath);
					break;
				case 1:
					getHost().getDataStore().getMusicDao().deleteByKey(unrawPath);
					break;
				default:
					getHost().getDataStore().getFileDao().deleteByKey(unrawPath);
					break;
				}
			}
			scheduler.cancelPipe(taskId);
			scheduler.finishTask(taskId);
		}

		@Override
		public void onError(int taskId,String remotePath) {
			// An error keeps the row but sets its status to -1. restoreTasks then picks it up
			// again, because status is not 1.
			BackupItem task = scheduler.getTaskById(taskId);
			if(task != null){

				switch (task.getType()) {
				case 0:
					getHost().getDataStore().getAlbumDao().updateStatus(task.getId(),-1);
					break;
				case 1:
					getHost().getDataStore().getMusicDao().updateStatus(task.getId(),-1);
					break;
				default:
					getHost().getDataStore().getFileDao().updateStatus(task.getId(),-1);
					break;
				}
			}
			scheduler.cancelPipe(taskId);
			scheduler.finishTask(taskId);
			
		}

		@Override
		public void onCompleted(int taskId) {
			// On success, image and video files are also handed to the state holder (kind 2) under
			// directory plus display name.
			BackupItem task = scheduler.getTaskById(taskId);
			if(task != null){

				String localPath = task.getFile().getAbsolutePath();
				String mimeType = MimeTypeUtils.getMimeType(task.getFile());
				if(mimeType.startsWith("image") || mimeType.startsWith("video")){
					getHost().getStateHolder().addTask(localPath,task.getDirectory() + task.getDisplayName(),getHost().getConfig().getAppId(),2,getHost().getConfig().getAuthCode());
				}

				// The type picks a StateListener callback and a backup-time recorder, and the
				// row's status is set to 1, which keeps it out of later restores.
				switch (task.getType()) {
				case 0:
					dispatcher.dispatchStart();
					getHost().getDataStore().getAlbumDao().updateStatus(task.getId(),1);
					BackupTimeRecorder.recordAlbumTime();
					break;
				case 1:
					dispatcher.dispatchPause();
					getHost().getDataStore().getMusicDao().updateStatus(task.getId(),1);
					BackupTimeRecorder.recordMusicTime();
					break;
				case 2:
					dispatcher.dispatchResume();
					getHost().getDataStore().getFileDao().updateStatus(task.getId(),1);
					BackupTimeRecorder.recordFileTime();
					break;
				default:
					break;
				}
				scheduler.finishTask(task.getKind());
			}	
		}
	};

	public TaskEventListener getTaskListener() {
		return taskListener;
	}
	
	/**
	  * 恢复自动备份队列
	  */
	public void restoreTasks(){

		// Runs through execute so the DAO reads and enqueues happen off the caller's thread.
		execute(new Runnable() {
			
			@Override
			public void run() {

				// Returns early while the pool reports itself paused.
				if(scheduler.isPaused())
					return;

				// Login, a stored PCS id, auto-backup and Wi-Fi permission must all hold, or no
				// type is restored.
				if(AppPreferences.getInstance().isLoggedIn()
						&& AccountPreferences.getInstance().hasPcsId()
						&& BackupPreferences.getInstance().isAutoBackup()
						&& getHost().canSyncOnWifi()) {

					// Each type is restored only when its own auto-backup preference is on, so
					// type 0 can run while types 1 and 2 stay idle.
					boolean isAlbum = BackupPreferences.getInstance().isAutoBackupAlbum();
					boolean isMusic = BackupPreferences.getInstance().isAutoBackupMusic();
					boolean isDocument = BackupPreferences.getInstance().isAutoBackupFile();

					if(isAlbum){
						ArrayList<BackupItem> queue = getHost().getDataStore().getAlbumDao().findUnfinished();
						scheduler.enqueuePrimary(queue);
					}

					if(isMusic){
						// Each store gives its rows not yet at status 1.
						ArrayList<BackupItem> queue = getHost().getDataStore().getMusicDao().findUnfinished();
						scheduler.enqueueSecondary(queue);
					}

					if(isDocument){
						ArrayList<BackupItem> queue = getHost().getDataStore().getFileDao().findUnfinished();
						scheduler.enqueueTertiary(queue);
					}

				}

			}
		} );
	}


}
