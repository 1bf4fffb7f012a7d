/*
 * Describes one storage location by path. Sizes, a state string and a removable flag are filled in
 * by setters after construction, and path alone defines identity for equals and hashCode.
 */
package com.wellelia.cloud.domain;

public class StorageInfo {
    private long availableSize;
    private boolean isRemoveable;
    private String path;
    private String state;
    private long totalSize;

    public StorageInfo(String path) {
        this.path = path;
    }

    /**
     * The getClass comparison means a subclass instance never equals a StorageInfo with the same
     * path; path must be non-null on this instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        StorageInfo info = (StorageInfo) obj;
        return path.equals(info.path);
    }

    public long getAvailableSize() {
        return availableSize;
    }

    public String getPath() {
        return path;
    }

    public String getState() {
        return state;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Matches equals by hashing path only, so changing path through setPath while the bean sits in
     * a hash set leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * True only for the exact state "mounted"; a null state, for example one never set, or any
     * other value gives false.
     */
    public boolean isMounted() {
        return "mounted".equals(getState());
    }

    public boolean isRemoveable() {
        return this.isRemoveable;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemoveable(boolean b) {
        this.isRemoveable = b;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
