/*
 * Holds one media album: its bucket id, display name, cover path, item count, checked flag and
 * optional media list. Two albums are equal, and hash alike, exactly when their bucket ids are
 * equal, so sets and maps keep one entry per bucket.
 */
package com.wellelia.cloud.media;

import java.util.List;

public class AlbumModel {
    public String bucketId;
    public String displayName;
    public String coverPath = null;
    public List<MediaModel> mediaList;
    public int count;
    public boolean checked;

    public AlbumModel() {
    }

    public AlbumModel(String bucketId, String displayName, String coverPath, int count, boolean checked) {
        this.bucketId = bucketId;
        this.displayName = displayName;
        this.coverPath = coverPath;
        this.count = count;
        this.checked = checked;
    }

    /**
     * Unlike the five-argument constructor, this one turns a null display name into an empty
     * string. count stays 0 and checked stays false.
     */
    public AlbumModel(String bucketId, String displayName, String coverPath) {
        this.bucketId = bucketId;
        this.displayName = emptyIfNull(displayName);
        this.coverPath = coverPath;
    }
    public static String emptyIfNull(String s) {
        if (s == null) {
            return "";
        } else {
            return s;
        }
    }
    public void setMediaList(List<MediaModel> list) {
        mediaList = list;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlbumModel)) {
            return false;
        }

        AlbumModel model = (AlbumModel) obj;
        return bucketId.equals(model.bucketId);
    }

    @Override
    public int hashCode() {
        return bucketId.hashCode();
    }
}
