/*
 * Downloads an APK update on its IntentService worker thread, shows progress in a notification and
 * opens the package installer when the file's MD5 matches the hash from the intent. onHandleIntent
 * first reuses a finished download of the same URL if its hash matches. Otherwise it submits the
 * task to DownloadManager and blocks on a semaphore that the progress listener releases at 100% or
 * on error. The listener is registered with ProgressManager under the URL before submit and
 * removed in finally. The hash is checked again before installing.
 */
package com.wellelia.cloud.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.download.DownloadManager;
import com.wellelia.cloud.download.UpdateDownloadTask;
import com.wellelia.cloud.download.body.ProgressInfo;
import com.wellelia.cloud.download.progress.DownloadListener;
import com.wellelia.cloud.download.progress.ProgressManager;
import com.wellelia.cloud.util.FileMd5;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.Md5Util;
import com.wellelia.cloud.util.UiUtil;
import com.arscloud.fileprovider.ArsFileProvider;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * 升级Service
 *
 */
public class UpdateService extends IntentService
{

    private static final String TAG = IntentService.class.getSimpleName() + ":";
    private String packageHash = "";
    private String packageUrl = "";

    public UpdateService()
    {
        super("UpdateService");
    }

    public UpdateService(String name)
    {
        super(name);
    }

    /**
     * Opens the system installer for the file through ArsFileProvider, which sets the intent's
     * data and APK MIME type. FLAG_ACTIVITY_NEW_TASK is required because a Service, not an
     * Activity, starts the activity.
     */
    public void installApk(File file)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ArsFileProvider.setIntentDataAndType(this, intent, "application/vnd.android.package-archive", file, true);
        this.startActivity(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        if (intent != null)
        {
            // Extras are read as "package_hash" and "pakage_url". A missing hash leaves
            // packageHash null, and no file is then ever installed.
            packageHash = intent.getStringExtra("package_hash");
            packageUrl = intent.getStringExtra("pakage_url");
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ArsCloudApplication.getInstance());
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(ArsCloudApplication.getInstance());
        builder.setWhen(System.currentTimeMillis()).setPriority(0).setOngoing(true).setContentTitle("升级进度").setContentText("0%")
                .setSmallIcon(R.drawable.ic_main_disk_selected);

        // The task id is the MD5 of the URL, so the same URL always maps to the same task and its
        // earlier download can be found.
        String taskId = Md5Util.md5(packageUrl);

        UpdateDownloadTask downloadTask = (UpdateDownloadTask) DownloadManager.getInstance().createTask(taskId,
                "示例云盘.apk", packageUrl, UpdateDownloadTask.class);

        // A finished download of the same URL whose MD5 equals the expected hash is installed at
        // once, without downloading again. Otherwise it is removed and downloaded again.
        if (downloadTask.fileExists())
        {
            File existingFile = downloadTask.getFinalFile();
            if (packageHash != null && packageHash.equals(FileMd5.md5(existingFile)))
            {
                installApk(existingFile);
                return;
            }
            existingFile.delete();
            // The finished task stays registered, so it is dropped to let submit run it again.
            DownloadManager.getInstance().cancel(downloadTask, true);
        }

        UiUtil.showShortToastRes(R.string.download_app_now);

        // Starts with no permits, so the acquire below blocks until the listener releases one at
        // 100% or on error.
        final Semaphore semaphore = new Semaphore(0);

        // The listener is removed once the wait below ends.
        final DownloadListener listener = new DownloadListener()
        {

            @Override
            public void onProgress(ProgressInfo progressInfo)
            {
                Logger2.debug(TAG + FileSizeFormatter.formatBytes(progressInfo.getCurrentBytes()) + "/" + FileSizeFormatter.formatBytes(progressInfo.getTotalBytes()));
                Logger2.debug(TAG + progressInfo.getPercent());
                builder.setContentText("正在下载" + progressInfo.getPercent() + "%");
                // Completion is recognised only by a reported percent of exactly 100. The text
                // then switches to a done message before the notification is posted.
                if (progressInfo.getPercent() == 100)
                {
                    builder.setContentText("下载完成");
                    semaphore.release();
                }
                Notification notification = builder.build();
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(8195, notification);
            }

            @Override
            public void onError(long id, Exception e)
            {
                semaphore.release();
                UiUtil.showShortToast("安装包下载失败，请手动更新");
            }
           
        };
        ProgressManager.getInstance().addListener(packageUrl, listener);

        DownloadManager.getInstance().submit(downloadTask);

        // Posts the initial 0% notification under the same id that the listener updates and that
        // the wait later cancels.
        notificationManager.notify(8195, builder.build());

        try
        {

            semaphore.acquire();
            Logger2.debug(TAG + "semaphore.acquire()");
            Thread.sleep(200);
            notificationManager.cancel(8195);

            // After a download error there may be no final file, so nothing is installed and only
            // the error toast has been shown.
            if (downloadTask.fileExists())
            {
                String hash = FileMd5.md5(downloadTask.getFinalFile());
                if (packageHash != null && packageHash.equals(hash))
                {
                    installApk(downloadTask.getFinalFile());
                }
                else
                {
                    UiUtil.showShortToast("安装包不合法");
                }
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            ProgressManager.getInstance().removeListener(packageUrl, listener);
        }
        

    }
}
