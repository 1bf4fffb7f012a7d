/*
 * Holds one page of a folder tree: paging and batch counters, a long tid and a list of TreeBean
 * nodes. Each node carries a name, a parent path, a child count and a permission, can be written
 * to and read from a Parcel, and is compared and hashed by the full path built from path and name.
 */
package com.wellelia.cloud.domain.netdisk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetTreeList {

    private int batch;
    private int batch_size;
    private int page;
    private int page_size;
    private int records;
    private long tid;
    private List<TreeBean> list;

    public int getBatch() {
        return batch;
    }

    public int getBatch_size() {
        return batch_size;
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

    public long getTid() {
        return tid;
    }

    public List<TreeBean> getList() {
        return list;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void setBatch_size(int batch_size) {
        this.batch_size = batch_size;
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

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setList(List<TreeBean> list) {
        this.list = list;
    }

    public static class TreeBean implements Parcelable {

        public TreeBean() {
        }

        /**
         * Sets permission to 2, the same default as the field initialiser.
         */
        public TreeBean(String name, String path, int children) {
            this.name = name;
            this.path = path;
            this.children = children;
            this.permission = 2;
        }

        public TreeBean(String name, String path, int children, int permission) {
            this.name = name;
            this.path = path;
            this.children = children;
            this.permission = permission;
        }

        private String name;
        private String path;
        private int children;
        private int permission = 2;

        /**
         * Reads in the order writeToParcel writes: name, path, children, permission. Both methods
         * must change together.
         */
        protected TreeBean(Parcel in) {
            name = in.readString();
            path = in.readString();
            children = in.readInt();
            permission = in.readInt();
        }

        public static final Creator<TreeBean> CREATOR = new Creator<TreeBean>() {
            @Override
            public TreeBean createFromParcel(Parcel in) {
                return new TreeBean(in);
            }

            @Override
            public TreeBean[] newArray(int size) {
                return new TreeBean[size];
            }
        };

        @Override
        public int hashCode() {
            // Uses the same key as equals, so nodes that differ only in children or permission
            // collapse into one in a HashSet.
            return getFullPath().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof TreeBean)) {
                return false;
            }

            TreeBean that = (TreeBean) obj;

            if (!getFullPath().equals(that.getFullPath())) {
                return false;
            }

            return true;
        }

        public int getChildren() {
            return children;
        }

        /**
         * 路径与名称拼接成的完整路径
         */
        public String getFullPath() {
            // Needs a non-null path, since it calls endsWith on it; for example, path "/docs" and
            // name "x" give "/docs/x", and path "/docs/" gives the same.
            return (path.endsWith("/") ? path : path + "/") + name;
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

        public void setChildren(int children) {
            this.children = children;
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

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here is the read order the Parcel constructor expects.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(path);
            dest.writeInt(children);
            dest.writeInt(permission);
        }
    }
}
