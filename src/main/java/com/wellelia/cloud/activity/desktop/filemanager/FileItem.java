/*
 * Holds an icon, a path and a display name for one file entry, with equality and hashing based
 * only on the name.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.graphics.drawable.Drawable;

public class FileItem {
    /**
     * 文件项的图标。
     */
    private Drawable icon;

    private String path;
    private String name;

    public FileItem() {}

    public FileItem(Drawable icon, String path, String name) {
        this.icon = icon;
        this.path = path;
        this.name = name;
    }

    /**
     * @return the icon
     */
    public Drawable getIcon() {
        return icon;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        FileItem other = (FileItem) o;
        // Compares only name, so items with equal names but different paths or icons are equal.
        // hashCode below hashes the same field, which keeps the two consistent.
        return name.equals(other.getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
