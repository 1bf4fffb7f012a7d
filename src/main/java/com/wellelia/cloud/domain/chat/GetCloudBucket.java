/*
 * Models a paged, batched listing of cloud albums: paging counters plus a list of CloudAlbum
 * entries. Each CloudAlbum carries a file, a file count, a name and a path, and can be passed
 * between Android components as a Parcelable. One album equals another when both name and path
 * match, so two albums with the same name and path collapse to one in a HashSet.
 */
package com.wellelia.cloud.domain.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetCloudBucket {
    /**
     * The counters are stored as received; nothing in the class relates batch, page or records to
     * the size of list.
     */
    private int batch;

    private int batch_size;

    private int page;

    private int page_size;

    private int records;

    private List<CloudAlbum> list;

    public int getBatch() {
        return batch;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public int getBatch_size() {
        return batch_size;
    }

    public void setBatch_size(int batch_size) {
        this.batch_size = batch_size;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public int getRecords() {
        return records;
    }

    public void setRecords(int records) {
        this.records = records;
    }

    public List<CloudAlbum> getList() {
        return list;
    }

    public void setList(List<CloudAlbum> list) {
        this.list = list;
    }

    public static class CloudAlbum implements Parcelable {
        private String file;
        private int file_num;
        private String name;
        private String path;

        /**
         * The field order is file, file_num, name, path, and it must stay identical to
         * writeToParcel, because a Parcel carries no field names.
         */
        protected CloudAlbum(Parcel in) {
            file = in.readString();
            file_num = in.readInt();
            name = in.readString();
            path = in.readString();
        }

        public static final Creator<CloudAlbum> CREATOR = new Creator<CloudAlbum>() {
            @Override
            public CloudAlbum createFromParcel(Parcel in) {
                return new CloudAlbum(in);
            }

            @Override
            public CloudAlbum[] newArray(int size) {
                return new CloudAlbum[size];
            }
        };

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public int getFile_num() {
            return file_num;
        }

        public void setFile_num(int file_num) {
            this.file_num = file_num;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The int sits between the strings, so any mismatch with the reader shifts every field
            // after it.
            dest.writeString(file);
            dest.writeInt(file_num);
            dest.writeString(name);
            dest.writeString(path);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CloudAlbum)) return false;
            CloudAlbum cloudAlbum = (CloudAlbum) obj;
            // file and file_num are ignored, and name and path must be non-null on this object.
            if (!name.equals(cloudAlbum.name)) return false;
            return path.equals(cloudAlbum.path);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal albums hash alike; for
            // example, a name hash of 1 and a path hash of 2 give 31*1+2 = 33.
            return 31 * name.hashCode() + path.hashCode();
        }
    }
}
