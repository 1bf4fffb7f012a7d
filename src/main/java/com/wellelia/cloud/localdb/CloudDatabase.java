/*
 * Keeps a per-account SQLite cache for the cloud client. It holds backup folder records
 * (backupfiles), cached directory listings (cloudfiles), category listings, time-axis entries and
 * search keywords, all reached through one lazily created shared instance. Reads copy cursor rows
 * into bean objects and close the cursor. Multi-row writes run inside one transaction that commits
 * only when setTransactionSuccessful was reached, so an exception anywhere rolls back the whole
 * batch and is only printed or logged. Listings are stored with a parent path ending in '/', the
 * form getRefreshTime builds and deleteCloudFilesByPaths matches. Because the file name comes from
 * the signed-in user and hardware id at construction, clearInstance must run before getInstance
 * can open another account's file.
 */
package com.wellelia.cloud.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.cache.DbUtils;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.GetTimeAxis;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.PinyinUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

public class CloudDatabase {
    /**
     * Used only as a change-notification key. Observers registered on it hear about backup-folder
     * changes after addPhotoBackup, saveFileBackups and removeFileBackups; updateBackupTime and
     * replaceBackups send no notification.
     */
    public static final Uri backupUri = Uri.parse("content://arscloud.com.db.backupfile");
    /**
     * Opens the per-account database file with schema version 5. Every method asks it for a
     * SQLiteDatabase on each call rather than keeping one in a field.
     */
    private CloudDbHelper dbHelper;
    private static CloudDatabase instance;
    /**
     * Used only to reach the ContentResolver for backupUri notifications.
     */
    private Context context;

    private CloudDatabase(Context context) {
        // The file name is fixed here from the current account, so this instance stays bound to
        // that account's file until clearInstance drops it.
        dbHelper = new CloudDbHelper(context, getDbName(), null, 5);
        this.context = context;
    }

    /**
     * Creates the instance on first use, checking again inside the class lock so that threads
     * racing past the first null check build it only once.
     */
    public static CloudDatabase getInstance() {
        if (null == instance) {
            synchronized (CloudDatabase.class) {
                if (null == instance) {
                    instance = new CloudDatabase(ArsCloudApplication.getInstance());
                }
            }
        }
        return instance;
    }

    private String getDbName() {
        // Combines the stored user id and hardware id through DbUtils, which defines the exact
        // file name format.
        return DbUtils.getUserDbFileName(AccountPreferences.getInstance().getUserId(), BackupPreferences.getInstance().getHardwareId());
    }

    /**
     * 根据备份文件类型获取备份文件目录列表
     */
    public List<BackupBean> getBackupsByType(BackupRepository.BackupType backupType) {
        // Builds one BackupBean per backupfiles row whose bucket_type is the lower-case name for
        // backupType. A type with no case below leaves cursor null and yields an empty list, never
        // null.
        List<BackupBean> backups = new ArrayList<>();

        // The helper opens the database lazily on the first call and hands back the open handle
        // afterwards.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        switch (backupType) {
            case photo:
                cursor = db.query("backupfiles", null, "bucket_type = ? ", new String[]{"photo"}, null, null, null);
                break;
            case file:
                cursor = db.query("backupfiles", null, "bucket_type = ? ", new String[]{"file"}, null, null, null);
                break;
            case audio:
                cursor = db.query("backupfiles", null, "bucket_type = ? ", new String[]{"audio"}, null, null, null);
                break;
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so their order in the table does not matter. The
                // argument order must match BackupBean's constructor, including the three per-type
                // timestamps and sync_status.
                backups.add(new BackupBean(cursor.getString(cursor.getColumnIndex("bucket_id")),
                        cursor.getString(cursor.getColumnIndex("bucket_path")),
                        cursor.getString(cursor.getColumnIndex("bucket_name")),
                        cursor.getString(cursor.getColumnIndex("bucket_type")),
                        cursor.getLong(cursor.getColumnIndex("photo_update")),
                        cursor.getLong(cursor.getColumnIndex("audio_update")),
                        cursor.getLong(cursor.getColumnIndex("file_update")),
                        cursor.getInt(cursor.getColumnIndex("sync_status"))
                ));
            }
            cursor.close();
        }
        return backups;

    }

    /**
     * Returns the cached listing of one directory, optionally restricted to media types, sorted by
     * the user's chosen sort and paged 10000 rows at a time. An indexPage below zero returns every
     * row.
     */
    public List<GetFileList.CloudFileBean> getCloudFiles(String path, MediaTypes.MediaType[] type, int indexPage) {
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = null;
        // selectionArgs[0] holds the path, and slots 1 through type.length hold one category code
        // per requested type, so the array has type.length + 1 slots.
        int count = 1, i = 0;
        if (null == type) {
            selectionArgs = new String[count];
        } else {
            selectionArgs = new String[type.length + count];
        }

        List<GetFileList.CloudFileBean> cldFiles = new ArrayList<>();
        String sort = "pinyin";
        String order = "asc";
        // Sort codes not listed fall to default and keep pinyin ascending. For example, 12292
        // yields sort mtime with order desc.
        switch (AccountPreferences.getInstance().getFileSortBy()) {
            case 12290:
                sort = "pinyin";
                order = "desc";
                break;
            case 12291:
                sort = "mtime";
                order = "asc";
                break;
            case 12292:
                sort = "mtime";
                order = "desc";
                break;
            case 12293:
                sort = "size";
                order = "asc";
                break;
            case 12294:
                sort = "size";
                order = "desc";
                break;
            default:
                break;
        }
        selection.append("path" + " = ?");
        selectionArgs[0] = path;
        // Example: path "/docs/" with types {image, pdf} builds "path = ? and category in (?,?)"
        // with args {"/docs/", "3", "204"}.
        if (null != type && type.length != 0) {
            selection.append(" and ").append("category").append(" in (");
            for (; i < type.length; i++) {
                // Each type maps to the numeric category code that saveCloudFiles stored from
                // CloudFileBean.getCategory. folder maps to 1, the same code that sets the folder
                // column to 1 on save.
                switch (type[i]) {
                    case folder:
                        selectionArgs[i + 1] = "1";
                        break;
                    case doc:
                        selectionArgs[i + 1] = "299";
                        break;
                    case word:
                        selectionArgs[i + 1] = "201";
                        break;
                    case ppt:
                        selectionArgs[i + 1] = "202";
                        break;
                    case excel:
                        selectionArgs[i + 1] = "203";
                        break;
                    case pdf:
                        selectionArgs[i + 1] = "204";
                        break;
                    case txt:
                        selectionArgs[i + 1] = "205";
                        break;
                    case image:
                        selectionArgs[i + 1] = "3";
                        break;
                    case audio:
                        selectionArgs[i + 1] = "4";
                        break;
                    case video:
                        selectionArgs[i + 1] = "5";
                        break;
                    case exe:
                        selectionArgs[i + 1] = "601";
                        break;
                    case apk:
                        selectionArgs[i + 1] = "602";
                        break;
                    case ipa:
                        selectionArgs[i + 1] = "603";
                        break;
                    case other_app:
                        selectionArgs[i + 1] = "699";
                        break;
                    case zip:
                        selectionArgs[i + 1] = "7";
                        break;
                    case bt:
                        selectionArgs[i + 1] = "8";
                        break;
                    case other:
                        selectionArgs[i + 1] = "99";
                        break;
                }
                // Appends one placeholder per type and closes the list after the last one, so the
                // count of '?' matches the category codes filled in above.
                selection.append((i != type.length - 1) ? "?," : "?)");
            }
        }

        // Folders come first, then rows by ascending permissions, then the chosen sort column,
        // with numkey and case-insensitive name as tie-breakers in the same direction. With the
        // default sort this reads "folder desc ,permissions asc, pinyin asc,numkey asc, lower
        // (name) asc".
        String orderType = "folder desc " + ",";
        orderType = orderType + "permissions asc, ";
        orderType = orderType + sort + " " + order + ",";
        orderType = orderType + "numkey " + order + ", lower (name) " + order;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String limit = null;
        // SQLite reads this as "offset, count". Page 0 gives "0, 10000", and page 2 gives "20000,
        // 10000", which skips the first 20000 rows.
        if (indexPage >= 0) {
            limit = (indexPage * 10000) + ", 10000";
        }
        Cursor cursor = db.query("cloudfiles", null, selection.toString(), selectionArgs, null, null, orderType, limit);

        // Each row becomes a CloudFileBean with refreshtime, category, mtime, name, parent path,
        // size and permissions. The folder, pinyin and numkey columns serve only the ordering and
        // are not copied.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GetFileList.CloudFileBean cldFile = new GetFileList.CloudFileBean();
                cldFile.setRefreshTime(cursor.getString(cursor.getColumnIndex("refreshtime")));
                cldFile.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                cldFile.setMtime(cursor.getString(cursor.getColumnIndex("mtime")));
                cldFile.setName(cursor.getString(cursor.getColumnIndex("name")));
                cldFile.setPath(cursor.getString(cursor.getColumnIndex("path")));
                cldFile.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                cldFile.setPermission(cursor.getInt(cursor.getColumnIndex("permissions")));
                if (!("/*public*/".equals(path) && "".equals(cldFile.getName()))) {
                    cldFiles.add(cldFile);
                }
            }
            cursor.close();
        }
        return cldFiles;
    }

    /**
     * Drops the shared reference only. The next getInstance builds a new helper whose file name
     * reflects the account stored at that moment.
     */
    public void clearInstance() {
        instance = null;

    }

    /**
     * 更新文件夹备份时间戳
     */
    public void updateBackupTime(long lastTime, BackupBean backup, BackupRepository.BackupType type) {
        // Writes only the timestamp column for the given type, on the row matching both the bucket
        // id and that type. The row must already exist, since update inserts nothing, and a type
        // with no case leaves the table untouched.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        String bucket_type = "";
        switch (type) {
            case photo:
                bucket_type = "photo";
                Logger2.log("backup 更新相册备份：", backup.getBucket_path());
                Logger2.log("backup 更新相册备份时间：", "" + lastTime);
                contentValues.clear();
                contentValues.put("photo_update", lastTime);
                db.update("backupfiles", contentValues, "bucket_id =? and bucket_type = ? ", new String[]{backup.getBucket_id(), bucket_type});
                break;
            case file:
                bucket_type = "file";
                Logger2.log("backup 更新文件备份：", backup.getBucket_path());
                Logger2.log("backup 更新文件备份时间：", "" + lastTime);
                contentValues.clear();
                contentValues.put("file_update", lastTime);
                db.update("backupfiles", contentValues, "bucket_id =? and bucket_type = ? ", new String[]{backup.getBucket_id(), bucket_type});
                break;
            case audio:
                bucket_type = "audio";
                Logger2.log("backup 更新音频备份：", backup.getBucket_path());
                Logger2.log("backup 更新音频备份时间：", "" + lastTime);
                contentValues.clear();
                contentValues.put("audio_update", lastTime);
                db.update("backupfiles", contentValues, "bucket_id =? and bucket_type = ? ", new String[]{backup.getBucket_id(), bucket_type});
                break;
        }

    }

    /**
     * 添加相册备份目录
     */
    public void addPhotoBackup(BackupBean backup) {
        Logger2.log("backup 添加相册备份目录：", backup.getBucket_path());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only photo-typed rows are checked for the bucket id. The inserted row still takes its
        // bucket_type from the bean itself, and its sync_status starts at 1.
        Cursor cursor = db.query("backupfiles", new String[]{"bucket_id"}, "bucket_type = ?", new String[]{"photo"}, null, null, null);
        List<String> bucketIds = new ArrayList<>();

        while (cursor.moveToNext()) {
            bucketIds.add(cursor.getString(0));
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        boolean flag = false;
        for (String id : bucketIds) {
            if (id.equals(backup.getBucket_id())) {
                flag = true;
                break;
            }
        }
        // insert new only when not found
        if (!flag) {
            contentValues.clear();
            contentValues.put("bucket_id", backup.getBucket_id());
            contentValues.put("bucket_path", backup.getBucket_path());
            contentValues.put("bucket_name", backup.getBucket_name());
            contentValues.put("bucket_type", backup.getBucket_type());
            contentValues.put("photo_update", backup.getPhoto_update());
            contentValues.put("audio_update", backup.getAudio_update());
            contentValues.put("file_update", backup.getFile_update());
            contentValues.put("sync_status", 1);

            db.insert("backupfiles", null, contentValues);
        }
        // The change is announced even when the bucket already existed and nothing was inserted.
        context.getContentResolver().notifyChange(backupUri, null);
    }

    /**
     * Copies the bean's mtime into refreshtime of the row matching its path and name. A null bean
     * is ignored, and when no row matches nothing changes. getRefreshTime reads this value back by
     * the same path and name pair.
     */
    public void updateRefreshTime(GetFileList.CloudFileBean cldFile) {
        if (null == cldFile) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put("refreshtime", cldFile.getMtime());
        db.updateWithOnConflict("cloudfiles", cValues,
                "path =? and name = ?", new String[]{cldFile.getPath(), cldFile.getName()}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Inserts one row per call, so a repeated keyword is stored again unless the table's own
     * constraints reject it. Null is skipped.
     */
    public void saveSearchKeyword(String keyWord) {
        if (keyWord != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("key_word", keyWord);
            db.insert("search", null, values);
        }
    }

    /**
     * Removes the time-axis rows under the same (current_path, mode, category) key that
     * saveTimeAxis writes and getTimeAxis reads.
     */
    void deleteTimeAxis(String path, int sort_mode, int category) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("timeaxis_table", "current_path =? and mode =? and category =?", new String[]{path, String.valueOf(sort_mode), String.valueOf(category)});
    }

    /**
     * path is a LIKE prefix, so "/a" also removes rows under "/a/x" and "/ab". A non-null time
     * further limits the delete to rows whose day starts with it.
     */
    void deleteCategoryList(String path, String time, int category, int sort_mode) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "path like ? and mode =? and category =?";
        String whereArgs[] = new String[]{path + "%", String.valueOf(sort_mode), String.valueOf(category)};
        if (time != null) {
            where = "path like ? and mode =? and category =? and day like ?";
            whereArgs = new String[]{path + "%", String.valueOf(sort_mode), String.valueOf(category), time + "%"};
        }
        db.delete("category_list", where, whereArgs);
    }

    /**
     * 保持时间轴数据
     */
    public void saveTimeAxis(String path, List<GetTimeAxis.TimeAxisBean> beans, int sort_mode, int category) {
        // Only inserts. Rows already stored under the same key stay, so replacing a time axis
        // needs deleteTimeAxis with the same key first, or getTimeAxis returns both sets together.
        // A null list writes nothing.
        if (beans == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // One transaction makes the batch all-or-nothing and avoids a separate commit for each
            // inserted row.
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();

            for (GetTimeAxis.TimeAxisBean timeAxisBean : beans) {
                contentValues.clear();

                contentValues.put("current_path", path);
                contentValues.put("file_sum", timeAxisBean.getFile_num());
                contentValues.put("timeaxis", timeAxisBean.getTimeaxis());
                contentValues.put("path", timeAxisBean.getPath());
                contentValues.put("mode", sort_mode);
                contentValues.put("category", category);
                db.insert("timeaxis_table", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran and otherwise rolls
            // back. The inTransaction check avoids ending a transaction that beginTransaction
            // never opened.
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * 缓存文件列表
     */
    public void saveCloudFiles(String path, List<GetFileList.CloudFileBean> cloudFiles, boolean isRefresh, boolean refreshTime) {
        // Caches one directory's listing. Folder rows already stored under path lend their
        // refreshtime to equal incoming beans; then, with isRefresh, the directory's non-shared
        // rows are deleted and every bean is inserted. The refresh times must be read before the
        // delete removes them.
        if (cloudFiles == null) {
            return;
        }
        List<String> updateFiles = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            List<GetFileList.CloudFileBean> allFolders = new ArrayList<>();
            // Only folder rows are read, since refreshtime is the per-folder value that
            // getRefreshTime looks up.
            Cursor cursor = db.query("cloudfiles", null, "path =? and folder = ?",
                    new String[]{path, "1"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GetFileList.CloudFileBean cloudFile = new GetFileList.CloudFileBean();
                    cloudFile.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    cloudFile.setMtime(cursor.getString(cursor.getColumnIndex("mtime")));
                    cloudFile.setName(cursor.getString(cursor.getColumnIndex("name")));
                    cloudFile.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    cloudFile.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                    cloudFile.setPermission(cursor.getInt(cursor.getColumnIndex("permissions")));
                    cloudFile.setRefreshTime(cursor.getString(cursor.getColumnIndex("refreshtime")));

                    // The same empty-name filter as getCloudFiles.
                    if (!("/*public*/".equals(path) && "".equals(cloudFile.getName()))) {
                        allFolders.add(cloudFile);
                    }
                }
                cursor.close();
            }

            for (GetFileList.CloudFileBean oldFile : allFolders) {
                for (GetFileList.CloudFileBean cloudFileBean : cloudFiles) {
                    // Equality is whatever CloudFileBean.equals defines, and the first match wins.
                    // The incoming bean is changed in place, so the caller's list also sees the
                    // carried-over refresh time.
                    if (oldFile.equals(cloudFileBean)) {
                        cloudFileBean.setRefreshTime(oldFile.getRefreshTime());
                        break;
                    }
                }
            }

            // Rows with permissions 1 survive here because replaceSharedFiles manages that set.
            // Without isRefresh nothing is deleted, and the inserts only add to or collide with
            // existing rows.
            if (isRefresh) {
                db.delete("cloudfiles", "path = ? and permissions != ?",
                        new String[]{path, "1"});
            }
            ContentValues values = new ContentValues();

            for (GetFileList.CloudFileBean cldFile : cloudFiles) {
                values.clear();
                // Paths are stored with a trailing slash, so "/docs" and "/docs/" land in the same
                // listing. A bean with a null path or name throws here or at lastIndexOf, which
                // rolls back the whole listing.
                values.put("path", cldFile.getPath().endsWith("/") ? cldFile.getPath() : cldFile.getPath() + "/");
                values.put("name", cldFile.getName());
                values.put("category", cldFile.getCategory());
                values.put("size", cldFile.getSize());
                // folder is derived from category code 1, the same code getCloudFiles uses for the
                // folder type.
                values.put("folder", cldFile.getCategory() == 1 ? 1 : 0);
                values.put("mtime", cldFile.getMtime());
                values.put("permissions", cldFile.getPermission());
                values.put("pinyin", PinyinUtil.toSortKey(cldFile.getName()));
                values.put("refreshtime", cldFile.getRefreshTime());
                // numkey holds the number of a name made only of digits, apart from a final
                // extension. "123.jpg" gives "123" and "456" gives "456", while "a1.jpg",
                // "v1.2.txt" and "" all give "0". It breaks ties in getCloudFiles ordering.
                int index = cldFile.getName().lastIndexOf(".");
                String numKey = "0";
                if (index != -1) {
                    numKey = cldFile.getName().substring(0, index);
                    if (!numKey.matches("\\d+")) {
                        numKey = "0";
                    }
                } else {
                    if (cldFile.getName().matches("\\d+")) {
                        numKey = cldFile.getName();
                    }
                }
                values.put("numkey", numKey);
                // When refreshTime is true, CONFLICT_NONE lets a constraint error from the table
                // reach the catch, which skips setTransactionSuccessful and rolls back the whole
                // listing. Otherwise CONFLICT_IGNORE skips only the clashing row.
                db.insertWithOnConflict("cloudfiles", null, values, refreshTime ? SQLiteDatabase.CONFLICT_NONE : SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }


    /**
     * 保存备份文件目录列表到数据库
     */
    public void saveFileBackups(List<BackupBean> backups) {
        // Merges incoming file-type buckets with the stored ones and rewrites the whole file set.
        // Stored buckets missing from the list are kept, so this call only adds. Example: stored
        // [A, B] with incoming [B, C] gives [B as stored, C, A]. Null or empty input returns
        // before touching the table or notifying.
        if (backups == null || backups.size() == 0) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // Get current backup records
            Cursor cursor = db.query("backupfiles", null, "bucket_type = ?",
                    new String[]{"file"}, null, null, null);
            List<BackupBean> oldBackups = new ArrayList<>();
            List<BackupBean> newBackups = new ArrayList<>();

            while (cursor.moveToNext()) {
                BackupBean bean = new BackupBean();
                bean.setFile_update(cursor.getLong(cursor.getColumnIndex("file_update")));
                bean.setBucket_id(cursor.getString(cursor.getColumnIndex("bucket_id")));
                bean.setBucket_name(cursor.getString(cursor.getColumnIndex("bucket_name")));
                bean.setBucket_path(cursor.getString(cursor.getColumnIndex("bucket_path")));
                bean.setBucket_type(cursor.getString(cursor.getColumnIndex("bucket_type")));

                oldBackups.add(bean);
            }
            cursor.close();

            // Combine the old file backup records with new
            BackupBean temp;
            for (BackupBean newBean : backups) {
                // contains and indexOf rely on BackupBean.equals. On a match the stored record,
                // with its stored file_update, replaces the incoming bean, and removing it from
                // oldBackups keeps it from being appended twice.
                if (oldBackups.contains(newBean)) {
                    temp = oldBackups.remove(oldBackups.indexOf(newBean));
                    newBackups.add(temp);
                } else {
                    newBackups.add(newBean);
                }
            }
            newBackups.addAll(oldBackups);

            // delete old file backups
            db.delete("backupfiles", "bucket_type = ?", new String[]{"file"});

            ContentValues contentValues = new ContentValues();

            // Insert the new backups
            for (BackupBean backup : newBackups) {
                Logger2.log("backup 添加备份文件目录：", backup.getBucket_path());
                contentValues.clear();
                contentValues.put("bucket_id", backup.getBucket_id());
                contentValues.put("bucket_path", backup.getBucket_path());
                contentValues.put("bucket_name", backup.getBucket_name());
                contentValues.put("bucket_type", backup.getBucket_type());
                contentValues.put("photo_update", backup.getPhoto_update());
                contentValues.put("audio_update", backup.getAudio_update());
                contentValues.put("file_update", backup.getFile_update());
                // Every rewritten row restarts with sync_status 1, whatever it held before.
                contentValues.put("sync_status", 1);

                db.insert("backupfiles", null, contentValues);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
        // This runs after the finally block, so observers are notified even when the transaction
        // was rolled back.
        context.getContentResolver().notifyChange(backupUri, null);
    }

    /**
     * Appends category_list rows tagged with sort_mode, taking category and day from each bean.
     * Like saveTimeAxis it never deletes, so deleteCategoryList with the same path, mode and
     * category must come first to keep getCategoryList free of duplicates.
     */
    void saveCategoryList(List<GetFileList.CloudFileBean> clouldFiles, int sort_mode) {
        if (clouldFiles == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();

            for (GetFileList.CloudFileBean clouldFile : clouldFiles) {
                contentValues.clear();
                contentValues.put("path", clouldFile.getPath());
                contentValues.put("name", clouldFile.getName());
                contentValues.put("category", clouldFile.getCategory());
                contentValues.put("mtime", clouldFile.getMtime());
                contentValues.put("day", clouldFile.getDay());
                contentValues.put("mode", sort_mode);
                contentValues.put("size", clouldFile.getSize());
                db.insert("category_list", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Replace all backups of the specified type with the new list, keeping the stored update times of existing entries
     */
    public boolean replaceBackups(List<BackupBean> backups, BackupRepository.BackupType backupType) {
        // photo selects the photo rows; any other type selects the audio rows.
        String bucketType;
        if (backupType == BackupRepository.BackupType.photo) {
            bucketType = "photo";
        } else {
            bucketType = "audio";
        }

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // Get the existing backups of specified type
            Cursor cursor = db.query("backupfiles", null, "bucket_type = ? ", new String[]{bucketType}, null, null, null);
            List<BackupBean> oldBackups = new ArrayList<>();
            List<BackupBean> newBackups = new ArrayList<>();

            while (cursor.moveToNext()) {
                BackupBean bean = new BackupBean();
                bean.setFile_update(cursor.getLong(cursor.getColumnIndex("file_update")));
                bean.setAudio_update(cursor.getLong(cursor.getColumnIndex("audio_update")));
                bean.setPhoto_update(cursor.getLong(cursor.getColumnIndex("photo_update")));

                bean.setBucket_id(cursor.getString(cursor.getColumnIndex("bucket_id")));
                bean.setBucket_name(cursor.getString(cursor.getColumnIndex("bucket_name")));
                bean.setBucket_path(cursor.getString(cursor.getColumnIndex("bucket_path")));
                bean.setBucket_type(cursor.getString(cursor.getColumnIndex("bucket_type")));

                oldBackups.add(bean);
            }
            cursor.close();

            // Combine the old backup records with new
            BackupBean temp;
            // Unlike saveFileBackups, stored buckets missing from the list are not re-added, so
            // they are removed: stored [A, B] with incoming [B, C] leaves [B as stored, C]. A null
            // list throws here and the method returns false with the table untouched.
            for (BackupBean newBean : backups) {
                // A match keeps the stored record, so its photo_update, audio_update and
                // file_update survive the rewrite.
                if (oldBackups.contains(newBean)) {
                    temp = oldBackups.remove(oldBackups.indexOf(newBean));
                    newBackups.add(temp);
                } else {
                    newBackups.add(newBean);
                }
            }

            // delete old backups of this type
            db.delete("backupfiles", "bucket_type = ?", new String[]{bucketType});

            ContentValues contentValues;
            // Insert the new backups
            for (BackupBean backup : newBackups) {
                Logger2.log("backup 更新备份" + bucketType, backup.getBucket_path());
                contentValues = new ContentValues();
                contentValues.put("bucket_id", backup.getBucket_id());
                contentValues.put("bucket_path", backup.getBucket_path());
                contentValues.put("bucket_name", backup.getBucket_name());
                contentValues.put("bucket_type", backup.getBucket_type());
                contentValues.put("photo_update", backup.getPhoto_update());
                contentValues.put("audio_update", backup.getAudio_update());
                contentValues.put("file_update", backup.getFile_update());
                contentValues.put("sync_status", 1);
                db.insert("backupfiles", null, contentValues);
            }
            db.setTransactionSuccessful();
            // Returning inside try still runs finally, where endTransaction commits because the
            // transaction was marked successful. Any exception skips both steps and ends at return
            // false.
            return true;
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
        return false;
    }

    /**
     * Get the refresh time for a folder of the specified path.
     * @param path - the folder path to get refresh time of
     * @return the stored refresh time of the specified folder, or null
     */
    public String getRefreshTime(String path) {
        String refreshTime = null;
        if(path != null && path.endsWith("/") && !path.equals("/") && !path.equals("/*public*/")) {
            String actualPath = path.substring(0, path.length()-1);
            int nameIndex = actualPath.lastIndexOf("/") + 1;
            String parentPath = actualPath.substring(0, nameIndex);
            String name = actualPath.substring(nameIndex);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("cloudfiles",
                    new String[]{"refreshtime"},
                    "path = ? and name = ?",
                    new String[]{parentPath, name},
                    null, null, null);

            if (cursor != null) {
                // Only the first matching row is read, and a missing row leaves the result null.
                if (cursor.moveToNext()) {
                    refreshTime = cursor.getString(cursor.getColumnIndex("refreshtime"));
                }
                cursor.close();
            }
        }
        return refreshTime;
    }

    /**
     * Returns rows for the same key that saveTimeAxis writes, in no set order. When nothing
     * matches the list is empty, not null.
     */
    List<GetTimeAxis.TimeAxisBean> getTimeAxis(String path, int sort_mode, int category) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<GetTimeAxis.TimeAxisBean> timeaxis_beans = new ArrayList<>();
        Cursor cursor = db.query("timeaxis_table", null, "current_path =? and mode =? and category =?", new String[]{path, String.valueOf(sort_mode), String.valueOf(category)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GetTimeAxis.TimeAxisBean bean = new GetTimeAxis.TimeAxisBean();
                bean.setFile_num(cursor.getString(cursor.getColumnIndex("file_sum")));
                bean.setTimeaxis(cursor.getString(cursor.getColumnIndex("timeaxis")));
                bean.setPath(cursor.getString(cursor.getColumnIndex("path")));
                timeaxis_beans.add(bean);
            }
            cursor.close();
        }
        return timeaxis_beans;
    }

    /**
     * path is a LIKE prefix, as in deleteCategoryList.
     */
    List<GetFileList.CloudFileBean> getCategoryList(String path, String time, int category, int sort_mode) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<GetFileList.CloudFileBean> cloudFileBeans = new ArrayList<>();
        String where = "path like ? and mode =? and category =?";
        String whereArgs[] = new String[]{path + "%", String.valueOf(sort_mode), String.valueOf(category)};
        // category 2 covers all document categories
        if(category == 2){
            where = "path like ? and mode =? and category in(?,?,?,?,?,?)";
            whereArgs = new String[]{path + "%", String.valueOf(sort_mode), String.valueOf(201), String.valueOf(202), String.valueOf(203), String.valueOf(204), String.valueOf(205), String.valueOf(299)};
        }
        // A non-null time replaces the whole clause, including the category 2 expansion. With time
        // set, only rows stored with exactly that category and with a day starting with time
        // match.
        if (time != null) {
            where = "path like ? and mode =? and category =? and day like ?";
            whereArgs = new String[]{path + "%", String.valueOf(sort_mode), String.valueOf(category), time + "%"};
        }
        String order = null;
        // Only sort_mode 6 gets an explicit order; for any other mode SQLite returns rows in no
        // guaranteed order.
        if (sort_mode == 6) {
            order =  "mtime desc";
        }
        Cursor cursor = db.query("category_list", null, where, whereArgs, null, null, order);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GetFileList.CloudFileBean cloudFileBean = new GetFileList.CloudFileBean();
                cloudFileBean.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                cloudFileBean.setDay(cursor.getString(cursor.getColumnIndex("day")));
                cloudFileBean.setMtime(cursor.getString(cursor.getColumnIndex("mtime")));
                cloudFileBean.setName(cursor.getString(cursor.getColumnIndex("name")));
                cloudFileBean.setPath(cursor.getString(cursor.getColumnIndex("path")));
                cloudFileBean.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                cloudFileBeans.add(cloudFileBean);
            }
            cursor.close();
        }
        return cloudFileBeans;
    }

    /**
     * 清空数据库所有表
     */
    public void clearAllTables() {
        // Empties all five cache tables in one transaction. If any statement fails, every table is
        // rolled back and the failure is only logged.
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            String sqlBackupFile = "DELETE FROM backupfiles";
            db.execSQL(sqlBackupFile);
            String sqlSearch = "DELETE FROM search";
            db.execSQL(sqlSearch);
            String sqlCloudFiles = "DELETE FROM cloudfiles";
            db.execSQL(sqlCloudFiles);
            String sqlCategoryList = "DELETE FROM category_list";
            db.execSQL(sqlCategoryList);
            String sqlTimeAxis = "DELETE FROM timeaxis_table";
            db.execSQL(sqlTimeAxis);

            // 重置自增字段
            String sqlBackupFile_sequence = "DELETE FROM sqlite_sequence where name = 'backupfiles'";
            db.execSQL(sqlBackupFile_sequence);
            String sqlSearch_sequence = "DELETE FROM sqlite_sequence where name = 'search'";
            db.execSQL(sqlSearch_sequence);
            String sqlCloudFiles_sequence = "DELETE FROM sqlite_sequence where name = 'cloudfiles'";
            db.execSQL(sqlCloudFiles_sequence);
            String sqlCategoryList_sequence = "DELETE FROM sqlite_sequence where name = 'category_list'";
            db.execSQL(sqlCategoryList_sequence);
            String sqlTimeAxis_sequence = "DELETE FROM sqlite_sequence where name = 'timeaxis_table'";
            db.execSQL(sqlTimeAxis_sequence);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger2.log("drop talber fail");
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }


    /**
     * 移除文件备份目录
     */
    public boolean removeFileBackups(List<BackupBean> backups) {
        // Deletes file-type rows by bucket_path, not bucket_id, so every file bucket sharing that
        // path goes. Returns true only when the transaction commits; a null list throws inside the
        // try and returns false.
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            for (BackupBean backup : backups) {
                Logger2.log("backup 移除备份目录：", backup.getBucket_path());
                db.delete("backupfiles", "bucket_type = ? and bucket_path  = ?", new String[]{"file", backup.getBucket_path()});
            }

            db.setTransactionSuccessful();
            ret = true;
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
        // This runs after the finally block, so observers are notified whether or not the
        // deletions were committed.
        context.getContentResolver().notifyChange(backupUri, null);
        return ret;
    }

    /**
     * 将数据库中已有的分享文件（包括文件夹）替换成入参的列表
     */
    public void replaceSharedFiles(List<GetFileList.CloudFileBean> cloudFiles) {
        // Replaces every row with permissions 1, across all directories, with the given list,
        // first carrying each stored refreshtime onto equal incoming beans. Incoming rows keep
        // their own permission value, so only those stored with permission 1 are replaced by the
        // next call.
        if (cloudFiles == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Unlike saveCloudFiles, files as well as folders are read here, because the delete
            // below removes both.
            List<GetFileList.CloudFileBean> allFolders = new ArrayList<>();
            Cursor cursor = db.query("cloudfiles", null, "permissions =?",
                    new String[]{"1"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    GetFileList.CloudFileBean cloudFile = new GetFileList.CloudFileBean();
                    cloudFile.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    cloudFile.setMtime(cursor.getString(cursor.getColumnIndex("mtime")));
                    cloudFile.setName(cursor.getString(cursor.getColumnIndex("name")));
                    cloudFile.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    cloudFile.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                    cloudFile.setPermission(cursor.getInt(cursor.getColumnIndex("permissions")));
                    cloudFile.setRefreshTime(cursor.getString(cursor.getColumnIndex("refreshtime")));

                    if (!("/*public*/".equals(android.R.attr.path) && "".equals(cloudFile.getName()))) {
                        allFolders.add(cloudFile);
                    }
                }
                cursor.close();
            }

            for (GetFileList.CloudFileBean oldFile : allFolders) {
                for (GetFileList.CloudFileBean cloudFileBean : cloudFiles) {
                    if (oldFile.equals(cloudFileBean)) {
                        cloudFileBean.setRefreshTime(oldFile.getRefreshTime());
                        break;
                    }
                }
            }

            db.delete("cloudfiles", "permissions = ?", new String[]{"1"});
            ContentValues values = new ContentValues();

            for (GetFileList.CloudFileBean cldFile : cloudFiles) {
                values.clear();
                values.put("path", cldFile.getPath().endsWith("/") ? cldFile.getPath() : cldFile.getPath() + "/");
                values.put("name", cldFile.getName());
                values.put("category", cldFile.getCategory());
                values.put("size", cldFile.getSize());
                values.put("folder", cldFile.getCategory() == 1 ? 1 : 0);
                values.put("mtime", cldFile.getMtime());
                values.put("permissions", cldFile.getPermission());
                values.put("pinyin", PinyinUtil.toSortKey(cldFile.getName()));
                values.put("refreshtime", cldFile.getRefreshTime());
                int index = cldFile.getName().lastIndexOf(".");
                String numKey = "0";
                if (index != -1) {
                    numKey = cldFile.getName().substring(0, index);
                    if (!numKey.matches("\\d+")) {
                        numKey = "0";
                    }
                } else {
                    if (cldFile.getName().matches("\\d+")) {
                        numKey = cldFile.getName();
                    }
                }
                values.put("numkey", numKey);
                // insert returns -1 instead of throwing when a row is rejected, so one bad row is
                // skipped without rolling back the rest.
                db.insert("cloudfiles", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }


    /**
     * 删除文件和文件夹，包括子文件
     */
    void deleteCloudFilesByPaths(List<String> paths) {
        // substr compares the prefix literally, so '%' or '_' in a path are not wildcards as they
        // would be with LIKE. A null list throws inside the try, and nothing is deleted.
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (String path : paths) {
                // Each path removes its own rows and every row below it. For example "/a" or "/a/"
                // also removes rows with path "/a/b/", but not those with path "/ab/".
                String dir = path.endsWith("/") ? path : path + "/";
                db.delete("cloudfiles", "substr(path, 1, length(?)) = ?", new String[]{dir, dir});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }
}
