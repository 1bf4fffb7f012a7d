/*
 * Opens the per-user, per-device preview database, whose version comes from DbUtils, and creates
 * its single preview table on first creation.
 */
package com.wellelia.cloud.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.cache.DbUtils;

/**
 * 预览数据库
 */
public class PreviewDbHelper extends SQLiteOpenHelper {

    public PreviewDbHelper(Context context,String userId, String deviceId) {
        super(context, DbUtils.getPreviewDbFileName(userId, deviceId), null, DbUtils.getDbVersion());
    }

    private void createPreviewTable(SQLiteDatabase db) {
        // Each row keys a preview by _k, with a disk path and a modified time both stored as text.
        final String CREATE_PREVIEW_LIST_TABLE = "create table if not exists "
                + "_previewTable"
                + " (`" + "_k" + "` text primary key not null"
                + ", `" + "_diskPath" + "` text"
                + ", `" + "_modifiedTime" + "` text"
                + ");";
        db.execSQL(CREATE_PREVIEW_LIST_TABLE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createPreviewTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
