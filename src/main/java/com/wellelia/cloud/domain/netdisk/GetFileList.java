/*
 * Models one page of a file listing: paging and batch counters, a status, a tid and a list of
 * CloudFileBean entries. CloudFileBean is Parcelable, so entries can be passed between Android
 * components. Its equality and hash use only the full path built from path and name, so two
 * entries with different size or time but the same path count as one file in sets and maps. The
 * outer class only stores and returns values.
 */
package com.wellelia.cloud.domain.netdisk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetFileList {

    private int tid;
    private int batch_size;
    private int records;
    private int page;
    private int status;
    private int page_size;
    private int batch;
    private List<CloudFileBean> list;

    public int getBatch() {
        return batch;
    }

    public int getBatch_size() {
        return batch_size;
    }

    public List<CloudFileBean> getList() {
        return list;
    }

    public int getPage() {
        return page;
    }

    public int getPage_size() {
        return page_size;
    }

    public int getRecords() {
        return records;
    }

    public int getStatus() {
        return status;
    }

    public int getTid() {
        return tid;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void setBatch_size(int batch_size) {
        this.batch_size = batch_size;
    }

    public void setList(List<CloudFileBean> list) {
        this.list = list;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public void setRecords(int records) {
        this.records = records;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public static class CloudFileBean implements Parcelable {
        public CloudFileBean() {
        }

        private int category;                // 文件类型

        private String mtime;                // 修改时间
        private String name;                 // 文件名
        private String path;                 // 文件所在路径

        /**
         * Stays 2 when an entry is built with the no-argument constructor and never set.
         */
        private int permission = 2;          // 对文件的权限

        private long size;                   // 文件大小

        /**
         * Kept until setDay or a Parcel supplies a value; the six-argument constructor does not
         * change it.
         */
        private String day = "0000-00-00";   // 按天的时间

        private String refreshTime;          // 刷新时间

        public CloudFileBean(int category, String mtime, String name, String path, int permission, long size) {
            this.category = category;
            this.mtime = mtime;
            this.name = name;
            this.path = path;
            this.permission = permission;
            this.size = size;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, with size before
         * permission; change both together, or values will be read into the wrong fields.
         */
        protected CloudFileBean(Parcel in) {
            category = in.readInt();
            mtime = in.readString();
            name = in.readString();
            path = in.readString();
            size = in.readLong();
            permission = in.readInt();
            day = in.readString();
            refreshTime = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(category);
            dest.writeString(mtime);
            dest.writeString(name);
            dest.writeString(path);
            dest.writeLong(size);
            dest.writeInt(permission);
            dest.writeString(day);
            dest.writeString(refreshTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android uses this to rebuild single entries and arrays of them from a Parcel.
         */
        public static final Creator<CloudFileBean> CREATOR = new Creator<CloudFileBean>() {
            @Override
            public CloudFileBean createFromParcel(Parcel in) {
                return new CloudFileBean(in);
            }

            @Override
            public CloudFileBean[] newArray(int size) {
                return new CloudFileBean[size];
            }
        };

        public int getCategory() {
            return category;
        }

        public String getDay() {
            return day;
        }

        /**
         * 路径与文件名拼接成的完整路径
         */
        public String getFullPath() {
            // Adds a slash only when path does not already end with one, so path "/a" with name
            // "b.txt" gives "/a/b.txt", and path "/a/" gives the same result.
            return (path != null && path.endsWith("/") ? path : path + "/") + name;
        }

        public String getMtime() {
            return mtime;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getPermission() {
            return permission;
        }

        public String getRefreshTime() {
            return refreshTime;
        }

        public long getSize() {
            return size;
        }

        /**
         * Compares only full paths, so mtime, size, category and permission make no difference; it
         * must stay consistent with hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }


            if (!(obj instanceof GetFileList.CloudFileBean)) {
                return false;
            }

            CloudFileBean that = (CloudFileBean) obj;

            if (!getFullPath().equals(that.getFullPath())) {
                return false;
            }

            return true;

        }

        @Override
        public int hashCode() {
            // Uses the same full path as equals, so equal entries hash alike. If path or name
            // changes after an entry is added to a HashSet, the set can no longer find it.
            return getFullPath().hashCode();
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public void setMtime(String mtime) {
            this.mtime = mtime;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setPermission(int permission) {
            this.permission = permission;
        }

        public void setRefreshTime(String refreshTime) {
            this.refreshTime = refreshTime;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
