/*
 * Stores and looks up preview records in _previewTable through its own PreviewDbHelper, keeping
 * only the key, disk path and the item's extra value; no lock is taken.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelia.cloud.db.PreviewDbHelper;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.io.File;

public class PreviewTable {

    private PreviewDbHelper dbHelper;
    private String tableName = "_previewTable";
    
    public PreviewTable(PreviewDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
        
    public ContentValues toValues(ContentValues contentValues, RemoteFileItem item) {
        contentValues.put("_k", item.getId());
        contentValues.put("_diskPath", item.getRemotePath());
        contentValues.put("_modifiedTime", item.getExtra());
        return contentValues;
    }
    
    /**
     * Returns the parent directory of the stored _diskPath for the key, or null when no row
     * matches or the path has no parent. Example: a stored /a/b/c.jpg gives /a/b.
     */
    public String findFolderPath(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String where = "_k = ?";
        Cursor cursor = db.query(tableName, null, where, new String[] { String.valueOf(id) }, null, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            String filePath = cursor.getString(cursor.getColumnIndex("_diskPath"));
            File file = new File(filePath);
            path = file.getParent();
        }
        cursor.close();
        return path;
    }
    
    /**
     * True only when insert returns a row id other than -1; an exception is swallowed and also
     * yields false.
     */
    public boolean insertPreview(RemoteFileItem item) {
        boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long row = db.insert(tableName, null, toValues(new ContentValues(), item));
            if (row != -1) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

}
