/*
 * Maps local file backup items to rows of t_backup_file and back, with the same existence,
 * pipeline id, name and status helpers as the album table. It differs in storing no bucket,
 * building FileBackupItem on read and widening category 2 to a set of sub-categories. Status 1
 * means completed for every count and list here.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.BackupItem;
import com.wellelia.cloud.transfer.model.FileBackupItem;

import java.util.ArrayList;

/**
 * 本地文件备份数据表
 */
public class FileDao extends BaseTable {

    public FileDao(DatabaseManager manager) {
        super(manager, "t_backup_file", "_k");
    }

    /**
     * Only the id, paths and category are written; _fileExist, _status and _pipeId take their
     * default of 0 on insert.
     */
    protected ContentValues fillValues(ContentValues values, BackupItem item) {
        values.put("_k", item.getId());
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
     * Reads by column name against the file table's schema; category and existence are not read
     * back.
     */
    protected BackupItem readRecord(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_k"));
        String filePath = cursor.getString(cursor.getColumnIndex("_filePath"));
        String targetName = cursor.getString(cursor.getColumnIndex("_targetName"));
        int status = cursor.getInt(cursor.getColumnIndex("_status"));
        int pipeId = cursor.getInt(cursor.getColumnIndex("_pipeId"));

        // A FileBackupItem is built here, then the stored pipe id is set through setKind.
        BackupItem item = new FileBackupItem(id, targetName, filePath, status);
        item.setKind(pipeId);
        return item;
    }

    /**
     * 根据类别查询
     * @param category
     * @return
     */
    public ArrayList<BackupItem> findByCategory(int category) {
        String where = null;
        // The widening works one way: findByCategory(2) returns a row stored as 203, but
        // findByCategory(203) matches only 203, never 2. Either branch keeps only rows with
        // _fileExist 0.
        if (category == 2) {
            // 类别2同时匹配201-205及299
            where = "(`_category` = 2 or `_category` = 201 or `_category` = 202 or `_category` = 203"
                    + " or `_category` = 204 or `_category` = 205 or `_category` = 299)"
                    + " and `_fileExist` = 0";
        } else {
            where = "`_category` = "
                    + category + " and `_fileExist` = 0";
        }
        return queryList(where, null, null);
    }

    /**
     * 全部存在
     */
    public void markAllExist() {
        ContentValues newValues = new ContentValues();
        newValues.put("_fileExist", -1);
        // A null where clause marks every row -1, so findByCategory then returns none of the
        // existing rows.
        super.updateRows(newValues, null, null);
    }

    /**
     * 根据文件路径参数设置存在
     * @param filePath
     */
    public void markExistByPath(String filePath) {
        ContentValues newValues = new ContentValues();
        newValues.put("_fileExist", -1);
        // Marks every row with that local path.
        super.updateRows(newValues, "_filePath = ?", new String[] { filePath });
    }

    /**
     * 根据entityId更新pipeId
     * @param entityId
     * @param pipeId
     */
    public void updatePipeId(String entityId, int pipeId) {
        ContentValues newValues = new ContentValues();
        newValues.put("_pipeId", pipeId);
        super.updateByKey(entityId, newValues);
    }

    /**
     * 根据entityId更新targetName
     * @param entityId
     * @param targetName
     */
    public void updateTargetName(String entityId, String targetName) {
        ContentValues newValues = new ContentValues();
        newValues.put("_targetName", targetName);
        super.updateByKey(entityId, newValues);
    }

    /**
     * 未完成计数
     * @return
     */
    public long countUnfinished() {
        // Example: statuses 0, 1, 1 and 2 give 2 unfinished and 2 completed.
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
        // Completing (status 1) also resets the pipe id to 0 in the same update.
        if (status == 1) {
            newValues.put("_pipeId", 0);
        }
        super.updateByKey(entityId, newValues);
    }

    /**
     * 完成数量
     * @return
     */
    public long countCompleted() {
        final String whereCondition = "`_status` = 1";
        return this.countWhere(whereCondition);
    }

    /**
     * 查询未完成
     * @return
     */
    public ArrayList<BackupItem> findUnfinished() {
        // Same filter as countUnfinished but returns the items, regardless of _fileExist.
        final String whereCondition = "_status != 1";
        return queryList(whereCondition, null, null);
    }
}
