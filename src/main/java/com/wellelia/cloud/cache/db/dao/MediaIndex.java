/*
 * Answers media listing, search, count and delete requests by combining Android's MediaStore
 * content provider with the app's own stores. In the query, bucket and count methods, integer type
 * codes pick the source: 15, 16, 17 and 18 go to the MediaStore image, audio, video or mixed
 * image-and-video rows, while 0, 7 to 14 and 19 are passed to the MediaRepository field.
 * getMediaFiles and updateIndex read and mark records in the DAOs of the DatabaseManager held by
 * the Transmitter singleton instead. Deletes run in a fixed order: MediaStore rows first, then
 * repository records, then the DAO marking step.
 */
package com.wellelia.cloud.cache.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.BackupItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state besides the application context and one MediaRepository, so its methods can be
 * called in any order; each MediaStore query opens its own cursor and closes it after reading.
 */
public class MediaIndex {
    /**
     * Application-wide context from ArsCloudApplication, used for every ContentResolver query and
     * delete in this class.
     */
    private Context context = ArsCloudApplication.getInstance();
    /**
     * Serves the type codes that MediaStore does not, and handles the repository side of deletes.
     */
    private MediaRepository repository = new MediaRepository();

    /**
     * Calls markAllExist on the album, music and file DAOs together; removeCachedFiles runs this
     * only after both the MediaStore and the repository deletions.
     */
    private void clearCaches() {
        DatabaseManager dataStore = Transmitter.getInstance().getDataStore();
        dataStore.getAlbumDao().markAllExist();
        dataStore.getMusicDao().markAllExist();
        dataStore.getFileDao().markAllExist();
    }

    /**
     * Marks one path in the DAO for its category and always in the file DAO; deleteFile calls it
     * last, after the MediaStore and repository removals.
     */
    private void updateIndex(File file) {
        Transmitter.getInstance().getDataIndex();
        String name = file.getName();
        int lastIndexOf = name.lastIndexOf(".");
        // The suffix keeps its dot: "clip.mp4" gives ".mp4", a name without a dot gives "", and
        // ".nomedia" gives the whole name because the dot is at index 0.
        String suffix = lastIndexOf != -1 ? name.substring(lastIndexOf, name.length()) : "";

        // Categories 3 and 5 are marked in the album DAO and 4 in the music DAO; any other
        // category reaches only the file DAO below.
        switch (MediaTypes.getCategory(suffix)) {
            case 3:
            case 5:
                Transmitter.getInstance().getDataStore().getAlbumDao().markExistByPath(file.getAbsolutePath());
                break;
            case 4:
                Transmitter.getInstance().getDataStore().getMusicDao().markExistByPath(file.getAbsolutePath());
                break;
        }
        Transmitter.getInstance().getDataStore().getFileDao().markExistByPath(file.getAbsolutePath());
    }

    /**
     * Collects File objects from the DAO records of getMediaFiles, not from MediaStore, for these
     * six codes in this fixed order; nothing removes a path listed under more than one type, so it
     * appears once per type.
     */
    public List<File> getAllMediaFiles() {
        List files = new ArrayList();
        for (int mediaType : new int[]{15, 17, 16, 7, 13, 14}) {
            for (MediaModel mediaModel : getMediaFiles(mediaType)) {
                files.add(new File(mediaModel.path));
            }
        }
        return files;
    }

    /**
     * Returns one AlbumModel per MediaStore bucket with its id, display name, a path from one of
     * its rows and its row count. Only codes 15, 16, 17 and 18 set a content URI. The last
     * AlbumModel argument is true only for type 18 buckets that also hold videos, because
     * videoBuckets stays empty for every other type.
     */
    public List<AlbumModel> getBuckets(int type) {
        List<AlbumModel> albums = new ArrayList();
        List videoBuckets = new ArrayList();
        String[] projection = new String[]{"bucket_id", "bucket_display_name", "_data", "count(*)"};
        Uri uri = null;
        // The selection closes the WHERE clause early so that a GROUP BY can be appended
        String selection = " 0 = 0 ) group by ( bucket_id";
        if (type == 15) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type == 17) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == 16) {
            uri = MediaStore.Files.getContentUri("external");
            // In the MediaStore files table media_type 2 is audio, so this lists the folders that
            // hold audio.
            selection = "media_type = 2 ) group by ( bucket_id";
        } else if (type == 18) {
            uri = MediaStore.Files.getContentUri("external");
            // 1 and 3 are the MediaStore image and video media types, so each bucket's count
            // covers both kinds together.
            selection = "media_type in (1,3)) group by ( bucket_id";
            // Reads the distinct bucket ids of the video table first so the main loop can flag a
            // mixed bucket by list lookup; a bucket with only images gets false.
            Cursor videoCursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"distinct bucket_id"}, null, null, null);
            if (videoCursor != null) {
                while (videoCursor.moveToNext()) {
                    videoBuckets.add(videoCursor.getString(videoCursor.getColumnIndex("bucket_id")));
                }
                videoCursor.close();
            }
        }
        Cursor cursor = this.context.getContentResolver().query(uri, projection, selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(cursor.getColumnIndex("bucket_id"));
                String bucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                // Under the group by, count(*) is the number of rows in the bucket: a folder with
                // 12 photos and 3 videos reports 15 for type 18.
                int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                albums.add(new AlbumModel(bucketId, bucketName, data, count, videoBuckets.contains(bucketId)));
            }
            cursor.close();
        }

        return albums;
    }

    /**
     * Searches by file name within a bucket. The search text is wrapped in % on both sides, so
     * "cat" matches both "Bobcat.jpg" and "cat.png"; images, videos and the mixed case are ordered
     * by _id descending, audio is left unordered. Codes 0 and 7 to 14 go to the repository type
     * search and 19 to its other-file search, ignoring bucketId; any unlisted code returns an
     * empty list.
     */
    public List<MediaModel> queryMediaItems(int mediaType, String bucketId, String searchQuery) {
        List<MediaModel> modelList = new ArrayList();
        Cursor cursor;
        switch (mediaType) {
            case 0:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return this.repository.getMediaByBucket(mediaType, searchQuery);
            case 18:
                cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data", "_display_name", "_size", "media_type"}, "bucket_id = ? and _display_name like ? and media_type in (1,3)", new String[]{bucketId, "%" + searchQuery + "%"}, "_id desc");
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    String filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                    int mediaTypeData = cursor.getInt(cursor.getColumnIndex("media_type"));
                    long size = cursor.getLong(cursor.getColumnIndex("_size"));
                    // Rows with media_type 1 become type 15 and all others, here only 3, become
                    // 17, so a caller can tell images from videos in a mixed bucket.
                    MediaModel item = new MediaModel(0, path, filename, false,mediaTypeData == 1 ? 15 : 17);
                    // The _size value is what setDateAdded receives here, as in the other bucket
                    // branches of this class.
                    item.setDateAdded(size);
                    modelList.add(item);
                }
                cursor.close();
                break;
            case 15:
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "_size"}, "bucket_id = ? and _display_name like ?", new String[]{bucketId, "%" + searchQuery + "%"}, "_id desc");
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    String filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                    long size = cursor.getLong(cursor.getColumnIndex("_size"));
                    MediaModel item = new MediaModel(0, path, filename, false);
                    item.setDateAdded(size);
                    modelList.add(item);
                }
                cursor.close();
                break;
            case 16:
                // A null bucketId searches every audio entry by name; otherwise the files table is
                // limited to the audio rows (media_type 2) of that bucket.
                if (bucketId == null) {
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "_size"}, "_display_name like ? ", new String[]{"%" + searchQuery + "%"}, null);
                } else {
                    cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data", "_display_name", "_size"}, "media_type = 2 and bucket_id = ? and _display_name like ? ", new String[]{bucketId, "%" + searchQuery + "%"}, null);
                }
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    String filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                    long size = cursor.getLong(cursor.getColumnIndex("_size"));
                    MediaModel item = new MediaModel(0, path, filename, false);
                    item.setDateAdded(size);
                    modelList.add(item);
                }
                cursor.close();
                break;
            case 17:
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "_size"}, "bucket_id = ? and _display_name like ? ", new String[]{bucketId, "%" + searchQuery + "%"}, "_id desc");
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    String filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                    long size = cursor.getLong(cursor.getColumnIndex("_size"));
                    MediaModel item = new MediaModel(0, path, filename, false);
                    item.setDateAdded(size);
                    modelList.add(item);
                }
                cursor.close();
                break;
            case 19:
                return this.repository.searchMedia(searchQuery);
        }
        return modelList;
    }

    /**
     * Lists every item of one bucket with no name filter, following queryMediaItems case by case.
     * Codes 0 and 7 to 14 return the repository's records for that type and 19 its other-file
     * list, ignoring bucketId; any unlisted code returns an empty list.
     */
    public List<MediaModel> queryMediaByBucket(String bucketId, int mediaType) {
        List<MediaModel> modelList = new ArrayList();
        Cursor cursor;

        switch (mediaType) {
            case 0:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return this.repository.getMediaByType(mediaType);
            case 18:
                cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data", "_display_name", "_size", "media_type"}, "bucket_id = ? and media_type in (1,3)", new String[]{bucketId}, "_id desc");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        String filename = cursor.getString(cursor.getColumnIndex("_display_name"));
                        int mediaTypeData = cursor.getInt(cursor.getColumnIndex("media_type"));
                        long size = cursor.getLong(cursor.getColumnIndex("_size"));
                        MediaModel item = new MediaModel(0, path, filename, false, mediaTypeData == 1 ? 15 : 17);
                        item.setDateAdded(size);
                        modelList.add(item);
                    }
                    cursor.close();
                }
                break;
            case 15:
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "_size"}, "bucket_id = ? ", new String[]{bucketId}, "_id desc");
                while (cursor.moveToNext()) {
                    String path2 = cursor.getString(cursor.getColumnIndex("_data"));
                    String name2 = cursor.getString(cursor.getColumnIndex("_display_name"));
                    long lastDate = cursor.getLong(cursor.getColumnIndex("_size"));
                    MediaModel item2 = new MediaModel(0, path2, name2, false);
                    item2.setDateAdded(lastDate);
                    modelList.add(item2);
                }
                cursor.close();
                break;
            case 16:
                // getMediaByType passes a null bucketId, which for audio lists the whole Audio
                // table; with a bucket id only the audio rows of that bucket are read.
                if (bucketId == null) {
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "_size"}, null, null, null);
                } else {
                    cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data", "_display_name", "_size"}, "media_type = 2 and bucket_id = ?", new String[]{bucketId}, null);
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path3 = cursor.getString(cursor.getColumnIndex("_data"));
                        String name3 = cursor.getString(cursor.getColumnIndex("_display_name"));
                        long size = cursor.getLong(cursor.getColumnIndex("_size"));
                        MediaModel item = new MediaModel(0, path3, name3, false);
                        item.setDateAdded(size);
                        modelList.add(item);
                    }
                    cursor.close();
                }
                break;
            case 17:
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "_size"}, "bucket_id = ? ", new String[]{bucketId}, "_id desc");
                while (cursor.moveToNext()) {
                    String path4 = cursor.getString(cursor.getColumnIndex("_data"));
                    String name4 = cursor.getString(cursor.getColumnIndex("_display_name"));
                    long lastDate2 = cursor.getLong(cursor.getColumnIndex("_size"));
                    MediaModel item3 = new MediaModel(0, path4, name4, false);
                    item3.setDateAdded(lastDate2);
                    modelList.add(item3);
                }
                cursor.close();
                break;
            case 19:
                return this.repository.getMediaList();
        }
        return modelList;
    }

    /**
     * Matches any indexed file whose full path contains query. With a non-empty path the first
     * argument becomes a prefix, bound in placeholder order: path "/sdcard/DCIM" and query "IMG"
     * bind "/sdcard/DCIM%" and then "%IMG%". Each result's name is the last path segment, taken
     * with File.getName.
     */
    public List<MediaModel> searchMediaByPath(String query, String path) {
        List<MediaModel> modelList = new ArrayList();
        String[] projection = new String[]{"_data"};
        String searchQuery = "_data like ?";
        String[] args = new String[]{"%" + query + "%"};
        if (!TextUtils.isEmpty(path)) {
            searchQuery = "_data like ? and _data like ?";
            args = new String[]{path + "%", "%" + query + "%"};
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, searchQuery, args, null);
        while (cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            modelList.add(new MediaModel(0, data, new File(data).getName(), false));
        }
        cursor.close();
        return modelList;
    }

    /**
     * Escapes LIKE wildcards for the ESCAPE '\' clauses below. Backslashes are doubled first so
     * the backslashes added before % and _ are not doubled again: "a_b%" becomes "a\_b\%". As a
     * result, deleting "/sdcard/my_dir" matches "/sdcard/my_dir/x" but not "/sdcard/myXdir/x".
     */
    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Delegates to MediaRepository; nothing is written to MediaStore here.
     */
    public void saveFile(File file) {
        this.repository.saveFile(file);
    }

    /**
     * Works in three steps over the whole list: one MediaStore delete per file, then a single
     * repository deleteFiles for the list, then clearCaches. An empty list still reaches
     * deleteFiles and clearCaches.
     */
    public void removeCachedFiles(List<File> list) {
        // Each delete matches the exact path or anything beneath it, so a directory path also
        // removes every entry beneath it.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            this.context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data = ? or _data like ? escape '\\'", new String[]{file.getPath(), escapeLike(file.getPath()) + "/%"});
        }
        this.repository.deleteFiles(list);
        clearCaches();
    }

    /**
     * For codes 0, 7 to 14 and 19 the bucket is ignored anyway, and for 16 a null bucket lists all
     * audio.
     */
    public List<MediaModel> getMediaByType(int type) {
        return queryMediaByBucket(null, type);
    }

    /**
     * Removes the path from MediaStore, then its repository record, then marks it through
     * updateIndex by its extension. Unlike removeCachedFiles, it marks only this path rather than
     * calling markAllExist on every DAO.
     */
    public void deleteFile(File file) {
        // Exact or child match, as in removeCachedFiles: deleting a directory removes its children
        // from MediaStore as well.
        this.context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data = ? or _data like ? escape '\\'", new String[]{file.getPath(), escapeLike(file.getPath()) + "/%"});
        this.repository.removeFileEntry(file);
        updateIndex(file);
    }

    /**
     * Builds MediaModels from DAO records rather than MediaStore. Each type code selects one
     * file-DAO category; 15 and 17 first add album-DAO records of category 3 or 5, and 16 first
     * adds the music DAO's unfinished records before file-DAO category 4. Any unlisted code gives
     * an empty list.
     */
    public List<MediaModel> getMediaFiles(int type) {
        DatabaseManager dataStore = Transmitter.getInstance().getDataStore();
        List<MediaModel> modelList = new ArrayList();
        ArrayList items = new ArrayList();
        ArrayList findByCategory;
        switch (type) {
            case 0:
                findByCategory = dataStore.getFileDao().findByCategory(299);
                items.addAll(findByCategory);
                break;
            case 7:
                findByCategory = dataStore.getFileDao().findByCategory(2);
                items.addAll(findByCategory);
                break;
            case 8:
                findByCategory = dataStore.getFileDao().findByCategory(201);
                items.addAll(findByCategory);
                break;
            case 9:
                findByCategory = dataStore.getFileDao().findByCategory(203);
                items.addAll(findByCategory);
                break;
            case 10:
                findByCategory = dataStore.getFileDao().findByCategory(202);
                items.addAll(findByCategory);
                break;
            case 11:
                findByCategory = dataStore.getFileDao().findByCategory(204);
                items.addAll(findByCategory);
                break;
            case 12:
                findByCategory = dataStore.getFileDao().findByCategory(205);
                items.addAll(findByCategory);
                break;
            case 13:
                findByCategory = dataStore.getFileDao().findByCategory(602);
                items.addAll(findByCategory);
                break;
            case 14:
                findByCategory = dataStore.getFileDao().findByCategory(7);
                items.addAll(findByCategory);
                break;
            case 15:
                items.addAll(dataStore.getAlbumDao().findByCategory(3));
                findByCategory = dataStore.getFileDao().findByCategory(3);
                items.addAll(findByCategory);
                break;
            case 16:
                items.addAll(dataStore.getMusicDao().findUnfinished());
                findByCategory = dataStore.getFileDao().findByCategory(4);
                items.addAll(findByCategory);
                break;
            case 17:
                items.addAll(dataStore.getAlbumDao().findByCategory(5));
                findByCategory = dataStore.getFileDao().findByCategory(5);
                items.addAll(findByCategory);
                break;
        }
        // Each record becomes a MediaModel with its absolute path, the record's name and its
        // current size on disk from File.length, which is 0 when the file no longer exists;
        // nothing removes a path returned by both DAOs.
        for (BackupItem backupItem : (List<BackupItem>) items) {
            File file = backupItem.getFile();
            modelList.add(new MediaModel(0, file.getAbsolutePath(), backupItem.getName(), null, file.length(), false));
        }
        return modelList;
    }

    /**
     * Counts the items of one type. Codes 7, 13 and 14 are counted by the repository, 13 and 14 by
     * breaking out to the call after the switch; 15, 16 and 17 read a single count(*) row from
     * MediaStore; every other code, including 0 and 18, returns 0.
     */
    public int countMedia(int mediaType) {
        Cursor cursor;
        int count = 0;
        switch (mediaType) {
            case 7:
                return this.repository.countMediaByType(mediaType);
            case 13:
            case 14:
                break;
            case 15:
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"count(*)"}, null, null, null);
                // The loop keeps the last value read, and with no row the count stays 0.
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
                cursor.close();
                return count;
            case 16:
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"count(*)"}, null, null, null);
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
                cursor.close();
                return count;
            case 17:
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"count(*)"}, null, null, null);
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
                cursor.close();
                return count;
            default:
                return 0;
        }
        return repository.countMediaByType(mediaType);
    }

    /**
     * Counts by building the full getMediaFiles list, so the result reflects DAO records, not
     * MediaStore, and can differ from countMedia for the same code; for 16 it also includes
     * unfinished music records.
     */
    public int countItems(int mediaType) {
        return getMediaFiles(mediaType).size();
    }
}
