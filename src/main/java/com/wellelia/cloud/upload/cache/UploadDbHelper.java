/*
 * Opens a per-user SQLite database at schema version 1 and creates the upload table when the
 * database is first created. The file name embeds the user id, so each user gets a separate file.
 */
package com.wellelia.cloud.upload.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadDbHelper extends SQLiteOpenHelper {
    public UploadDbHelper(Context context, String userId) {
        super(context, dbName(userId), null, 1);
    }

    private static String dbName(String userId) {
        return "ars_share_upload_" + userId + ".db";
    }

    /**
     * Column names match those that UploadDao reads and writes. _k is the text primary key, so a
     * second row with the same task id is rejected. Every numeric column defaults to 0, which is
     * where a new row's progress, status, pause flag and pipe id start. "if not exists" makes a
     * repeated run harmless.
     */
    private void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("_uploadTable").append(" (");
        sb.append("`").append("_k").append("` text primary key not null, ");
        sb.append("`").append("_diskFolder").append("` text, ");
        sb.append("`").append("_hardwareId").append("` text, ");
        sb.append("`").append("_printPath").append("` text, ");
        sb.append("`").append("_targetName").append("` text, ");
        sb.append("`").append("_filePath").append("` text, ");
        sb.append("`").append("_description").append("` text, ");
        sb.append("`").append("_completedSize").append("` long default 0, ");
        sb.append("`").append("_totalSize").append("` long default 0, ");
        sb.append("`").append("_status").append("` int default 0, ");
        sb.append("`").append("_pauseByUser").append("` int default 0, ");
        sb.append("`").append("_updateTime").append("` long default 0, ");
        sb.append("`").append("_pipeId").append("` int default 0");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Empty, so raising the version passed to the constructor would keep the existing table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
