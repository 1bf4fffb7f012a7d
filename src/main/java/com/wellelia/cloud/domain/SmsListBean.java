/*
 * Models one page of SMS records. The outer bean holds paging values (min_id, max_id, page_total,
 * record_total) and a list of ListBean entries. Both levels implement Parcelable, so a whole page
 * can move between Android components. When parcelled, the outer bean writes its four scalars and
 * then the list, and each ListBean in the list writes its own seven values. The read path finds
 * ListBean.CREATOR through ListBean's class loader.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SmsListBean implements Parcelable {
    private String min_id;
    private String max_id;
    /**
     * page_total is an int parcelled with writeInt, while record_total is a string, so the two
     * counts use different types and different parcel calls.
     */
    private int page_total;
    private String record_total;
    private List<ListBean> list;

    public SmsListBean() {
    }

    /**
     * Order must match writeToParcel: two strings, an int, a string, then the list.
     */
    protected SmsListBean(Parcel in) {
        min_id = in.readString();
        max_id = in.readString();
        page_total = in.readInt();
        record_total = in.readString();
        // A fresh ArrayList is created first because readList only adds into an existing list.
        // After unparcelling, list is a new instance holding the entries in their written order.
        list = new ArrayList<ListBean>();
        // ListBean's class loader lets the parcel resolve ListBean.CREATOR for each stored
        // element.
        in.readList(list, ListBean.class.getClassLoader());
    }

    public static final Creator<SmsListBean> CREATOR = new Creator<SmsListBean>() {
        @Override
        public SmsListBean createFromParcel(Parcel in) {
            return new SmsListBean(in);
        }

        @Override
        public SmsListBean[] newArray(int size) {
            return new SmsListBean[size];
        }
    };

    public String getMin_id() {
        return min_id;
    }

    public void setMin_id(String min_id) {
        this.min_id = min_id;
    }

    public String getMax_id() {
        return max_id;
    }

    public void setMax_id(String max_id) {
        this.max_id = max_id;
    }

    public int getPage_total() {
        return page_total;
    }

    public void setPage_total(int page_total) {
        this.page_total = page_total;
    }

    public String getRecord_total() {
        return record_total;
    }

    public void setRecord_total(String record_total) {
        this.record_total = record_total;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeList stores each element through writeValue, so ListBean elements go in as Parcelable
     * values; this is why the read side needs their class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(min_id);
        dest.writeString(max_id);
        dest.writeInt(page_total);
        dest.writeString(record_total);
        dest.writeList(list);
    }

    /**
     * One SMS row. time is a long here, unlike SmsBean's string time, so it is parcelled with
     * writeLong and readLong.
     */
    public static class ListBean implements Parcelable {

        private String id;
        private String phone_type;
        private long time;
        private String name;
        private String address;
        private String sms;
        private String type;

        public ListBean() {
        }

        /**
         * Reads seven values in the order writeToParcel writes them. The long in third place must
         * stay aligned, or every following string shifts.
         */
        protected ListBean(Parcel in) {
            id = in.readString();
            phone_type = in.readString();
            time = in.readLong();
            name = in.readString();
            address = in.readString();
            sms = in.readString();
            type = in.readString();
        }

        public static final Creator<ListBean> CREATOR = new Creator<ListBean>() {
            @Override
            public ListBean createFromParcel(Parcel in) {
                return new ListBean(in);
            }

            @Override
            public ListBean[] newArray(int size) {
                return new ListBean[size];
            }
        };

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPhone_type() {
            return phone_type;
        }

        public void setPhone_type(String phone_type) {
            this.phone_type = phone_type;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getSms() {
            return sms;
        }

        public void setSms(String sms) {
            this.sms = sms;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(phone_type);
            dest.writeLong(time);
            dest.writeString(name);
            dest.writeString(address);
            dest.writeString(sms);
            dest.writeString(type);
        }
    }
}
