/*
 * Mutable record of one download task: its identity, naming, source URL, target directory,
 * progress counters, state and error. getFile joins the directory with the custom name, or with
 * the original name when no custom one is set, while getLocalPath is derived from the URL and
 * fileName through UrlBuilder.
 */
package com.wellelia.cloud.download.task2;

import android.text.TextUtils;

import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.UrlBuilder;

import java.io.File;
import java.util.UUID;

public class TaskInfo {

    private String id;

    /**
     * Name fed to UrlBuilder for getLocalPath; getFile uses originalName or customName instead.
     */
    private String fileName;

    private String originalName;

    /**
     * When non-empty, replaces originalName in getFile; both null and "" fall back to
     * originalName.
     */
    private String customName;

    private String directory;

    private String url;

    // 错误信息
    private String errorMessage;

    // 当前下载进度
    private long progress;

    /**
     * Kept apart from progress; in the full constructor downloaded comes before progress and both
     * are long, so a swapped pair still compiles.
     */
    private long downloaded;

    // 创建时间
    private long createdTime;

    // 任务当前的状态
    private int state;

    private boolean complete;

    /**
     * New task with a random UUID id and a directory chosen by media kind under the share circles'
     * downloads. It starts with no custom name, zero progress, state 0 and a creation time of now.
     */
    public TaskInfo(String fileName, String originalName, String url, int kind) {
        this(
                UUID.randomUUID().toString(),
                fileName,
                originalName,
                url,
                PathUtils.getShareCategoryDir(MediaTypes.fromCategory(kind)),
                null,
                false,
                0,
                0,
                0,
                null,
                System.currentTimeMillis()
        );
    }

    /**
     * Argument order is complete, downloaded, progress, state, which differs from the order the
     * fields are declared in.
     */
    public TaskInfo(String id, String fileName, String originalName, String url, String directory,
                    String customName, boolean complete, long downloaded, long progress, int state,
                    String errorMessage, long createdTime) {
        this.id = id;
        this.fileName = fileName;
        this.originalName = originalName;
        this.url = url;
        this.directory = directory;
        this.customName = customName;
        this.complete = complete;
        this.downloaded = downloaded;
        this.progress = progress;
        this.state = state;
        this.errorMessage = errorMessage;
        this.createdTime = createdTime;
    }

    public String getId() {
        return id;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public String getUrl() {
        return url;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Built by UrlBuilder from url and fileName with the flag true; unlike getFile it ignores
     * directory and the custom name.
     */
    public String getLocalPath() {
        return UrlBuilder.buildShareDownloadUrl(url, fileName, true);
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getDirectory() {
        return directory;
    }

    public String getCustomName() {
        return customName;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return complete;
    }

    public int getState() {
        return state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public File getFile() {
        // TextUtils.isEmpty treats null and "" alike. Example: directory "/d", customName null and
        // originalName "a.mp4" give /d/a.mp4; customName "b.mp4" gives /d/b.mp4.
        String name = TextUtils.isEmpty(getCustomName()) ? getOriginalName() : getCustomName();
        // The separator is always added, so a directory ending in "/" produces a double slash,
        // which File collapses.
        return new File(getDirectory() + "/" + name);
    }
}
