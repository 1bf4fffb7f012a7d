/*
 * Opens the local SQLite database through SQLiteOpenHelper. It holds search keywords, backup
 * folder status, cached cloud file listings, time-axis groups and per-category file lists, plus an
 * index on cloudfiles.path. Like FriendDbHelper, the first getReadableDatabase call in the process
 * sets SQLite's temp_store_directory, using a static flag, before returning the database.
 * onUpgrade chooses its steps from the old version through switch fall-through.
 */
package com.wellelia.cloud.localdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.cache.DbUtils;
import com.wellelia.cloud.util.Logger2;

import java.io.File;

/**
 * file db
 *
 */
public class CloudDbHelper extends SQLiteOpenHelper {
    private static boolean sInitPathDone = false;


    public CloudDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Only the readable path does this setup, because getWritableDatabase is not overridden.
        if (!sInitPathDone) {
            File dir = new File(DbUtils.getDbTempDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.isDirectory() && dir.canWrite()) {
                Logger2.d(" db temp directory path------------" + dir.getAbsolutePath());
                super.getReadableDatabase().execSQL(
                        "PRAGMA temp_store_directory = '" + dir.getAbsolutePath()
                                + "'");
            }
            sInitPathDone = true;
            return super.getReadableDatabase();
        }
        return super.getReadableDatabase();
    }


    /**
     * The search table keeps one row per key_word, because a repeat replaces the old row.
     * backupfiles keeps one row per (bucket_path, bucket_type), and each update column starts at
     * 0.
     */
    @Override
    public void onCreate (SQLiteDatabase db) {
        //搜索关键词
        db.execSQL("CREATE TABLE search (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "key_word TEXT UNIQUE ON CONFLICT REPLACE " +
                ")");


        //备份数据库
        db.execSQL("CREATE TABLE backupfiles("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bucket_id TEXT , "
                + "bucket_path TEXT , "
                + "bucket_name TEXT , "
                + "bucket_type TEXT , "
                + "photo_update INTEGER NOT NULL DEFAULT 0, "
                + "audio_update INTEGER NOT NULL DEFAULT 0, "
                + "file_update INTEGER NOT NULL DEFAULT 0, "
                + "sync_status INTEGER"
                + ", UNIQUE(bucket_path,bucket_type) ON CONFLICT REPLACE)");

        //云盘列表
        db.execSQL("CREATE TABLE cloudfiles("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "path TEXT , "
                + "name TEXT , "
                + "pinyin TEXT , "
                + "category TEXT , "
                + "size INTEGER , "
                + "folder INTEGER , "
                + "mtime TEXT , "
                + "refreshtime TEXT , "
                + "numkey INTEGER NOT NULL DEFAULT 0 ,"
                + "permissions INTEGER NOT NULL DEFAULT 2, "
                + "UNIQUE(path,name) ON CONFLICT REPLACE)");

        //时间轴
        db.execSQL("CREATE TABLE timeaxis_table("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "current_path TEXT , "
                + "timeaxis TEXT , "
                + "category TEXT , "
                + "file_sum TEXT , "
                + "path TEXT , "
                + "mode TEXT "
                + ")");

        //一个分类或时间轴下的具体文件列表
        db.execSQL("CREATE TABLE category_list("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "path TEXT , "
                + "name TEXT , "
                + "mtime TEXT , "
                + "size TEXT , "
                + "day TEXT , "
                + "category INTEGER ,"
                + "mode INTEGER , "
                + "UNIQUE(path,name,mode) ON CONFLICT REPLACE)");

        // Speeds up the per-folder lookups on cloudfiles, which are keyed by path.
        db.execSQL("CREATE INDEX path ON cloudfiles(path)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVerson, int newVersion) {
        // Trace by old version: 1 adds refreshtime, then falls through to create timeaxis_table
        // and category_list, then breaks. 2 or 3 creates only those two tables. 4 adds the path
        // column to timeaxis_table. Any other version changes nothing.
        switch (oldVerson) {
            case 1:
                // There is no break, so an old version of 1 goes on to the table creation under
                // cases 2 and 3.
                db.execSQL("ALTER TABLE cloudfiles ADD COLUMN refreshtime TEXT");
            case 2:
            case 3:
                db.execSQL("CREATE TABLE timeaxis_table("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "current_path TEXT , "
                        + "timeaxis TEXT , "
                        + "category TEXT , "
                        + "file_sum TEXT , "
                        + "path TEXT , "
                        + "mode TEXT "
                        + ")");

                //一个分类或时间轴下的具体文件列表
                db.execSQL("CREATE TABLE category_list("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "path TEXT , "
                        + "name TEXT , "
                        + "mtime TEXT , "
                        + "size TEXT , "
                        + "day TEXT , "
                        + "category INTEGER ,"
                        + "mode INTEGER , "
                        + "UNIQUE(path,name,mode) ON CONFLICT REPLACE)");
                // the new timeaxis_table already has the path column
                break;
            // Its break stops it from running on into default.
            case 4:
                Logger2.log("升级了---数据库");
                db.execSQL("ALTER TABLE timeaxis_table ADD COLUMN path TEXT");
                break;
            default:
                break;
        }
    }


}
