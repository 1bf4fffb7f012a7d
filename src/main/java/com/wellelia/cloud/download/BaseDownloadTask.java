/*
 * Downloads one URL with OkHttp into a .tmp file under the root directory, resuming from the
 * file's current length with a Range header. Once the whole body has been read, it renames the
 * file to its final name. cancel sets a volatile flag that run checks before the request and after
 * each chunk written, and reset clears it. Any IO failure also sets the flag and is reported to
 * DownloadHttpConfig. Subclasses change only the target folder by overriding getFilePath.
 */
package com.wellelia.cloud.download;

import com.wellelia.cloud.download.http.DownloadHttpConfig;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.Logger2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基础下载任务
 *
 */
public class BaseDownloadTask implements DownloadTask {

    protected OkHttpClient client;
    /**
     * cancel is usually called from a different thread than run's copy loop; volatile makes the
     * write visible to that loop.
     */
    protected volatile boolean cancelled;
    protected String url;
    protected String key;
    protected String label;

    public BaseDownloadTask(OkHttpClient client, String key, String url, String label) {
        this.client = client;
        this.key = key;
        this.url = url;
        this.label = label;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void reset() {
        cancelled = false;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public Boolean isCancelled() {
        return cancelled;
    }

    public boolean fileExists() {
        return getFinalFile() != null && getFinalFile().exists();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseDownloadTask)) return false;
        BaseDownloadTask task = (BaseDownloadTask) o;
        // Equality uses url and key only, ignoring label, matching hashCode.
        if (!url.equals(task.url)) return false;
        return key.equals(task.key);
    }

    public long getDownloadedBytes() {
        // The resume offset is the partial file's length; for example, 1000 bytes already on disk
        // produce "Range: bytes=1000-".
        return getTempFile().exists() ? getTempFile().length() : 0;
    }

    public File getTempFile() {
        return new File(getFilePath() + ".tmp");
    }

    public File getFinalFile() {
        return new File(getFilePath());
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        result = 31 * result + key.hashCode();
        return result;
    }

    protected String getFilePath() {
        // Builds root/Chat/key_label; for example, key "a/b" and label "c.png" give the file name
        // "a_b_c.png".
        return PathUtils.getRootDir() + File.separator + "Chat" + File.separator + fileName(key, label);
    }

    private static String fileName(String key, String label) {
        // Both separator characters are replaced so that key or label cannot create
        // subdirectories.
        return (key + "_" + label).replace('/', '_').replace('\\', '_');
    }

    @Override
    public void run() {
        Request.Builder builder = new Request.Builder().url(url);
        long downloadedBytes = getDownloadedBytes();
        if (downloadedBytes > 0) {
            builder.header("Range", "bytes=" + downloadedBytes + "-");
        }
        Request request = builder.build();
        Call call = client.newCall(request);
        // The call is built but not yet executed, so returning here sends no request.
        if (cancelled) {
            return;
        }
        InputStream in = null;
        RandomAccessFile accessFile = null;
        try {
            Response response = call.execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response code " + response.code());
            }
            if (response.code() != 206) {
                // The server sent the whole body rather than the requested range, so start over.
                downloadedBytes = 0;
            }
            in = response.body().byteStream();
            File parentFile = getTempFile().getParentFile();
            if (!(parentFile.mkdirs() || parentFile.isDirectory())) {
                throw new IOException("创建下载目录失败");
            }
            accessFile = new RandomAccessFile(getTempFile(), "rw");
            // Truncating to downloadedBytes discards the old partial data when the server
            // restarted the body (offset 0), and drops any bytes beyond the resume point.
            accessFile.setLength(downloadedBytes);
            accessFile.getChannel().position(downloadedBytes);
            byte[] bytes = new byte[8192];
            int len;
            while ((len = in.read(bytes)) != -1) {
                accessFile.write(bytes, 0, len);
                // The .tmp file is kept on cancel, so a later run resumes from its length.
                if (cancelled) {
                    if (!call.isCanceled())
                        call.cancel();
                    return;
                }
            }
            Logger2.debug("聊天文件下载完成---------" + label);
            // The final name appears only after the full body is written, which is what fileExists
            // relies on.
            if (!getTempFile().renameTo(getFinalFile())) {
                Logger2.debug("聊天文件重名失败---------" + label);
                throw new IOException("Rename tmp file failed");
            }
            Logger2.debug("聊天文件重名完成---------" + label);
        } catch (IOException e) {
            // Marking the task cancelled lets DownloadManager.submit rerun this same instance for
            // the key.
            cancelled = true;
            DownloadHttpConfig.getInstance().onDownloadFailed(url, e);
            ThrowableExtension.printStackTrace(e);
        } finally {
            try {
                // Closed in both the success and failure paths; close errors are ignored.
                if (accessFile != null) accessFile.close();
                if (in != null) in.close();
            } catch (IOException e) {
                // 忽略
            }
        }
    }
}
