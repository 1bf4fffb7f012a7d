/*
 * Maps music backup items to rows of t_backup_music and back, with helpers for existence marks,
 * pipeline ids, names and status. The table has no category, so filtering is only by existence or
 * status, and status 1 counts as completed.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.BackupItem;

import java.util.ArrayList;

/**
 * 音乐备份数据表
 */
public class MusicDao extends BaseTable {

    public MusicDao(DatabaseManager manager) {
        super(manager, "t_backup_music", "_k");
    }

    /**
     * Music rows carry no category, so only the id, bucket and paths are written; the other
     * columns default to 0.
     */
    protected ContentValues fillValues(ContentValues values, BackupItem item) {
        values.put("_k", item.getId());
        values.put("_bucketId", item.getFolderName());
        values.put("_filePath", item.getLocalPath());
        values.put("_targetName", item.getPath());
        return values;
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, Object item) {
        return fillValues(values, (BackupItem) item);
    }

    protected BackupItem readRecord(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_k"));
        String bucketId = cursor.getString(cursor.getColumnIndex("_bucketId"));
        String filePath = cursor.getString(cursor.getColumnIndex("_filePath"));
        String targetName = cursor.getString(cursor.getColumnIndex("_targetName"));
        int status = cursor.getInt(cursor.getColumnIndex("_status"));
        int pipeId = cursor.getInt(cursor.getColumnIndex("_pipeId"));

        // Passes 1 where AlbumDao passes 0 to the same constructor, then carries the stored pipe
        // id through setKind.
        BackupItem item = new BackupItem(1, id, targetName, filePath, status, bucketId);
        item.setKind(pipeId);
        return item;
    }

    /**
     * 全部存在
     */
    public void markAllExist() {
        ContentValues newValues = new ContentValues();
        newValues.put("_fileExist", -1);
        // Sets _fileExist to -1 on every row, which leaves findNotExist empty.
        super.updateRows(newValues, null, null);
    }

    /**
     * 根据文件路径参数设置存在
     * @param filePath
     */
    public void markExistByPath(String filePath) {
        ContentValues newValues = new ContentValues();
        newValues.put("_fileExist", -1);
        // Every row sharing that path is marked.
        super.updateRows(newValues, "_filePath = ?", new String[] { filePath });
    }

    /**
     * 更新pipeId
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

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    /**
     * 查询 fileExist 为 0 的记录
     * @return
     */
    public ArrayList<BackupItem> findNotExist() {
        // Returns rows not yet marked by markAllExist or markExistByPath.
        String where = "`_fileExist` = 0";
        return queryList(where, null, null);
    }

    /**
     * 更新状态
     * @param entityId
     * @param status
     */
    public void updateStatus(String entityId, int status) {
        ContentValues newValues = new ContentValues();
        newValues.put("_status", status);
        // Status 1 also resets the pipe id to 0.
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
        // Example: 5 rows with 2 at status 1 give 2 here and 3 from countUnfinished.
        final String whereCondition = "`_status` = 1";
        return this.countWhere(whereCondition);
    }

    /**
     * 查询未完成数量
     * @return
     */
    public long countUnfinished() {
        final String whereCondition = "`_status` != 1";
        return this.countWhere(whereCondition);
    }

    public ArrayList<BackupItem> findUnfinished() {
        // Returns the unfinished rows whatever their _fileExist mark.
        final String whereCondition = "_status != 1";
        return queryList(whereCondition, null, null);
    }
}
