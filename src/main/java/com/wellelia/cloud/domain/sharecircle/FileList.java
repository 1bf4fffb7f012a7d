/*
 * Maps one page of a circle's file list: paging counters plus DataBean entries. Each DataBean and
 * its nested HardwareIdBean entries are Parcelable, so a chosen file can go to another component
 * with the box details it needs. In each class the Parcel constructor and writeToParcel must
 * handle fields in the same order and with the same types. The nested list travels with
 * writeTypedList and createTypedArrayList on HardwareIdBean.CREATOR, so both classes must change
 * together.
 */
package com.wellelia.cloud.domain.sharecircle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A page of a family circle's files (the circle service's file list). Each DataBean is one shared
 * file or folder; hardware_id names the box that holds it, with the keys to reach it.
 */
public class FileList {

    /**
     * The entries across all pages, not the size of data.
     */
    private int total;
    /**
     * The page size the server used: with total 45 and per_page 20, last_page is 3.
     */
    private int per_page;
    /**
     * Pages count from current_page up to last_page; more remain while current_page is below
     * last_page.
     */
    private int current_page;
    private int last_page;
    /**
     * Null or empty for a circle with no files on this page.
     */
    private List<DataBean> data;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPer_page() {
        return per_page;
    }

    public void setPer_page(int per_page) {
        this.per_page = per_page;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public void setLast_page(int last_page) {
        this.last_page = last_page;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One shared entry: type 1 is a folder; status its permission for the circle's members;
     * fullPath the path on the box and srcRootPath the box folder it was shared from.
     */
    public static class DataBean implements Parcelable {
        private int file_id;
        private int group_id;
        private String user_id;
        private String file_name;
        /**
         * Any value other than 1 is taken here as a plain file.
         */
        private int type;
        /**
         * A long, so files over 2 GB fit.
         */
        private long size;
        private int status;
        /**
         * Both times stay as text in the reply's format and are not parsed here.
         */
        private String add_time;
        private String edit_time;
        /**
         * Its location on the box; fullPath and srcRootPath come from the reply as they stand.
         */
        private String fullPath;
        private String srcRootPath;
        /**
         * Entries name the box or boxes holding the file; the list may be null.
         */
        private List<HardwareIdBean> hardware_id;

        public DataBean() {
        }

        /**
         * Reads in writeToParcel's order and types: two ints, two strings, an int, a long, an int,
         * four strings, then the list.
         */
        protected DataBean(Parcel in) {
            file_id = in.readInt();
            group_id = in.readInt();
            user_id = in.readString();
            file_name = in.readString();
            type = in.readInt();
            size = in.readLong();
            status = in.readInt();
            add_time = in.readString();
            edit_time = in.readString();
            fullPath = in.readString();
            srcRootPath = in.readString();
            // The matching CREATOR must be used; a list written as null (count -1) comes back
            // null, not empty.
            hardware_id = in.createTypedArrayList(HardwareIdBean.CREATOR);
        }

        /**
         * Each write must keep the type of the matching read, such as writeLong for size.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(file_id);
            dest.writeInt(group_id);
            dest.writeString(user_id);
            dest.writeString(file_name);
            dest.writeInt(type);
            dest.writeLong(size);
            dest.writeInt(status);
            dest.writeString(add_time);
            dest.writeString(edit_time);
            dest.writeString(fullPath);
            dest.writeString(srcRootPath);
            // Writes the count and then each HardwareIdBean, in the form createTypedArrayList
            // reads back.
            dest.writeTypedList(hardware_id);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android looks this CREATOR up by name to rebuild DataBean; the nested list uses
         * HardwareIdBean's own CREATOR.
         */
        public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
            @Override
            public DataBean createFromParcel(Parcel in) {
                return new DataBean(in);
            }

            @Override
            public DataBean[] newArray(int size) {
                return new DataBean[size];
            }
        };

        public int getFile_id() {
            return file_id;
        }

        public void setFile_id(int file_id) {
            this.file_id = file_id;
        }

        public int getGroup_id() {
            return group_id;
        }

        public void setGroup_id(int group_id) {
            this.group_id = group_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getFile_name() {
            return file_name;
        }

        public void setFile_name(String file_name) {
            this.file_name = file_name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getAdd_time() {
            return add_time;
        }

        public void setAdd_time(String add_time) {
            this.add_time = add_time;
        }

        public String getEdit_time() {
            return edit_time;
        }

        public void setEdit_time(String edit_time) {
            this.edit_time = edit_time;
        }

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        public String getSrcRootPath() {
            return srcRootPath;
        }

        public void setSrcRootPath(String srcRootPath) {
            this.srcRootPath = srcRootPath;
        }

        public List<HardwareIdBean> getHardware_id() {
            return hardware_id;
        }

        public void setHardware_id(List<HardwareIdBean> hardware_id) {
            this.hardware_id = hardware_id;
        }

        /** The box holding a shared file: its hardware id and the key pair its replies use. */
        public static class HardwareIdBean implements Parcelable {
            private String hardware_id;
            /**
             * pubkey and prikey are kept as received and only copied through the Parcel methods.
             */
            private String pubkey;
            private String prikey;

            public HardwareIdBean() {
            }

            /**
             * Reads hardware_id, pubkey and prikey in the order writeToParcel writes them.
             */
            protected HardwareIdBean(Parcel in) {
                hardware_id = in.readString();
                pubkey = in.readString();
                prikey = in.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(hardware_id);
                dest.writeString(pubkey);
                dest.writeString(prikey);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * createTypedArrayList in DataBean uses this CREATOR to rebuild each entry.
             */
            public static final Creator<HardwareIdBean> CREATOR = new Creator<HardwareIdBean>() {
                @Override
                public HardwareIdBean createFromParcel(Parcel in) {
                    return new HardwareIdBean(in);
                }

                @Override
                public HardwareIdBean[] newArray(int size) {
                    return new HardwareIdBean[size];
                }
            };

            public String getHardware_id() {
                return hardware_id;
            }

            public void setHardware_id(String hardware_id) {
                this.hardware_id = hardware_id;
            }

            public String getPubkey() {
                return pubkey;
            }

            public void setPubkey(String pubkey) {
                this.pubkey = pubkey;
            }

            public String getPrikey() {
                return prikey;
            }

            public void setPrikey(String prikey) {
                this.prikey = prikey;
            }
        }
    }
}
