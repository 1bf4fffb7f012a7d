/*
 * Holds the common state of a transfer entry: name, display path, sizes, state, pause flag, source
 * and timestamp. Identity comes solely from the subclass's getId, which equals and hashCode both
 * use, so items with the same id match in sets and maps whatever their other fields hold.
 */
package com.wellelia.cloud.transfer.model;

import android.text.TextUtils;

/**
 * [描述]	传输对象基类
 */
public abstract class BaseFileItem {
    /**
     * Set by subclasses; LocalFileItem and RemoteFileItem both return it from getId.
     */
    protected String uuid;
    protected long transferred;
    private String name, path;
    private long size;
    private int state;
    private boolean paused;
    private String source;
    private long lastModified;

    public void setState(int state) {
        this.state = state;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public abstract String getId();

    public void setTransferred(long transferred) {
        this.transferred = transferred;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public abstract long getSize();

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean equals(Object o) {
        // getId must be non-null here; objects of any other type fall back to identity comparison.
        if (o instanceof BaseFileItem) {
            return this.getId().equals(((BaseFileItem) o).getId());
        }

        return super.equals(o);
    }

    /**
     * Returns the size stored by setSize, which is separate from the abstract getSize of
     * subclasses.
     */
    public long getTotalSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    public String getPath() {
        return path;
    }

    // 优先使用路径展示，路径为空时使用名称
    public String getDisplayName() {
        return TextUtils.isEmpty(getPath()) ? getName() : getPath();
    }

    public int getState() {
        return state;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getTransferred() {
        return transferred;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        // The format is [ uuid, display name ], where the display name is the path when one is set
        // and the name otherwise.
        return "[ " + uuid + ", " + getDisplayName() + " ]";
    }
}
