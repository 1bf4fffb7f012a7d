/*
 * Carries a selected file's path, type and size as public strings and passes through an Android
 * Parcel, writing and reading them in the order path, type, size.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedFileItem implements Parcelable {
    public static final Creator<SelectedFileItem> CREATOR = new Creator<SelectedFileItem>() {
        @Override
        public SelectedFileItem createFromParcel(Parcel source) {
            return new SelectedFileItem(source);
        }

        @Override
        public SelectedFileItem[] newArray(int size) {
            return new SelectedFileItem[size];
        }
    };
    public String path;
    public String type;
    public String size;

    protected SelectedFileItem(Parcel in) {
        path = in.readString();
        type = in.readString();
        size = in.readString();
    }

    /**
     * Arguments come as type then path, and size stays null; a null size still round-trips through
     * the parcel as null, so readers of size must allow for it.
     */
    public SelectedFileItem(String type, String path) {
        this.path = path;
        this.type = type;
    }

    public SelectedFileItem(String type, String path, String size) {
        this.path = path;
        this.type = type;
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(type);
        dest.writeString(size);
    }
}
