/*
 * Parcelable holder for one public fileid string, written and read as a single string, so the
 * parcel carries exactly one value.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareFileBean implements Parcelable {

    public String fileid;

    /**
     * Leaves fileid null until a caller assigns it; a null id survives a parcel round trip as
     * null.
     */
    public ShareFileBean() {
    }

    protected ShareFileBean(Parcel in) {
        fileid = in.readString();
    }

    public static final Creator<ShareFileBean> CREATOR = new Creator<ShareFileBean>() {
        @Override
        public ShareFileBean createFromParcel(Parcel in) {
            return new ShareFileBean(in);
        }

        @Override
        public ShareFileBean[] newArray(int size) {
            return new ShareFileBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileid);
    }
}
