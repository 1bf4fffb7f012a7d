/*
 * Transfer entry for a local file that holds its own local path and a directory string always
 * ending in '/'. getFile caches a File built from the local path. getSize reads that file's length
 * while the stored size is 0.
 */
package com.wellelia.cloud.transfer.model;

import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

/**
 * [描述]	本地文件传输对象
 */
public class LocalFileItem extends BaseFileItem {
    private int kind;
    private File file;
    private String dirPath, path;
    private long size;

    public LocalFileItem(String dirPath, String localPath) {
        this.uuid = UUID.randomUUID().toString();
        // dirPath must be non-null; /Backup becomes /Backup/, while /Backup/ stays as it is.
        this.dirPath = dirPath.endsWith("/") ? dirPath : dirPath + "/";
        this.path = localPath;
        this.setName(getFile().getName());
    }

    /**
     * Restores a saved item. An empty name falls back to the file's own name, and the given name
     * also becomes the base display path.
     */
    public LocalFileItem(String uuid, String dirPath, String name, String localPath, int state, long size, long transferred) {
        this.uuid = uuid;
        this.dirPath = dirPath.endsWith("/") ? dirPath : dirPath + "/";
        this.path = localPath;
        this.size = size;
        this.transferred = transferred;
        this.setName(TextUtils.isEmpty(name) ? getFile().getName() : name);
        setPath(name);
        setState(state);
    }

    /**
     * Clears the cached File and sets the base display path; the local path field is left as it
     * is.
     */
    public void updatePath(String newPath) {
        this.file = null;
        this.setPath(newPath);
    }

    @Override
    public String getId() {
        return uuid;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getDirectory() {
        return dirPath;
    }

    @Override
    public long getSize() {
        // 大小未知时取本地文件长度
        if (size == 0) {
            size = getFile().length();
        }
        return size;
    }

    public String getLocalPath() {
        return path;
    }

    public File getFile() {
        if (file == null) {
            file = new File(path);
        }
        return file;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return super.toString() + "/" + kind;
    }
}
