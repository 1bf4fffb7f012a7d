/*
 * Describes a file on the remote side, holding its remote path, a local target directory and a
 * size. buildUrl turns the remote path into an access URL. getFile maps the item to a local File
 * named by the display path, or by the name when no path is set. setFileName and updatePath change
 * that name and drop the cached File, so getFile rebuilds it.
 */
package com.wellelia.cloud.transfer.model;

import android.text.TextUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * [描述] 远程文件对象
 */
public class RemoteFileItem extends BaseFileItem {
    private File file;
    private String remotePath; // 远程路径
    private String dirPath; // 本地目录
    private String cachePath;
    private long size;
    private String extra = "";

    public RemoteFileItem(String remotePath, String name, String extra, String dirPath, long size) {
        this(UUID.randomUUID().toString(), remotePath, name, extra, dirPath, size);
    }

    /**
     * No display path is set here, so the name serves as both the display name and the local file
     * name.
     */
    public RemoteFileItem(String uuid, String remotePath, String name, String extra, String dirPath, long size) {
        this.uuid = uuid;
        this.remotePath = remotePath;
        this.extra = extra;
        this.dirPath = dirPath;
        this.size = size;
        setName(name);
    }

    /**
     * Restore constructor; an empty name falls back to the last segment of remotePath, and the
     * given name also becomes the display path.
     */
    public RemoteFileItem(String uuid, String remotePath, String extra, String dirPath, String name, boolean isPaused, int state, long size, long transferred) {
        this.uuid = uuid;
        this.remotePath = remotePath;
        this.extra = extra;
        this.dirPath = dirPath;
        this.size = size;
        this.transferred = transferred;
        setName(TextUtils.isEmpty(name) ? new File(remotePath).getName() : name);
        setPath(name);
        setPaused(isPaused);
        setState(state);
    }

    /**
     * Encodes each '/'-separated segment and rejoins them, so the slashes survive. A leading '/'
     * gives an empty first segment and is kept. A path made only of slashes splits to nothing and
     * yields null. A space encodes to '+' and is then rewritten to %20.
     */
    private String encodePath(String raw) {
        // 1. 按照 / 切割
        String[] words = raw.split("/");
        String pathCoded = null;
        for (String word : words) {
            if (pathCoded == null) {
                pathCoded = URLEncoder.encode(word);
            } else {
                pathCoded = pathCoded + "/" + URLEncoder.encode(word); // 逐级拼接编码后字符串
            }
        }
        if (pathCoded == null) {
            return null;
        }
        // 2. java 中空格 + 需要转码为 %20
        return pathCoded.replaceAll("\\+", "%20");
    }

    // 拼接文件访问地址：地址 + 根目录 + 编码后路径 + ?dveid=设备ID
    public String buildUrl(String mUrl, String deviceId, String publicRoot, String privateRoot) {
        if (remotePath.startsWith("/*")) {
            if (remotePath.startsWith("/*public*/")) { // 公共目录
                return String.format("%1$s%2$s/%3$s?dveid=%4$s", mUrl, publicRoot, encodePath(remotePath
                        .replaceFirst("/\\*public\\*/", "")), deviceId);
            } else if (remotePath.startsWith("/*usb-")) { // 外部存储
                return String.format("%1$s/%2$s?dveid=%3$s", mUrl, encodePath(remotePath
                        .replaceFirst("\\*usb-", "usb/")
                        .replaceFirst("\\*", "")), deviceId);
            }
        }
        return String.format("%1$s%2$s/%3$s?dveid=%4$s", mUrl, privateRoot, encodePath(remotePath), deviceId);
    }

    public void updatePath(String newPath) {
        this.file = null;
        this.setPath(newPath);
    }

    /**
     * The downloaded file takes this name in the target folder.
     */
    public void setFileName(String fileName) {
        updatePath(fileName);
    }

    @Override
    public String getId() {
        return uuid;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setCachePath(String mCachePath) {
        this.cachePath = mCachePath;
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * Cached after first use and built as dirPath + '/' + display name; updatePath clears the
     * cache.
     */
    public File getFile() {
        if (file == null) {
            file = new File(getDirPath() + "/" + getDisplayName());
        }
        return file;
    }

    @Override
    public long getSize() {
        return size;
    }

    public String getExtra() {
        return extra;
    }

}
