/*
 * Handles each login or logout request in turn on the intent service's worker, driving the shared
 * ArsPipeClient. A successful login installs one static listener that routes the pipe's progress,
 * completion and failure events to the transfer queues by task type. Type 4 goes straight to
 * DownloadManager; the other types need a Transmitter to exist and are otherwise logged or
 * dropped.
 */
package com.wellelia.cloud.service;

import android.content.Intent;
import android.os.Bundle;

import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.upload.DownloadManager;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.Logger2;

/**
 * 登录/退出管道
 * <p>
 * Started with "account", "password" and "is_login". Logging in connects the pipe to the pipe
 * host with the account and opens it on this phone at the pipe port; the PCS is then reached at
 * http://127.0.0.1:&lt;pipe port&gt;/. When the pipe opens on another port than the saved one,
 * that port is saved, which also points the local request clients at it. is_login false closes
 * the pipe. The pipe's task events go to the queue that started the task, told apart by the
 * task's type: 0 uploads (TaskManager2), 1 backups (TaskManager), 2 and 5 thumbnails
 * (ThumbnailPool), 3 previews (PreviewUploader), 4 uploads to a device path (upload.DownloadManager).
 * Progress goes to them as the lists read it: the speed, the bytes sent, then the file's size.
 */
public class ArsPipeService extends ArsIntentService {

    public ArsPipeService() {
        super("ArsPipeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        ArsPipeClient client = ArsPipeClient.getInstance();
        // A missing is_login counts as false, so any start without it logs out.
        if (!extras.getBoolean("is_login", false)) {
            client.logout();
            Logger2.log("ArsPipeService", "管道退出");
            return;
        }
        String account = extras.getString("account");
        String password = extras.getString("password");
        int savedPort = AppPreferences.getInstance().getPipePort();
        // The saved port is offered first. login returns the port actually opened, or 0 or less on
        // failure.
        int port = client.login(ServerConfig.getPipeHost(), savedPort, account, password, DeviceUtils.getDeviceId());
        Logger2.log("ArsPipeService", "管道登录：" + account + " port = " + port);
        // A failed login returns here before the port is saved or the listener is set.
        if (port <= 0) {
            Logger2.warn("ArsPipeService", "管道登录失败：" + port);
            return;
        }
        if (port != savedPort) {
            // Saved only when it differs, so the next login asks for the port the pipe last opened
            // on.
            AppPreferences.getInstance().setPipePort(port);
        }
        // The listener is one static object, so each login installs the same instance again.
        client.setTaskListener(taskEvents);
    }

    private static final ArsPipeClient.TaskListener taskEvents = new ArsPipeClient.TaskListener() {
        @Override
        public void onProgress(int taskId, int type, long progress, long total, long speed) {
            // peekInstance can return null, and then types 0 and 1 are skipped. Progress for types
            // 2, 3 and 5 is never forwarded.
            Transmitter transmitter = Transmitter.peekInstance();
            if (type == 0 && transmitter != null) {
                // The arguments are reordered from (progress, total, speed) to the queues' (speed,
                // progress, total).
                transmitter.getSyncController().getDownloadCallback().onProgress(taskId, speed, progress, total);
            } else if (type == 1 && transmitter != null) {
                transmitter.getTaskManager().getTaskListener().onProgress(taskId, speed, progress, total);
            } else if (type == 4) {
                DownloadManager.getInstance().getTaskListener().onProgress(taskId, speed, progress, total);
            }
        }

        @Override
        public void onCompleted(int taskId, int type) {
            // Completion and failure share onEnd; a null failure text is what marks success.
            onEnd(taskId, type, null);
        }

        @Override
        public void onFailed(int taskId, int type, String message) {
            // A failure reported with a null message is therefore handled as a completion.
            onEnd(taskId, type, message);
        }

        private void onEnd(int taskId, int type, String failure) {
            Transmitter transmitter = Transmitter.peekInstance();
            // Type 4 is handled before the null check, so device-path uploads finish even when no
            // Transmitter exists.
            if (type == 4) {
                if (failure == null) {
                    DownloadManager.getInstance().getTaskListener().onCompleted(taskId);
                } else {
                    DownloadManager.getInstance().getTaskListener().onFailed(taskId, failure);
                }
            } else if (transmitter == null) {
                Logger2.warn("ArsPipeService", "任务结束，无传输管理：" + taskId);
            } else if (type == 0 && failure == null) {
                transmitter.getSyncController().getDownloadCallback().onCompleted(taskId);
            } else if (type == 0) {
                transmitter.getSyncController().getDownloadCallback().onFailed(taskId, failure);
            } else if (type == 1 && failure == null) {
                transmitter.getTaskManager().getTaskListener().onCompleted(taskId);
            } else if (type == 1) {
                transmitter.getTaskManager().getTaskListener().onFailed(taskId, failure);
            } else if (type == 3 && failure == null) {
                transmitter.getDispatcher().onTaskFinish(taskId);
            } else if (type == 3) {
                transmitter.getDispatcher().onTaskFail(taskId);
            } else {
                // A thumbnail that failed ends its upload as well, so the next one can start.
                transmitter.getStateHolder().cancelTask(taskId);
            }
        }
    };
}
