/*
 * Models a contact list: a total record count plus a list of phone entries. Each PhoneListBean can
 * be passed between Android components as a Parcelable. Equality and hashing use only its id, so
 * two entries with the same id and different names count as one contact in sets and maps.
 */
package com.wellelia.cloud.domain.backup;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetMobileContact {

    /**
     * Stored as given; nothing here checks that it agrees with the size of phone_list.
     */
    private int total_records;
    private List<PhoneListBean> phone_list;

    public int getTotal_records() {
        return total_records;
    }

    public void setTotal_records(int total_records) {
        this.total_records = total_records;
    }

    public List<PhoneListBean> getPhone_list() {
        return phone_list;
    }

    public void setPhone_list(List<PhoneListBean> phone_list) {
        this.phone_list = phone_list;
    }

    /**
     * 对于手机联系人的包装类
     */
    public static class PhoneListBean implements Parcelable {

        /**
         * Reads the fields in the same order that writeToParcel writes them. Changing one order
         * without the other would swap id and name.
         */
        protected PhoneListBean(Parcel in) {
            id = in.readString();
            phone_name = in.readString();
        }

        public static final Creator<PhoneListBean> CREATOR = new Creator<PhoneListBean>() {
            @Override
            public PhoneListBean createFromParcel(Parcel in) {
                return new PhoneListBean(in);
            }

            @Override
            public PhoneListBean[] newArray(int size) {
                return new PhoneListBean[size];
            }
        };

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPhone_name() {
            return phone_name;
        }

        public void setPhone_name(String phone_name) {
            this.phone_name = phone_name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof PhoneListBean))
                return false;
            PhoneListBean otherPhoneListBean = (PhoneListBean) obj;
            // The other entry's phone_name is ignored, and this entry's id must be non-null.
            return id.equals(otherPhoneListBean.getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        /**
         * phone_name :
         * id : 1487735900.985442
         */

        private String id;
        private String phone_name;

        /**
         * Both fields start null, and id must be set before equals or hashCode is used.
         */
        public PhoneListBean() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match the Parcel constructor: id first, then phone_name.
            dest.writeString(id);
            dest.writeString(phone_name);
        }
    }
}
