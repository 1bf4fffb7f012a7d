/*
 * Carries one box user between Android components as a Parcelable. Its Parcel constructor reads
 * the five strings in exactly the order writeToParcel writes them, which is what makes the round
 * trip work.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of a box in the box's user list: id, accout (phone number), nick_name, avatar and
 * is_admin ("1" for the box's admin).
 */
public class PCSUserInfo implements Parcelable {
    public String id;
    public String accout;
    public String nick_name;
    public String avatar;
    /**
     * Text, not boolean: compare with "1".equals(is_admin), which also handles null.
     */
    public String is_admin;

    public PCSUserInfo() {
    }

    /**
     * Reads positionally, in writeToParcel's order; a reordered or added field must change in both
     * places.
     */
    protected PCSUserInfo(Parcel in) {
        id = in.readString();
        accout = in.readString();
        nick_name = in.readString();
        avatar = in.readString();
        is_admin = in.readString();
    }

    /**
     * A null field is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accout);
        dest.writeString(nick_name);
        dest.writeString(avatar);
        dest.writeString(is_admin);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this CREATOR up by name to rebuild the object and its arrays.
     */
    public static final Creator<PCSUserInfo> CREATOR = new Creator<PCSUserInfo>() {
        @Override
        public PCSUserInfo createFromParcel(Parcel in) {
            return new PCSUserInfo(in);
        }

        @Override
        public PCSUserInfo[] newArray(int size) {
            return new PCSUserInfo[size];
        }
    };
}
