/*
 * Maps TaskInfo objects to rows of _downloadTasks and back, and adds task-specific updates, counts
 * and paged queries on top of BaseDao. The overridden getters fetch the database helper and the
 * read-write lock from the DownloadCacheManager singleton on each call. Most updates build a
 * ContentValues and pass it to updateByKey or updateRows, while deleteTasks takes the lock and
 * runs the transaction itself. The _status value 1 splits the lists: rows with 1 are paged as
 * finished and all other rows as unfinished.
 */
package com.wellelia.cloud.download.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.db.dao.BaseDao;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.download.task2.TaskInfo;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DownloadTaskDao extends BaseDao {
    DownloadTaskDao () {
        super("_downloadTasks", "_key");
    }

    /**
     * The manager is looked up on each call, not kept from the constructor. The DAO is built
     * inside the manager's constructor, while getInstance still has no instance, so a lookup at
     * that point would start building a second manager.
     */
    @Override
    protected ReentrantReadWriteLock getLock() {
        return DownloadCacheManager.getInstance().getLock();
    }

    @Override
    protected SQLiteOpenHelper getDbHelper() {
        return DownloadCacheManager.getInstance().getDbHelper();
    }

    /**
     * Each column is filled from one TaskInfo getter, for example getFileName into _filePath,
     * getUrl into _hardwareId, isComplete into _pause and getProgress into _totalSize. readTask
     * reads each column back into the same TaskInfo field, so the two methods must change
     * together.
     */
    protected ContentValues fillValues(ContentValues values, TaskInfo task){
        values.put("_key", task.getId());
        values.put("_filePath", task.getFileName());
        values.put("_fileName", task.getOriginalName());
        values.put("_hardwareId", task.getUrl());
        values.put("_targetFolder", task.getDirectory());
        values.put("_targetName", task.getCustomName());
        values.put("_pause", task.isComplete());
        values.put("_completedSize", task.getDownloaded());
        values.put("_totalSize", task.getProgress());
        values.put("_status", task.getState());
        values.put("_description", task.getErrorMessage());
        values.put("_updateTime", task.getCreatedTime());
        return values;
    }
    @Override
    protected ContentValues toContentValues(ContentValues cv, Object data) {
        return fillValues(cv, (TaskInfo) data);
    }

    protected TaskInfo readTask(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_key"));
        String fileName = cursor.getString(cursor.getColumnIndex("_filePath"));
        String originalName = cursor.getString(cursor.getColumnIndex("_fileName"));
        String url = cursor.getString(cursor.getColumnIndex("_hardwareId"));
        String directory = cursor.getString(cursor.getColumnIndex("_targetFolder"));
        String customName = cursor.getString(cursor.getColumnIndex("_targetName"));
        boolean complete =cursor.getInt(cursor.getColumnIndex("_pause"))==1;
        long downloaded = cursor.getLong(cursor.getColumnIndex("_completedSize"));
        long progress = cursor.getLong(cursor.getColumnIndex("_totalSize"));
        int status = cursor.getInt(cursor.getColumnIndex("_status"));
        String description = cursor.getString(cursor.getColumnIndex("_description"));
        long createdTime = cursor.getLong(cursor.getColumnIndex("_updateTime"));
        TaskInfo taskInfo = new TaskInfo(id, fileName, originalName, url, directory,
                customName, complete, downloaded, progress, status, description,createdTime);
        return taskInfo;
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readTask(cursor);
    }

    /**
     * 设置所有未完成任务的暂停状态
     */
    public void updateAllPause(boolean pause) {
        // Only rows whose _status is not 1 are changed. Unpausing also resets _status to 0, while
        // pausing leaves _status as it is.
        ContentValues cv = new ContentValues();
        cv.put("_pause", pause);
        if (!pause)
            cv.put("_status", 0);//状态重置
        updateRows(cv, "_status != 1", null);
    }

    public void updatePause(String key, boolean pause) {
        ContentValues cv = new ContentValues();
        cv.put("_pause", pause);
        if (!pause)
            cv.put("_status", 0);//状态重置
        updateByKey(key, cv);
    }

    public int countDownloading() {
        String[] clause = null;
        return (int) countWhere("_status = 1");
    }

    /**
     * 获取未完成任务数量
     */
    public int countUnfinished() {
        String[] clause = null;
        return (int) countWhere("_status != 1");
    }

    public void updateTotalSize(String key, long totalSize) {
        ContentValues cv = new ContentValues();
        cv.put("_totalSize", totalSize);
        updateByKey(key, cv);
    }

    /**
     * This method and the updates below it also stamp _updateTime with the current time in
     * milliseconds; updateTotalSize does not.
     */
    public void updateTargetName(String key, String targetName) {
        ContentValues cv = new ContentValues();
        cv.put("_targetName", targetName);
        cv.put("_updateTime", System.currentTimeMillis());
        updateByKey(key, cv);
    }

    public void updateStatus(String key, int status) {
        ContentValues cv = new ContentValues();
        cv.put("_status", status);
        cv.put("_updateTime", System.currentTimeMillis());
        updateByKey(key, cv);
    }

    public void resume(String key) {
        ContentValues cv = new ContentValues();
        cv.put("_pause", false);
        cv.put("_updateTime", System.currentTimeMillis());
        updateByKey(key, cv);
    }

    /**
     * Writing _status -1 with the message keeps the row among the unfinished ones in
     * countUnfinished and queryUnfinishedPage.
     */
    public void markFailed(String key, String errorMsg) {
        ContentValues cv = new ContentValues();
        cv.put("_status", -1);
        cv.put("_description", errorMsg);
        cv.put("_updateTime", System.currentTimeMillis());
        updateByKey(key, cv);
    }

    /**
     * Sets _pause to 1, which keeps the row out of queryTasksExcluding, and records the bytes
     * downloaded so far in _completedSize.
     */
    public void pauseWithProgress(String key,long downloaded) {
        ContentValues cv = new ContentValues();
        cv.put("_pause", true);
        cv.put("_completedSize", downloaded);
        cv.put("_updateTime", System.currentTimeMillis());
        updateByKey(key, cv);
    }

    /**
     * Deletes the tasks in one transaction under the shared write lock. The loop stops at the
     * first id that has no row, and the method returns false. setTransactionSuccessful is then
     * skipped, so endTransaction rolls back the rows already deleted. An empty list commits
     * nothing and returns true.
     */
    public boolean deleteTasks(List<TaskInfo> tasks) {
        boolean result = true;
        ReentrantReadWriteLock.WriteLock writeLock = getLock().writeLock();
        writeLock.lock();
        SQLiteDatabase db = null;
        try {
            db = getDbHelper().getWritableDatabase();
            db.beginTransaction();
            for (TaskInfo task : tasks) {
                int deleteRow = db.delete("_downloadTasks", "_key = ?", new String[]{task.getId()});
                boolean deleted = deleteRow > 0;
                if (!deleted) {
                    result = false;
                    break;
                }
            }
            //有任一条删除失败时不提交，整体回滚
            if (result)
                db.setTransactionSuccessful();
        } catch (Exception ex) {
            // An exception also leaves the transaction unmarked, so endTransaction rolls it back.
            result = false;
        } finally {
            if (db != null) {
                try {db.endTransaction();} catch (Exception ignored){}
            }
            writeLock.unlock();
        }
        return result;
    }

    /*********************************************查询下载列表*********************************************////////

    /**
     * 查询所有未完成任务
     */
    public PagedResult<TaskInfo> queryUnfinishedPage(int pageIndex) {
        // The total counts every unfinished row, but the number of items grows with the page.
        // queryList receives "0, " plus pageIndex * 2, so pageIndex 3 passes "0, 6", which asks
        // for up to six rows from the start.
        PagedResult<TaskInfo> pagedResult = new PagedResult<>();
        pagedResult.total = countWhere("`_status` != 1");
        pagedResult.items = queryList("`_status` != 1",
                null, "0, " + (pageIndex * 2));

        return pagedResult;
    }

    /**
     * 查询已完成任务
     */
    public PagedResult<TaskInfo> queryFinishedPage(int pageIndex) {
        // Uses the same paging as queryUnfinishedPage, for rows with _status 1, newest _updateTime
        // first.
        PagedResult<TaskInfo> pagedResult = new PagedResult<>();
        pagedResult.total = countWhere("`_status` == 1");
        pagedResult.items = queryList("`_status` == 1",
                "_updateTime DESC", "0, " + (pageIndex * 2));

        return pagedResult;
    }

    /**
     * 查询所有未暂停的任务，排除某些记录
     */
    public List<TaskInfo> queryTasksExcluding(String[] ids, int limit) {
        // Selects rows whose _pause and _status are both not 1, leaves out each listed id, and
        // returns up to limit rows. For example, ids ["a'b"] with limit 5 add and `_key` != 'a''b'
        // to the selection and pass "0, 5" to queryList.
        StringBuilder selection = new StringBuilder("`");
        selection.append("_pause").append("` != 1").
                append(" and `").append("_status").append("` != ").append(1);
        for (String id : ids) {
            //转义单引号，防止拼接进SQL时被注入
            String escapedId = String.valueOf(id).replace("'", "''");
            selection.append(" and `").append("_key").append("` !=").append(" '").append(escapedId).append("' ");
        }
        return queryList(selection.toString(), null, "0, " + limit);
    }
}
