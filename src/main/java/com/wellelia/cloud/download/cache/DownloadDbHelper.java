/*
 * Defines the SQLite database that stores download task rows, with one database file per user id.
 * SQLiteOpenHelper opens the file or creates it, and it calls onCreate only for a new file.
 * onCreate builds the single _downloadTasks table that DownloadTaskDao reads and writes.
 */
package com.wellelia.cloud.download.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载任务表
 * */
public class DownloadDbHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file, and raising it
     * leads to onUpgrade, which changes nothing here.
     */
    private static final int DATABASE_VERSION = 1;

    public DownloadDbHelper(Context context, String userId) {
        super(context, buildDbName(userId), null, DATABASE_VERSION);
    }

    /**
     * User id "42" gives "ars_share_download_42.db", so each account keeps its own task list; a
     * null id becomes the text "null".
     */
    private static String buildDbName(String userId) {
        return "ars_share_download_" + userId + ".db";
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("_downloadTasks").append(" (");

        sb.append("`").append("_key").append("` text primary key not null");//下载Id
        sb.append(", `").append("_filePath").append("` text");//文件路径
        sb.append(", `").append("_fileName").append("` text");//文件名
        sb.append(", `").append("_hardwareId").append("` text");//硬件ID
        sb.append(", `").append("_targetFolder").append("` text");//下载目标目录
        sb.append(", `").append("_targetName").append("` text");//文件重命名
        sb.append(", `").append("_pause").append("` int default 0");//是否手动暂停
        sb.append(", `").append("_completedSize").append("` long default 0");//已下载数量
        sb.append(", `").append("_totalSize").append("` long default 0");//总数量
        sb.append(", `").append("_status").append("` int default 0");//状态
        sb.append(", `").append("_description").append("` text");//错误描述
        sb.append(", `").append("_updateTime").append("` int default 0");
        sb.append(");");

        db.execSQL(sb.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
