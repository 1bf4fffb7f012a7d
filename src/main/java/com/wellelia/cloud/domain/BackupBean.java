/*
 * Carries one backup bucket's id, path, name, type, three update values and a sync status, and can
 * be sent through Android Parcels. Identity rests on bucket_id alone: equals and hashCode ignore
 * every other field, so collections treat beans with the same id as duplicates. The Parcel
 * constructor and writeToParcel must keep the same order of four strings, three longs and one int.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupBean implements Parcelable {

    private String bucket_id;
    private String bucket_path;
    private String bucket_name;
    private String bucket_type;

    private long photo_update;
    private long audio_update;
    private long file_update;

    private int sync_status;

    /**
     * Leaves strings null and numbers 0 for later setters.
     */
    public BackupBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; any mismatch would shift every later value
     * into the wrong field.
     */
    public BackupBean(Parcel in) {
        bucket_id = in.readString();
        bucket_path = in.readString();
        bucket_name = in.readString();
        bucket_type = in.readString();
        photo_update = in.readLong();
        audio_update = in.readLong();
        file_update = in.readLong();
        sync_status = in.readInt();
    }

    /**
     * Arguments follow the Parcel layout order: id, path, name and type, then the photo, audio and
     * file updates, then the sync status.
     */
    public BackupBean(String bucketId,String bucketPath,String bucketName,String bucketType ,long photoUpdate,long audioUpdate, long fileUpdate,int sync_status) {
        this.bucket_id = bucketId;
        this.bucket_path = bucketPath;
        this.bucket_name = bucketName;
        this.bucket_type = bucketType;
        this.photo_update = photoUpdate;
        this.audio_update = audioUpdate;
        this.file_update = fileUpdate;
        this.sync_status = sync_status;
    }

    public long getAudio_update() {
        return audio_update;
    }

    public String getBucket_id() {
        return bucket_id;
    }

    public String getBucket_name() {
        return bucket_name;
    }

    public String getBucket_path() {
        return bucket_path;
    }

    public String getBucket_type() {
        return bucket_type;
    }

    public long getFile_update() {
        return file_update;
    }

    public long getPhoto_update() {
        return photo_update;
    }

    public int getSync_status() {
        return sync_status;
    }

    public void setAudio_update(long audio_update) {
        this.audio_update = audio_update;
    }

    public void setBucket_id(String bucket_id) {
        this.bucket_id = bucket_id;
    }

    public void setBucket_name(String bucket_name) {
        this.bucket_name = bucket_name;
    }

    public void setBucket_path(String bucket_path) {
        this.bucket_path = bucket_path;
    }

    public void setBucket_type(String bucket_type) {
        this.bucket_type = bucket_type;
    }

    public void setFile_update(long file_update) {
        this.file_update = file_update;
    }

    public void setPhoto_update(long photo_update) {
        this.photo_update = photo_update;
    }

    public void setSync_status(int sync_status) {
        this.sync_status = sync_status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BackupBean)) return false;

        BackupBean backupBean = (BackupBean) o;

        // Two beans with null ids are equal. Beans with ids "a" and "a" are equal even when their
        // names differ, while "a" and null are not equal.
        return bucket_id != null ? bucket_id.equals(backupBean.bucket_id) : backupBean.bucket_id == null;

    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating all null-id beans as one.
        return bucket_id != null ? bucket_id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bucket_id);
        dest.writeString(bucket_path);
        dest.writeString(bucket_name);
        dest.writeString(bucket_type);
        dest.writeLong(photo_update);
        dest.writeLong(audio_update);
        dest.writeLong(file_update);
        dest.writeInt(sync_status);
    }

    /**
     * createFromParcel hands the source to the Parcel constructor, and newArray only allocates an
     * array of nulls.
     */
    public static final Creator<BackupBean> CREATOR = new Creator<BackupBean>() {
        @Override
        public BackupBean createFromParcel(Parcel source) {
            return new BackupBean(source);
        }

        @Override
        public BackupBean[] newArray(int size) {
            return new BackupBean[size];
        }
    };
}
