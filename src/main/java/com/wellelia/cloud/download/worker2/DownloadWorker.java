/*
 * Downloads one task over HTTP into a temporary file beside the target file. A retry resumes from
 * the temporary file's length by sending a Range header, and the file is renamed to the target
 * name once the whole body is read. download makes one attempt and returns true when the task is
 * settled (finished, failed for good or stopped), or false when it should run again.
 * downloadUntilDone repeats download until it returns true. Progress and outcome are reported by
 * writing to the TaskInfo and by calling the TaskListener at fixed points in each attempt.
 */
package com.wellelia.cloud.download.worker2;

import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;

import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.download.callback.TaskListener;
import com.wellelia.cloud.download.task2.TaskHandle;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.download.util.FileNameUtil;
import com.wellelia.cloud.download.util.SizeFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadWorker {
    /**
     * All attempts of this worker share one client, with each of the three timeouts set to 20
     * seconds, and RedirectInterceptor re-sends some redirected requests.
     */
    private final OkHttpClient httpClient;
    private boolean released = false;
    private TaskListener listener;

    public DownloadWorker(TaskListener listener) {
        this.listener = listener;
        httpClient =new OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .addInterceptor(new RedirectInterceptor())
                .build();
    }

    private boolean download(TaskHandle taskHandle) {
        RandomAccessFile randomAccessFile1 = null;
        InputStream inputStream1 = null;

        TaskInfo taskInfo = taskHandle.getTaskInfo();
        if (taskHandle.isCancelled()) {
            Logger2.info("下载停止", "[未开始]检测到停止标识");
            return true;
        }

        // Called on every attempt that passes the first stop check, before the released check and
        // before any file work.
        this.listener.onTaskPaused(taskInfo);

        if (released) {
            Logger2.info("下载停止", "[未开始]已释放请求器");
            return true;
        }

        String fileUrl = taskInfo.getLocalPath();
        String customName = taskInfo.getCustomName();
        //重命名
        if (TextUtils.isEmpty(customName)) {
            customName = FileNameUtil.uniqueFileName(taskInfo.getDirectory(), taskInfo.getOriginalName());
            taskInfo.setCustomName(customName);
            this.listener.onTaskStarted(taskInfo);
            Logger2.info("下载重命名", "重命名为：" + customName);
        } else {
            Logger2.info("下载重命名", "继续使用之前的重命名：" + customName);
        }
        String targetFile = taskInfo.getDirectory() + "/" + customName;
        String tempFile = FileNameUtil.toTempName(targetFile);
        File tmpFile = new File(tempFile);
        long offset = tmpFile.length();

        //创建文件夹
        boolean canWrite2File = false;
        File parentFile = tmpFile.getParentFile();
        // mkdirs returns false when the folder already exists, so the isDirectory check covers
        // that case.
        if (parentFile.mkdirs() || parentFile.isDirectory()) {
            canWrite2File = true;
        }
        if (!canWrite2File) {
            this.listener.onTaskFailed(taskInfo, "创建目录失败");
            return true;
        }

        Request.Builder requestBuilder;
        try {
            // OkHttp's url(String) throws IllegalArgumentException for a string it cannot parse as
            // an HTTP or HTTPS URL. That ends the task as failed, with no retry.
            requestBuilder = new Request.Builder().url(fileUrl);
        } catch (Exception e) {
            this.listener.onTaskFailed(taskInfo, "生成请求失败");
            Logger2.info("下载失败", e.getClass().getName() + " & detail = " + e.getMessage());
            return true;
        }
        if (offset > 0L) {
            // Keeps the offset below the stored length, so at least one byte is requested. With a
            // length of 1000 and a 1000-byte temporary file, the header becomes bytes=999-.
            if (offset >= taskInfo.getProgress())
                offset = taskInfo.getProgress() - 1L;
            requestBuilder.header("Range", "bytes=" + offset + "-");
        }

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        taskHandle.setCall(call);

        // Checked again once the call is stored on the handle, so a stop requested while the
        // request was being built ends the attempt before connecting.
        if (taskHandle.isCancelled()) {
            Logger2.info("下载停止", "[未连接]检测到停止标识");
            return true;
        }

        try {
            Logger2.info("OkHttp下载开始", fileUrl);
            Response response = call.execute();

            // A 404 or any other code of 400 or above fails the task for good. A non-success code
            // below 400, such as an unfollowed redirect, throws and is retried unless the task was
            // stopped.
            if (!response.isSuccessful()) {
                if (response.code() == 404) {
                    this.listener.onTaskFailed(taskInfo, "网盘文件被删除");
                    Logger2.info("下载失败", "网盘文件被删除");
                    return true;
                }
                if (response.code() >= 400) {
                    this.listener.onTaskFailed(taskInfo, "下载错误");
                    Logger2.info("下载失败", "下载错误:" + response.code());
                    return true;
                }
                throw new IOException("Unexpected code " + response);
            }

            // A server that ignores the range answers 200 with the whole body, so writing restarts
            // at the beginning of the file.
            if (offset > 0L && response.code() != 206) {
                offset = 0L;
            }

            // OkHttp reports -1 here when the server sends no length. A ranged body holds only the
            // bytes after offset, so the file's length is offset plus the body's.
            long contentLength = response.body().contentLength();
            taskInfo.setProgress(offset + contentLength);
            this.listener.onTaskCancelled(taskInfo);

            inputStream1 = response.body().byteStream();
            long total = offset;
            randomAccessFile1 = new RandomAccessFile(tempFile, "rw");
            randomAccessFile1.getChannel().position(offset);
            byte[] buffer = new byte[8192];
            int len;
            // Each chunk is written at the current file position, and the running total, which
            // starts at offset, is stored on the task. With offset 999 and 1 byte read, downloaded
            // becomes 1000.
            while ((len = inputStream1.read(buffer)) != -1) {
                randomAccessFile1.write(buffer, 0, len);
                total += len;
                taskInfo.setDownloaded(total);
            }
            Logger2.info("下载结束", "下载了" + SizeFormatter.format(total));

            //彻底完成下载后再修改文件名
            if (tmpFile.exists()) {
                File file = new File(targetFile);
                if (tmpFile.renameTo(file)) {
                    listener.onTaskFinished(taskInfo);
                    Logger2.info("下载成功", targetFile + " & 最后修改时间为" + file.lastModified());
                    return true;
                } else {
                    listener.onTaskFailed(taskInfo, "目标目录文件重名");
                }
            } else {
                Logger2.info("下载结束", "下载临时文件丢失");
                return false;
            }

            return true;
        } catch (IOException e) {
            // An ErrnoException cause with ENOSPC is reported as a full disk and is not retried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e.getCause() instanceof ErrnoException
                    && ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                this.listener.onTaskFailed(taskInfo, "储存空间满");
                Logger2.info("下载失败", "储存空间满");
            } else if (taskHandle.isCancelled()) {
                // A stopped task ends quietly with true, and any other IOException returns false
                // so downloadUntilDone tries again.
                Logger2.info("下载停止", "[连接断开]" + e.getClass().getName() + " & detail = " + e.getMessage());
            } else {
                Logger2.info("下载重试", e.getClass().getName() + " & detail = " + e.getMessage());
                return false;
            }
            return true;
        } finally {
            try {
                // Runs on every exit after the call is made, including the early returns for error
                // codes, so the call is cancelled and the file and stream are closed.
                if (!call.isCanceled()) call.cancel();
                if (randomAccessFile1 != null) randomAccessFile1.close();
                if (inputStream1 != null) inputStream1.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Blocks the calling thread until an attempt returns true, sleeping 5 seconds after every
     * attempt, the last one included. It then calls onTaskCreated with the handle.
     */
    public void downloadUntilDone(TaskHandle taskHandle) {
        boolean isSuc;
        do {
            isSuc = download(taskHandle);
            Logger2.info("即将重试", "5秒后开始重试");
            SystemClock.sleep(5000);
        } while (!isSuc);

        this.listener.onTaskCreated(taskHandle);
    }
}
