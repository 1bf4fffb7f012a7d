/*
 * Carries a list of desktop items through Android Parcels, each item holding strings plus a
 * release flag. DesktopItem also builds absolute icon and content URLs. A value that already
 * begins with http is returned as is; otherwise the URL is built from the current device in
 * BackupPreferences and the pipe port in AppPreferences. Items compare and hash by id alone.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.ArrayList;
import java.util.List;

public class DesktopBean implements Parcelable {

    /**
     * Initialised at declaration, which runs before the Parcel constructor body, so readList fills
     * an existing empty list.
     */
    public List<DesktopItem> filelist = new ArrayList<>();

    protected DesktopBean(Parcel in) {
        // The class loader lets readList rebuild the DesktopItem entries written by writeList.
        in.readList(filelist, DesktopItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(filelist);
    }

    public static class DesktopItem implements Parcelable {
        /*
        is_release:开关控制 0：不发布; 1：发布
                 */
        public String id;
        public String name;
        public String ext;
        public String type;
        public String content;
        public String icon;
        public String icon_path;
        public int is_release;

        /**
         * Items made here start released, with is_release set to 1, and their id is null.
         */
        public DesktopItem(String type, String name) {
            this.type = type;
            this.name = name;
            is_release = 1;
        }

        /**
         * Field order must match writeToParcel: seven strings, then is_release.
         */
        protected DesktopItem(Parcel in) {
            id = in.readString();
            name = in.readString();
            ext = in.readString();
            type = in.readString();
            content = in.readString();
            icon = in.readString();
            icon_path = in.readString();
            is_release = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(ext);
            dest.writeString(type);
            dest.writeString(content);
            dest.writeString(icon);
            dest.writeString(icon_path);
            dest.writeInt(is_release);
        }

        public static final Creator<DesktopItem> CREATOR = new Creator<DesktopItem>() {
            @Override
            public DesktopItem createFromParcel(Parcel in) {
                return new DesktopItem(in);
            }

            @Override
            public DesktopItem[] newArray(int size) {
                return new DesktopItem[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DesktopItem)) return false;

            DesktopItem that = (DesktopItem) o;

            // An item with a null id equals only itself, because the identity check above is then
            // the only way to return true.
            return id != null && id.equals(that.id);

        }

        @Override
        public int hashCode() {
            // Falls back to the identity hash for a null id, which matches equals treating such
            // items as distinct.
            return id != null ? id.hashCode() : super.hashCode();
        }

        public String getIconUrl() {
            if(!TextUtils.isEmpty(icon)){
                // startsWith http also matches https values, which are returned untouched.
                if(icon.startsWith("http")){
                    return icon;
                }else{
                    DeviceBean.Device current_device = BackupPreferences.getInstance().getDevice();
                    return "http://" + current_device.loip + ":" + AppPreferences.getInstance().getPipePort()
                            + (TextUtils.isEmpty(icon_path) ? "/static/images/app/" : icon_path + "/") + icon
                            + "?dveid=" + current_device.hardware_id;
                }
            }
            return null;
        }

        /**
         * 获取内容连接
         */
        public String getContentUrl() {
            if(!TextUtils.isEmpty(content)){
                if(content.startsWith("http")){
                    return content;
                }else{
                    DeviceBean.Device current_device = BackupPreferences.getInstance().getDevice();
                    return "http://" + current_device.domain + ":" + AppPreferences.getInstance().getPipePort()
                            + content
                            + "?dveid=" + current_device.hardware_id;
                }
            }
            return null;
        }

        public String getUsbContent() {
            // Returns the raw content without building a URL.
            return content;
        }

        public boolean isClose() {
            // Only 0 counts as closed; 1 or any other value reads as released.
            return is_release == 0;
        }
    }

    public static final Creator<DesktopBean> CREATOR = new Creator<DesktopBean>() {
        @Override
        public DesktopBean createFromParcel(Parcel in) {
            return new DesktopBean(in);
        }

        @Override
        public DesktopBean[] newArray(int size) {
            return new DesktopBean[size];
        }
    };
}
