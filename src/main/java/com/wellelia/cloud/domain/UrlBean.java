/*
 * Describes one viewable file for media and file screens. It holds a title, a main url, smartUrl
 * and thumbnailUrl variants, the file's path and parent, and optionally size, modify time and the
 * source bean. Static factories build it from a local File, a cloud listing entry
 * (GetFileList.CloudFileBean) or a shared-circle entry (FileList.DataBean). They turn paths into
 * URLs through UrlBuilder, using the device held by BackupPreferences for device URLs. Equality
 * and hashing rest on url, so url must not be null on a bean that is compared or stored in a hash
 * collection.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.UrlBuilder;

import java.io.File;

public class UrlBean implements Parcelable {
    public static final Creator<UrlBean> CREATOR = new Creator<UrlBean>() {
        @Override
        public UrlBean createFromParcel(Parcel source) {
            return new UrlBean(source);
        }

        @Override
        public UrlBean[] newArray(int size) {
            return new UrlBean[size];
        }
    };

    private String title;
    private String url;
    private String thumbnailUrl;
    private String smartUrl;
    private String path;
    private String fileSize;
    /**
     * The originating listing bean, kept so viewers can reach fields the URL values lack; it is
     * not parcelled.
     */
    private Object resBean;
    private String modifyTime;
    private boolean cloud;
    private String msgId;
    /**
     * Defaults to an empty string and keeps that value after unparcelling, because the Parcel
     * constructor never sets it.
     */
    private String parent = "";

    /**
     * Reads only six strings in writeToParcel order. After unparcelling, fileSize, modifyTime and
     * resBean are null, cloud is false and parent keeps its empty default.
     */
    protected UrlBean(Parcel in) {
        title = in.readString();
        url = in.readString();
        thumbnailUrl = in.readString();
        smartUrl = in.readString();
        path = in.readString();
        msgId = in.readString();
    }

    public UrlBean(String title, String url, String thumbnailUrl) {
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
    }

    public UrlBean(String title, String url, String thumbnailUrl, String smartUrl, String msgId, boolean cloud) {
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.smartUrl = smartUrl;
        this.msgId = msgId;
        this.cloud = cloud;
    }

    /**
     * Argument order: smartUrl comes before thumbnailUrl here, the reverse of the three- and
     * six-argument forms. size is stored as text, so 2048 becomes "2048".
     */
    public UrlBean(String title, String url, String smartUrl, String thumbnailUrl, String parent, String path, long size
            , String modifyTime) {
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.smartUrl = smartUrl;
        this.parent = parent;
        this.path = path;
        this.fileSize = String.valueOf(size);
        this.modifyTime = modifyTime;
    }

    /**
     * Same as the previous form but also keeps resBean, which getResBean later hands back.
     */
    public UrlBean(String title, String url, String smartUrl, String thumbnailUrl, String parent, String path, long size
            , String modifyTime, Object resBean) {
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.smartUrl = smartUrl;
        this.parent = parent;
        this.path = path;
        this.fileSize = String.valueOf(size);
        this.modifyTime = modifyTime;
        this.resBean = resBean;
    }

    /**
     * A local image uses its absolute path for url, smartUrl, thumbnailUrl and path, so every
     * viewer variant loads the same file; the modify time is formatted by DateUtils2.
     */
    public static UrlBean newInstanceTypeImage(File file) {
        return new UrlBean(file.getName(), file.getAbsolutePath()
                , file.getAbsolutePath(), file.getAbsolutePath()
                , file.getParent(), file.getAbsolutePath(), file.length(), DateUtils2.formatDate(file.lastModified()));
    }

    /**
     * A local audio file has no preview variants, so smartUrl and thumbnailUrl are empty strings
     * rather than null.
     */
    public static UrlBean newInstanceTypeAudio(File file) {
        return new UrlBean(file.getName(), file.getAbsolutePath()
                , "", ""
                , file.getParent(), file.getAbsolutePath(), file.length(), DateUtils2.formatDate(file.lastModified()));
    }

    /**
     * Streams from the device stored in BackupPreferences; the entry's getPath becomes parent and
     * getFullPath becomes path.
     */
    public static UrlBean newInstanceTypeVideo(GetFileList.CloudFileBean file) {
        return new UrlBean(file.getName(), UrlBuilder.buildDeviceViewUrl(BackupPreferences.getInstance().getDevice(), file.getFullPath())
                , "", "", file.getPath()
                , file.getFullPath(), file.getSize(), file.getMtime());
    }

    /**
     * Builds the URL from the entry's first hardware id, so that list needs at least one element
     * or get(0) throws. userId is stored as parent, and size is recorded as "0".
     */
    public static UrlBean newInstanceTypeVideo(String userId,FileList.DataBean file) {
        return new UrlBean(file.getFile_name(), UrlBuilder.buildShareUrl(file.getHardware_id().get(0).getHardware_id(), file.getFullPath())
                , "", "", userId
                , file.getFullPath(), 0L, file.getEdit_time());
    }


    /**
     * Uses the device read URL rather than the view URL used for video, and keeps no resBean.
     */
    public static UrlBean newInstanceTypeAudio(GetFileList.CloudFileBean file) {
        return new UrlBean(file.getName(), UrlBuilder.buildDeviceReadUrl(BackupPreferences.getInstance().getDevice(), file.getFullPath())
                , "", "", file.getPath()
                , file.getFullPath(), file.getSize(), file.getMtime());
    }

    /**
     * Unlike the video form built from the same entry type, this one keeps the entry as resBean.
     */
    public static UrlBean newInstanceTypeAudio(String userId,FileList.DataBean file) {
        return new UrlBean(file.getFile_name(), UrlBuilder.buildShareUrl(file.getHardware_id().get(0).getHardware_id(), file.getFullPath())
                , "", "", userId
                , file.getFullPath(), 0L, file.getEdit_time(), file);
    }

    /**
     * bundleName, not the stored device, feeds buildShareUrl, and the entry is kept as resBean.
     */
    public static UrlBean newInstanceTypeShowFile(String bundleName, GetFileList.CloudFileBean file) {
        return new UrlBean(file.getName(), UrlBuilder.buildShareUrl(bundleName, file.getFullPath())
                , "", "", file.getPath()
                , file.getFullPath(), file.getSize(), file.getMtime(), file);
    }

    /**
     * Same device-based layout as the video and audio forms, but the URL comes from buildFileUrl.
     */
    public static UrlBean newInstanceTypeFile(GetFileList.CloudFileBean file) {
        return new UrlBean(file.getName(), UrlBuilder.buildFileUrl(BackupPreferences.getInstance().getDevice(), file.getFullPath())
                , "", "", file.getPath()
                , file.getFullPath(), file.getSize(), file.getMtime());
    }

    /**
     * Builds three URLs from the same device, path and mtime. url comes from the local proxy
     * builder, smartUrl from the remote image-list builder and thumbnailUrl from the image-list
     * builder, the last two passing 3 as their final argument. Because the eight-argument
     * constructor takes smartUrl before thumbnailUrl, swapping these two lines swaps the variants.
     */
    public static UrlBean newInstanceTypeImage(GetFileList.CloudFileBean file) {
        return new UrlBean(file.getName()
                , UrlBuilder.buildLocalProxyUrl(BackupPreferences.getInstance().getDevice(), file.getFullPath(), file.getMtime())
                , UrlBuilder.buildRemoteImageListUrl(BackupPreferences.getInstance().getDevice(), file.getFullPath(), file.getMtime(),3)
                , UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), file.getFullPath(), file.getMtime(),3)
                , file.getPath(), file.getFullPath(), file.getSize(), file.getMtime());
    }

    /**
     * userId feeds all three URL builders, parent comes from the entry's getPath, and the entry is
     * kept as resBean.
     */
    public static UrlBean newInstanceTypeImage(String userId,GetFileList.CloudFileBean file) {
        return new UrlBean(file.getName(), UrlBuilder.buildShareReadUrl(userId, file.getFullPath(), file.getMtime())
                , UrlBuilder.buildLocalImageListUrl(userId, file.getFullPath(), file.getMtime(), 3)
                , UrlBuilder.buildShareImageListUrl(userId, file.getFullPath(), file.getMtime(), 3), file.getPath()
                , file.getFullPath(), file.getSize(), file.getMtime(), file);
    }

    /**
     * userId goes only into parent; all three URLs use the entry's first hardware id, which must
     * exist, and size is recorded as "0".
     */
    public static UrlBean newInstanceTypeImage(String userId,FileList.DataBean file) {
        return new UrlBean(file.getFile_name(), UrlBuilder.buildShareReadUrl(file.getHardware_id().get(0).getHardware_id(), file.getFullPath(), file.getEdit_time())
                , UrlBuilder.buildLocalImageListUrl(file.getHardware_id().get(0).getHardware_id(), file.getFullPath(), file.getEdit_time(), 3)
                , UrlBuilder.buildShareImageListUrl(file.getHardware_id().get(0).getHardware_id(), file.getFullPath(), file.getEdit_time(), 3), userId
                , file.getFullPath(), 0L, file.getEdit_time(), file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * url is always compared and must be non-null on this bean. msgId is compared only when this
     * bean has one, so a bean with a null msgId equals any same-class bean with the same url,
     * whatever that bean's msgId.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        UrlBean urlBean = (UrlBean) obj;
        if (!url.equals(urlBean.url)) {
            return false;
        }
        if (msgId != null && !msgId.equals(urlBean.msgId)) {
            return false;
        }
        return true;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    /**
     * Casts to whatever type the caller assigns the result to. The cast is unchecked, so a
     * mismatch surfaces as a ClassCastException at the caller, and a bean built without resBean
     * returns null.
     */
    public <E> E getResBean() {
        return (E) resBean;
    }

    public String getSmartUrl() {
        return smartUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Uses url only, since equals may ignore msgId. url must be non-null.
        return url.hashCode();
    }

    public boolean isCloud() {
        return cloud;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSmartUrl(String smartUrl) {
        this.smartUrl = smartUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Writes six strings; any reordering must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(thumbnailUrl);
        dest.writeString(smartUrl);
        dest.writeString(path);
        dest.writeString(msgId);
    }
}
