/*
 * Downloads one remote file per task into a temporary file beside the target, resuming from the
 * bytes already stored there, then renames it to its final name and reports through the listener.
 * download repeats attemptDownload until an attempt returns true, which means finished, failed for
 * good or stopped; false means try again. Each attempt resolves the URL through the subclass,
 * picks a free local name once, builds an OkHttp request with an optional session cookie and a
 * Range header, and attaches the call to the task's handle so cancel can abort it. Cancellation is
 * checked before starting, after the call is attached, and when an I/O error occurs.
 */
package com.wellelia.cloud.download.worker;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;

import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.task.BaseTask;
import com.wellelia.cloud.download.listener.DownloadListener;
import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.transfer.listener.FileListener;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseDownloader {

    private String cookie;
    private FileListener fileCallback;
    private DownloadListener listener;
    private final OkHttpClient client;
    private boolean released = false;
    private boolean keepLastModified;

    public BaseDownloader(DownloadListener listener, boolean keepLastModified) {
        this.listener = listener;
        this.keepLastModified = keepLastModified;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns the name unchanged when neither the file nor its temporary twin exists; otherwise
     * splits off the text from the last dot as extension and numbers from 1, so a taken a.txt
     * becomes a(1).txt. A name with no dot gets an empty extension, and one whose only dot is
     * first, like .cfg, is all extension and yields (1).cfg.
     */
    private synchronized String getAvailableName(String parent, String name) {
        String path = parent + "/" + name;
        File item = new File(path);
        File tmp = new File(PathUtils.withTnmpSuffix(path));
        if (!item.exists() && !tmp.exists()) {
            return name;
        }

        int lastDotIndex = name.lastIndexOf(".");
        String ext;
        if (lastDotIndex != -1) {
            ext = name.substring(lastDotIndex);
            name = name.substring(0, lastDotIndex);
        } else {
            ext = "";
        }
        int index = 1;
        return buildIndexedName(parent, name, ext, index);
    }

    /**
     * Recurses with index + 1 until a name is free for both the final and the temporary path, so
     * with a(1).txt also taken it returns a(2).txt.
     */
    private synchronized String buildIndexedName(String parent, String name, String ext, int index) {
        String newName = name + "(" + index + ")" + ext;
        String path = parent + "/" + newName;
        File item = new File(path);
        File tmp = new File(PathUtils.withTnmpSuffix(path));
        if (!item.exists() && !tmp.exists()) {
            return newName;
        } else {
            return buildIndexedName(parent, name, ext, index + 1);
        }
    }

    /**
     * Gives the full download URL for the item; called once per attempt, after the start callback.
     */
    abstract String resolveUrl(RemoteFileItem item);

    /**
     * Runs one try and returns true when no retry should follow: on success, on a reported error,
     * or when stopped. Returns false only when the temporary file is gone after the transfer, or
     * when an I/O error hits a task that is not cancelled and not out of storage.
     */
    private boolean attemptDownload(BaseTask task) {
        DownloadHandle handle = task.getInfo();
        RemoteFileItem item = handle.getInfo();

        if (handle.isCancelled()) {
            Logger2.log("下载停止", handle.isRemoved() ? "[未开始]检测到停止标识,被删除的任务" : "[未开始]检测到停止标识");
            return true;
        }

        // Fires on every attempt, so a retried task reports start again.
        listener.onStarted(item);

        if (released) {
            Logger2.log("下载停止", "[未开始]已释放请求器");
            return true;
        }

        String url = resolveUrl(item);

        String path;

        String fileName = item.getPath();

        // An empty stored path means no name was chosen yet; the chosen name is saved on the item
        // so retries reuse the same file and its temporary bytes.
        if (TextUtils.isEmpty(fileName)) {
            fileName = getAvailableName(item.getDirPath(), new File(item.getRemotePath()).getName());
            item.updatePath(fileName);
            listener.onRenamed(item);
            Logger2.log("下载重命名", "重命名为：" + fileName);
        } else {
            Logger2.log("下载重命名", "继续使用之前的重命名：" + fileName);
        }
        path = item.getDirPath() + "/" + fileName;

        String tempPath = PathUtils.withTnmpSuffix(path);
        File file = new File(tempPath);
        // The temporary file's length is the resume point; a missing file gives 0, so the request
        // asks for the whole file.
        long offset = file.length();
        File parent = file.getParentFile();
        // Passes when mkdirs creates the directory or it already exists, since mkdirs returns
        // false for a directory that is already there.
        if (!(parent.mkdirs() || parent.isDirectory())) {
            listener.onError(item, "创建目录失败");
            return true;
        }

        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
            Logger2.log("下载准备", "PHPSESSID=" + (TextUtils.isEmpty(cookie) ? cookie : "***"));
            if (!TextUtils.isEmpty(cookie)) {
                builder.header("Cookie", "PHPSESSID=" + cookie);
            }
        } catch (Exception e) {
            listener.onError(item, "生成请求失败");
            Logger2.log("下载失败", e.getClass().getName() + " & detail = " + e.getMessage());
            return true;
        }

        // Resume from the bytes already in the temporary file
        if (offset > 0) {
            // If the stored bytes reach the expected size, the last byte is requested again
            // instead of a range past the end; with size 1000 and 1000 bytes stored the header is
            // bytes=999-.
            if (offset >= item.getSize()) {
                offset = item.getSize() - 1;
            }
            String range = "bytes=" + offset + "-";
            builder.header("Range", range);
        }
        Request request = builder.build();

        Call call = client.newCall(request);
        handle.setCall(call);

        // Checked again after the call is attached: a cancel that came before setCall found no
        // call to abort and only set the flag, so this stops the attempt before connecting.
        if (handle.isCancelled()) {
            Logger2.log("下载停止", handle.isRemoved() ? "[未连接]检测到停止标识,被删除的任务" : "[未连接]检测到停止标识");
            return true;
        }

        InputStream is = null;
        RandomAccessFile accessFile = null;
        try {
            Logger2.log("OkHttp下载开始", url);
            Response response = call.execute();
            // 404 and other codes of 400 and up end the task with an error; any other unsuccessful
            // code, such as a 3xx, becomes an IOException and goes to the retry logic below.
            if (!response.isSuccessful()) {
                String notice;
                if (response.code() == 404) {
                    notice = "网盘文件被删除";
                    listener.onError(item, "网盘文件被删除");
                } else if (response.code() >= 400) {
                    notice = "下载错误";
                    listener.onError(item, "下载错误");
                } else {
                    throw new IOException("Unexpected code " + response);
                }
                Logger2.log("下载失败", notice);
                return true;
            }
            is = response.body().byteStream();
            byte[] buf = new byte[1024 * 8];
            accessFile = new RandomAccessFile(tempPath, "rw");
            // A reply other than 206 carries the whole body, so the stored bytes are discarded.
            if (response.code() != 206) {
                offset = 0;
                accessFile.setLength(0);
            }
            // The channel shares the file pointer with accessFile, so the writes below continue at
            // offset; with 500 bytes stored and a 206 reply, writing starts at byte 500.
            FileChannel channel = accessFile.getChannel();
            channel.position(offset);
            while (true) {
                int len = is.read(buf);
                if (len == -1) {
                    Logger2.log("下载结束", "下载了" + FileSizeFormatter.formatBytes(offset));
                    break;
                }
                accessFile.write(buf, 0, len);
                offset += len;
                // After each chunk the item's size is set to the bytes written so far.
                item.setSize(offset);
            }
            // If the temporary file vanished, the next attempt finds no stored bytes and starts
            // over from 0 under the same name.
            if (file.exists()) {
                File rename = new File(path);
                // A failed rename is reported as a name clash at the target and ends the task
                // without retry.
                if (file.renameTo(rename)) {
                    if (keepLastModified) {
                        // Store the finished file's modification time in the directory's info file
                        File infoFile = PathUtils.getInfoFile(item.getDirPath());
                        if (infoFile.exists()) {
                            infoFile.delete();
                        }
                        // The recreated info file holds the final file's last-modified time in
                        // milliseconds as decimal text; rwd mode writes the content through to
                        // storage.
                        boolean success = infoFile.createNewFile();
                        if (success) {
                            RandomAccessFile writer = new RandomAccessFile(infoFile, "rwd");
                            long lastModified = rename.lastModified();
                            writer.write(String.valueOf(lastModified).getBytes());
                            writer.close();
                        }
                    }
                    if (fileCallback != null) {
                        fileCallback.onFile(rename);
                    }
                    listener.onFinished(item);
                    Logger2.log("下载成功", path + " & 最后修改时间为" + rename.lastModified());
                } else {
                    listener.onError(item, "目标目录文件重名");
                }
                return true;
            } else {
                Logger2.log("下载结束", "下载临时文件丢失");
                return false;
            }
        } catch (IOException e) {
            // An ErrnoException cause with ENOSPC is reported as full storage and is not retried.
            if (e.getCause() instanceof ErrnoException
                    && ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                listener.onError(item, "储存空间满");
                Logger2.log("下载失败", "储存空间满");
                return true;
            } else if (handle.isCancelled()) {
                Logger2.log("下载停止", handle.isRemoved() ? "[连接断开]被删除的任务" : ("[连接断开]" + e.getClass().getName() + " & detail = " + e.getMessage()));
                return true;
            } else {
                // Any other I/O error, including a 20-second timeout, leads to a new attempt that
                // resumes from the stored bytes.
                Logger2.log("下载重试", e.getClass().getName() + " & detail = " + e.getMessage());
                return false;
            }
        } finally {
            // Cancels the call on every exit path so the connection is released, then closes the
            // file and the stream; close errors are ignored.
            try {
                if (!call.isCanceled()) {
                    call.cancel();
                }
                if (accessFile != null) {
                    accessFile.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }


    /**
     * Blocks the calling thread until the task ends, retrying at once with no count limit, then
     * reports the handle as released once.
     */
    public void download(BaseTask task) {
        // Attempt again until an attempt reports that it is done
        while (!attemptDownload(task)) {
        }
        listener.onHandleReleased(task.getInfo());
    }

    /**
     * Optional hook given the final file after each successful rename; null skips it.
     */
    public void setFileCallback(FileListener fileCallback) {
        this.fileCallback = fileCallback;
    }
}
