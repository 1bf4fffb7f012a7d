/*
 * Maps album backup items to rows of t_backup_album and back, and adds queries and updates for
 * existence marks, upload pipeline ids, names and status. Writes go through BaseDao's keyed or
 * bulk update helpers, and reads through queryList and countWhere. Status 1 counts as completed
 * everywhere in this class.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.BackupItem;

import java.util.ArrayList;

/**
 * 相册备份数据表
 */
public class AlbumDao extends BaseTable {

    public AlbumDao(DatabaseManager manager) {
        super(manager, "t_backup_album", "_k");
    }

    /**
     * Writes only the id, bucket, paths and category, so a fresh insert leaves _fileExist, _status
     * and _pipeId at their default of 0. insertAll reuses one ContentValues across rows, which
     * works because every call sets the same five keys.
     */
    protected ContentValues fillValues(ContentValues values, BackupItem item) {
        values.put("_k", item.getId());
        values.put("_bucketId", item.getFolderName());
        values.put("_filePath", item.getLocalPath());
        values.put("_targetName", item.getPath());
        values.put("_category", item.getMimeType());
        return values;
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, Object item) {
        return fillValues(values, (BackupItem) item);
    }

    /**
     * Reads columns by name; getColumnIndex returns -1 for an absent column, so this depends on
     * the album schema. Category and existence are not read back.
     */
    protected BackupItem readRecord(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_k"));
        String bucketId = cursor.getString(cursor.getColumnIndex("_bucketId"));
        String filePath = cursor.getString(cursor.getColumnIndex("_filePath"));
        String targetName = cursor.getString(cursor.getColumnIndex("_targetName"));
        int status = cursor.getInt(cursor.getColumnIndex("_status"));
        int pipeId = cursor.getInt(cursor.getColumnIndex("_pipeId"));

        // MusicDao passes 1 where 0 is passed here; the stored pipe id is then carried on the item
        // through setKind.
        BackupItem item = new BackupItem(0, id, targetName, filePath, status, bucketId);
        item.setKind(pipeId);
        return item;
    }

    /**
     * 根据类型查询
     * @param category
     * @return
     */
    public ArrayList<BackupItem> findByCategory(int category) {
        // category is an int concatenated into the SQL, so it needs no quoting. Only rows still at
        // _fileExist 0 are returned, so a path passed to markExistByPath drops out of this query.
        String where = "`_category` = "
                + category + " and `_fileExist` = 0";
        return queryList(where, null, null);
    }

    /**
     * 全部存在
     */
    public void markAllExist() {
        ContentValues newValues = new ContentValues();
        // -1 is the marked value, and a null where clause applies it to every row.
        newValues.put("_fileExist", -1);
        super.updateRows(newValues, null, null);
    }

    /**
     * 根据文件路径参数设置存在
     * @param filePath
     */
    public void markExistByPath(String filePath) {
        ContentValues newValues = new ContentValues();
        newValues.put("_fileExist", -1);
        // Matches on the stored local path, so every row with that path is marked.
        super.updateRows(newValues, "_filePath = ?", new String[] { filePath });
    }

    /**
     * 更新上传管道ID
     * @param entityId
     * @param pipeId
     */
    public void updatePipeId(String entityId, int pipeId) {
        ContentValues newValues = new ContentValues();
        newValues.put("_pipeId", pipeId);
        super.updateByKey(entityId, newValues);
    }

    /**
     * 更新名称
     * @param entityId
     * @param targetName
     */
    public void updateTargetName(String entityId, String targetName) {
        ContentValues newValues = new ContentValues();
        newValues.put("_targetName", targetName);
        super.updateByKey(entityId, newValues);
    }

    /**
     * 查询未完成
     * @return
     */
    public long countUnfinished() {
        // Example: rows with status 0, 1 and 3 give countUnfinished 2 and countCompleted 1.
        final String whereCondition = "`_status` != 1";
        return this.countWhere(whereCondition);
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    /**
     * 更新状态
     * @param entityId
     * @param status
     */
    public void updateStatus(String entityId, int status) {
        ContentValues newValues = new ContentValues();
        newValues.put("_status", status);
        // Completing (status 1) also resets the pipe id to 0; any other status leaves it as it is.
        if (status == 1) {
            newValues.put("_pipeId", 0);
        }
        super.updateByKey(entityId, newValues);
    }

    /**
     * 查询完成数量
     * @return
     */
    public long countCompleted() {
        final String whereCondition = "`_status` = 1";
        return this.countWhere(whereCondition);
    }

    public ArrayList<BackupItem> findUnfinished() {
        // Same filter as countUnfinished, returning the rows instead of a count, whatever their
        // _fileExist mark.
        final String whereCondition = "_status != 1";
        return queryList(whereCondition, null, null);
    }
}
