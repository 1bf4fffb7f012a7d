/*
 * Opens a SQLite database through SQLiteOpenHelper and creates four tables in it: push messages,
 * cached friends, friend invitations and share-circle file entries. On the first
 * getReadableDatabase call in the process, it points SQLite's temporary-file directory at
 * DbUtils.getDbTempDir() before handing back the database. onUpgrade adds only the share-circle
 * table, and only when the old version is 1 or 4.
 */
package com.wellelia.cloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.cache.DbUtils;
import com.wellelia.cloud.util.Logger2;

import java.io.File;

/**
 * friend db
 *
 */
public class FriendDbHelper extends SQLiteOpenHelper {
    private static boolean sInitPathDone = false;


    public FriendDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Only getReadableDatabase carries the setup; getWritableDatabase is not overridden and
        // never runs it.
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
     * Runs only for a fresh database. The push table keeps one row per (_code, _message) pair and
     * the invitation table one row per msg_from, because a duplicate key replaces the older row.
     */
    @Override
    public void onCreate (SQLiteDatabase db) {
        //数据推送消息
        db.execSQL("CREATE TABLE _push_message_table (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_code INTEGER, " +
                "_message TEXT, " +
                "_data TEXT, " +
                "_handled INTEGER DEFAULT 0, " +
                "UNIQUE(_code,_message) ON CONFLICT REPLACE)");

        //好友缓存
        db.execSQL("CREATE TABLE ars_friend (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "accout TEXT, " +
                "avatar TEXT, " +
                "fname TEXT, " +
                "group_id TEXT, " +
                "id TEXT, " +
                "letter TEXT, " +
                "is_online TEXT, " +
                "is_stealth TEXT, " +
                "isblacklist TEXT, " +
                "nick_name TEXT, " +
                "is_forbidden TEXT, " +
                "remarks TEXT, " +
                "sex TEXT, " +
                "session_user TEXT, " +
                "signature TEXT " +
                "); ");

        //好友邀请缓存
        db.execSQL("CREATE TABLE new_friends_msgs (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "msg_id INTEGER, " +
                "msg_from TEXT UNIQUE ON CONFLICT REPLACE , " +
                "nick_name TEXT, " +
                "reason TEXT, " +
                "time INTEGER, " +
                "operation INTEGER, " +
                "read INTEGER, " +
                "avatar TEXT, " +
                "sid TEXT" +
                "); ");

        // UNIQUE(path,name) with REPLACE means saving a file already listed under the same path
        // and name overwrites its row instead of adding another.
        db.execSQL("CREATE TABLE share_circle_pcs_file(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "path TEXT , "
                + "name TEXT , "
                + "pinyin TEXT , "
                + "category TEXT , "
                + "size INTEGER , "
                + "folder INTEGER , "
                + "mtime TEXT , "
                + "refreshtime TEXT , "
                + "numkey INTEGER NOT NULL DEFAULT 0 ,"
                + "UNIQUE(path,name) ON CONFLICT REPLACE)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Case 1 has no break, so it falls into case 4. An old version of 1 or 4 creates
        // share_circle_pcs_file; every other old version changes nothing.
        switch (oldVersion) {
            case 1:
            case 4:
                db.execSQL("CREATE TABLE share_circle_pcs_file(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "path TEXT , "
                        + "name TEXT , "
                        + "pinyin TEXT , "
                        + "category TEXT , "
                        + "size INTEGER , "
                        + "folder INTEGER , "
                        + "mtime TEXT , "
                        + "refreshtime TEXT , "
                        + "numkey INTEGER NOT NULL DEFAULT 0 ,"
                        + "UNIQUE(path,name) ON CONFLICT REPLACE)");
            // Reached by fall-through from cases 1 and 4, and directly for any other old version.
            default:
                break;
        }
    }


}
