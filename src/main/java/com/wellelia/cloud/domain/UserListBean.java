/*
 * Parcelable wrapper for a list of PCSUserInfo entries, written with writeTypedList and rebuilt
 * through PCSUserInfo.CREATOR.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class UserListBean implements Parcelable {

    public List<PCSUserInfo> user_list;

    public UserListBean() {
    }

    /**
     * createTypedArrayList returns a new ArrayList, or null when a null list was written, so
     * user_list may be null after unparcelling.
     */
    protected UserListBean(Parcel in) {
        user_list = in.createTypedArrayList(PCSUserInfo.CREATOR);
    }

    public static final Creator<UserListBean> CREATOR = new Creator<UserListBean>() {
        @Override
        public UserListBean createFromParcel(Parcel in) {
            return new UserListBean(in);
        }

        @Override
        public UserListBean[] newArray(int size) {
            return new UserListBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(user_list);
    }
}
