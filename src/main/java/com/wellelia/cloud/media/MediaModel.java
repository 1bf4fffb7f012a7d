/*
 * Describes one media item (its type, path, names, thumbnail path, date added, selection flag and
 * position) and can be sent through a Parcel. Identity rests on the path alone: equals and
 * hashCode compare only path. equals also demands the exact same class, so a subclass instance
 * never equals a plain MediaModel.
 */
package com.wellelia.cloud.media;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaModel implements Parcelable{
    public int mediaType;
    public String path = null;
    public String displayName = null;
    public String thumbnailPath = null;
    public String bucketName = null;
    public long dateAdded;
    public boolean selected = false;

    public int position;

    public MediaModel(int mediaType, String path, String displayName, String bucketName, long dateAdded, boolean selected) {
        this.mediaType = mediaType;
        this.path = path;
        this.displayName = displayName;
        this.bucketName = bucketName;
        this.dateAdded = dateAdded;
        this.selected = selected;
    }

    /**
     * bucketName and thumbnailPath stay null, and dateAdded and position stay 0.
     */
    public MediaModel(int mediaType, String path, String displayName, boolean selected) {
        this.mediaType = mediaType;
        this.path = path;
        this.displayName = displayName;

        this.selected = selected;
    }

    /**
     * bucketName and thumbnailPath stay null, and dateAdded stays 0.
     */
    public MediaModel(int mediaType, String path, String displayName, boolean selected, int position) {
        this.mediaType = mediaType;
        this.path = path;
        this.displayName = displayName;
        this.selected = selected;
        this.position = position;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing either order without
     * the other would shift every later field.
     */
    protected MediaModel(Parcel in) {
        mediaType = in.readInt();
        path = in.readString();
        displayName = in.readString();
        bucketName = in.readString();
        dateAdded = in.readLong();
        thumbnailPath = in.readString();
        selected = in.readByte() != 0;
        position = in.readInt();
    }

    public String getThumbnailPath()
    {
        return thumbnailPath;
    }
    public void setDateAdded(long date)
    {
        this.dateAdded = date;
    }
    public void setThumbnailPath(String thumbnailPath)
    {
        this.thumbnailPath = thumbnailPath;
    }
    public long getDateAdded()
    {
        return this.dateAdded;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        MediaModel model = (MediaModel) obj;

        return path.equals(model.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        dest.writeString(path);
        dest.writeString(displayName);
        dest.writeString(bucketName);
        dest.writeLong(dateAdded);
        dest.writeString(thumbnailPath);
        // The boolean travels as a byte, 1 for true and 0 for false, and the parcel constructor
        // reads any nonzero byte back as true.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(position);
    }

    /**
     * Android finds this factory through the public static CREATOR field. createFromParcel and
     * newArray just delegate to fromParcel and createArray.
     */
    public static final Parcelable.Creator<MediaModel> CREATOR = new Parcelable.Creator<MediaModel>() {
        public MediaModel fromParcel(Parcel in) {
        	return new MediaModel(in);
        }

        public MediaModel[] createArray(int size) {
            return new MediaModel[size];
        }

        @Override
        public MediaModel createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return createArray(size);
        }
    };
}
