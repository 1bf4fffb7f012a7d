/*
 * Opens the per-user, per-device transfer database at schema version 4 and, on first creation,
 * builds its six tables: download, upload, album, music and file backup lists, and a share table.
 * Each table is keyed by a text column _k. getReadableDatabase points SQLite's temporary storage
 * at an app directory once per process before returning the database.
 */
package com.wellelia.cloud.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.cache.DbUtils;
import com.wellelia.cloud.util.Logger2;

import java.io.File;

/**
 * 传输数据库
 */
public class BackupDbHelper extends SQLiteOpenHelper {

    private static boolean tempDirSet = false;

    public BackupDbHelper(Context context, String userId, String deviceId) {
        // The file name comes from DbUtils per user and device, so each pair gets its own database
        // file.
        super(context, DbUtils.getTransDbFileName(userId, deviceId), null, 4);
    }

    /**
     * 下载表
     * @param db
     */
    private void createDownloadTable(SQLiteDatabase db) {
        // Sizes are long columns, and status, user pause and update time are int; all default to
        // 0, so rows inserted without them start at zero.
        final String CREATE_DOWNLOAD_LIST_TABLE = "create table if not exists "
                + "_downloadTable"
                + " (`" + "_k" + "` text primary key not null"
                + ", `" + "_diskPath" + "` text"
                + ", `" + "_modifiedTime" + "` text"
                + ", `" + "_targetPath" + "` text"
                + ", `" + "_targetName" + "` text"
                + ", `" + "_description" + "` text"
                + ", `" + "_completedSize" + "` long default 0"
                + ", `" + "_totalSize" + "` long default 0"
                + ", `" + "_status" + "` int default 0"
                + ", `" + "_pauseByUser" + "` int default 0"
                + ", `" + "_updateTime" + "` int default 0"
                + ");";
        db.execSQL(CREATE_DOWNLOAD_LIST_TABLE);
    }

    /**
     * 上传表
     * @param db
     */
    private void createUploadTable(SQLiteDatabase db) {
        // Upload rows add a _pipeId to the download table's size and status fields, and declare
        // _updateTime as long.
        final String CREATE_UPLOAD_LIST_TABLE = "create table if not exists "
                + "_uploadTable"
                + " (`" + "_k" + "` text primary key not null"
                + ", `" + "_diskFolder" + "` text"
                + ", `" + "_targetName" + "` text"
                + ", `" + "_filePath" + "` text"
                + ", `" + "_description" + "` text"
                + ", `" + "_completedSize" + "` long default 0"
                + ", `" + "_totalSize" + "` long default 0"
                + ", `" + "_status" + "` int default 0"
                + ", `" + "_pauseByUser" + "` int default 0"
                + ", `" + "_updateTime" + "` long default 0"
                + ", `" + "_pipeId" + "` int default 0"
                + ");";
        db.execSQL(CREATE_UPLOAD_LIST_TABLE);
    }

    /**
     * 创建表
     * @param db
     */
    private void createTables(SQLiteDatabase db) {
        // Creates the three backup tables; the share table is created separately from onCreate.
        createAlbumTable(db);
        createMusicTable(db);
        createFileTable(db);
    }

    /**
     * 相册
     * @param db
     */
    private void createAlbumTable(SQLiteDatabase db) {

        // _category defaults to 99, and _fileExist, _status and _pipeId to 0. The backup DAOs
        // treat _fileExist 0 as not yet marked and write -1 when marking.
        final String CREATE_ALBUM_LIST_TABLE = "create table if not exists "
                + "t_backup_album"
                + " (`" + "_k" + "` text primary key not null"
                + ", `" + "_bucketId" + "` text"
                + ", `" + "_filePath" + "` text"
                + ", `" + "_targetName" + "` text"
                + ", `" + "_category" + "` int default 99"
                + ", `" + "_fileExist" + "` int default 0"
                + ", `" + "_status" + "` int default 0"
                + ", `" + "_pipeId" + "` int default 0"
                + ");";
        db.execSQL(CREATE_ALBUM_LIST_TABLE);
    }

    /**
     * 音乐
     * @param db
     */
    private void createMusicTable(SQLiteDatabase db) {
        // Same as the album table but without _category, which is why MusicDao writes no category.
        final String CREATE_MUSIC_LIST_TABLE = "create table if not exists "
                + "t_backup_music"
                + " (`" + "_k" + "` text primary key not null"
                + ", `" + "_bucketId" + "` text"
                + ", `" + "_filePath" + "` text"
                + ", `" + "_targetName" + "` text"
                + ", `" + "_fileExist" + "` int default 0"
                + ", `" + "_status" + "` int default 0"
                + ", `" + "_pipeId" + "` int default 0"
                + ");";
        db.execSQL(CREATE_MUSIC_LIST_TABLE);
    }

    /**
     * 文件
     * @param db
     */
    private void createFileTable(SQLiteDatabase db) {
        // Unlike the album and music tables, there is no _bucketId column; FileDao neither writes
        // nor reads one.
        final String CREATE_FILE_LIST_TABLE = "create table if not exists "
                + "t_backup_file"
                + " (`" + "_k" + "` text primary key not null"
                + ", `" + "_filePath" + "` text"
                + ", `" + "_targetName" + "` text"
                + ", `" + "_category" + "` int default 99"
                + ", `" + "_fileExist" + "` int default 0"
                + ", `" + "_status" + "` int default 0"
                + ", `" + "_pipeId" + "` int default 0"
                + ");";
        db.execSQL(CREATE_FILE_LIST_TABLE);
    }

    /**
     * 分享表
     * @param db
     */
    private void createShareTable(SQLiteDatabase db) {
        // Every column is text except _shareType, which defaults to 0.
        final String CREATE_SHARE_LIST_TABLE = "create table if not exists "
                + "_shareTable"
                + " (`" + "_k" + "` text primary key not null"
                + ", `" + "_filePath" + "` text"
                + ", `" + "_md5" + "` text"
                + ", `" + "_shareId" + "` text"
                + ", `" + "_shareType" + "` int default 0"
                + ", `" + "_fileId" + "` text"
                + ");";
        db.execSQL(CREATE_SHARE_LIST_TABLE);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {

        // First call only: create the temp directory if needed and, if it is a writable directory,
        // set temp_store_directory on the opened database. The flag is set even when the directory
        // could not be used, so no retry happens.
        if (!tempDirSet) {
            File dir = new File(DbUtils.getDbTempDir());

            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (dir.isDirectory() && dir.canWrite()){
                Logger2.d(" db temp directory path------------" + dir.getAbsolutePath());

                super.getReadableDatabase().execSQL("PRAGMA temp_store_directory = '" + dir.getAbsolutePath() + "'");
            }

            tempDirSet = true;

            return super.getReadableDatabase();
        }
        else{
            return super.getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; the "if not exists" form would also
        // tolerate tables that already exist.
        createDownloadTable(db);
        createUploadTable(db);
        createTables(db);
        createShareTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
