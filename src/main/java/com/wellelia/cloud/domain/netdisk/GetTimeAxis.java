/*
 * Holds a category and a list of timeline entries. Each TimeAxisBean carries a timeaxis key, a
 * file count kept as text and a path, and is Parcelable so it can be passed between Android
 * components. Entries are compared and hashed only by their timeaxis string, so two entries with
 * the same key but different counts or paths count as equal.
 */
package com.wellelia.cloud.domain.netdisk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GetTimeAxis {

    private int category;

    public int getCategory() {
        return category;
    }

    public List<TimeAxisBean> getTimeaxis() {
        return timeaxis;
    }

    private List<TimeAxisBean> timeaxis;

    public void setCategory(int category) {
        this.category = category;
    }

    public void setTimeaxis(List<TimeAxisBean> timeaxis) {
        this.timeaxis = timeaxis;
    }

    public static class TimeAxisBean implements Parcelable {
        private String timeaxis;

        public String getFile_num() {
            return file_num;
        }

        private String file_num;
        private String path;

        public TimeAxisBean() {
        }

        /**
         * Reads timeaxis, file_num and path in the same order writeToParcel writes them; the two
         * orders must stay matched.
         */
        protected TimeAxisBean(Parcel in) {
            timeaxis = in.readString();
            file_num = in.readString();
            path = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(timeaxis);
            dest.writeString(file_num);
            dest.writeString(path);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<TimeAxisBean> CREATOR = new Creator<TimeAxisBean>() {
            @Override
            public TimeAxisBean createFromParcel(Parcel in) {
                return new TimeAxisBean(in);
            }

            @Override
            public TimeAxisBean[] newArray(int size) {
                return new TimeAxisBean[size];
            }
        };

        public String getPath() {
            return path;
        }

        public String getTimeaxis() {
            return timeaxis;
        }

        @Override
        public int hashCode() {
            // Uses the same key as equals, so timeaxis must be set before an entry is hashed or
            // compared.
            return timeaxis.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }


            if (!(obj instanceof GetTimeAxis.TimeAxisBean)) {
                return false;
            }

            TimeAxisBean that = (TimeAxisBean) obj;

            // file_num and path play no part here; the key alone decides equality.
            if (!timeaxis.equals(that.getTimeaxis())) {
                return false;
            }


            return true;

        }

        public void setFile_num(String file_num) {
            this.file_num = file_num;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setTimeaxis(String timeaxis) {
            this.timeaxis = timeaxis;
        }
    }
}
