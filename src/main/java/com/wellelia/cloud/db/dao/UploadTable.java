/*
 * Maps LocalFileItem upload records to rows of _uploadTable keyed by _k, and back, for the base
 * class through toContentValues and fromCursor. It keeps the download table's status rules, where
 * status 1 is finished, and adds a _pipeId column that updatePipeId sets, toTask reads into the
 * item's kind, and any write of status 1 resets to 0. deleteTasks removes a batch in one
 * transaction under the manager's write lock.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.PagedResult;

import java.util.ArrayList;
import java.util.List;

public class UploadTable extends BaseTable<LocalFileItem> {
    
    public UploadTable(DatabaseManager dbManager) {
        super(dbManager, "_uploadTable", "_k");
    }

    /**
     * Only these six columns come from the item; status, _completedSize, _pauseByUser, _pipeId and
     * _updateTime are left out and, in this class, change through the update methods below.
     */
    protected ContentValues toValues(ContentValues contentValues, LocalFileItem item) {
        contentValues.put("_k", item.getId());
        contentValues.put("_diskFolder", item.getDirectory());
        contentValues.put("_filePath", item.getLocalPath());
        contentValues.put("_targetName", item.getDisplayName());
        contentValues.put("_totalSize", item.getSize());
        contentValues.put("_description", item.getSource());
        return contentValues;
    }

    @Override
    protected ContentValues toContentValues(ContentValues contentValues, LocalFileItem item) {
        return toValues(contentValues, item);
    }

    /**
     * Counts rows whose status is not 1 while holding the manager's read lock; only total is
     * filled in.
     */
    public PagedResult<LocalFileItem> queryUnfinished() {
        getDbManager().getLock().readLock().lock();
        try {
            getDbManager().getDbHelper().getReadableDatabase();
            PagedResult<LocalFileItem> paged = new PagedResult<>();
            paged.total = countWhere(UNFINISHED_WHERE);
            return paged;
        } finally {
            getDbManager().getLock().readLock().unlock();
        }
    }

    /**
     * The count and the list of at most maxSize newest finished rows are read under one read lock,
     * so writers holding the write lock cannot run between them; with a count of zero the list is
     * not queried.
     */
    public PagedResult<LocalFileItem> queryFinished(int maxSize) {
        getDbManager().getLock().readLock().lock();
        try {
            getDbManager().getDbHelper().getReadableDatabase();
            PagedResult<LocalFileItem> paged = new PagedResult<>();
            paged.total = countWhere(FINISHED_WHERE);
            if (paged.total > 0) {
                paged.items = queryFinishedRecent(maxSize);
            }
            return paged;
        } finally {
            getDbManager().getLock().readLock().unlock();
        }
    }

    /**
     * completeSize is read from _totalSize and given to the constructor, while offset comes from
     * _completedSize and is set through setSize; _pipeId goes to setKind, and _pauseByUser reads 1
     * as true.
     */
    protected LocalFileItem toTask(Cursor cursor) {
        LocalFileItem item;
        String id = cursor.getString(cursor.getColumnIndex("_k"));
        String dir = cursor.getString(cursor.getColumnIndex("_diskFolder"));
        String targetName = cursor.getString(cursor.getColumnIndex("_targetName"));
        String localPath = cursor.getString(cursor.getColumnIndex("_filePath"));
        String description = cursor.getString(cursor.getColumnIndex("_description"));
        long completeSize = cursor.getLong(cursor.getColumnIndex("_totalSize"));
        long offset = cursor.getLong(cursor.getColumnIndex("_completedSize"));
        boolean pauseByUser = cursor.getInt(cursor.getColumnIndex("_pauseByUser")) == 1;
        int status = cursor.getInt(cursor.getColumnIndex("_status"));
        int pipeId = cursor.getInt(cursor.getColumnIndex("_pipeId"));
        long updateTime = cursor.getLong(cursor.getColumnIndex("_updateTime"));

        item = new LocalFileItem(id, dir, targetName, localPath, status, completeSize, updateTime);
        item.setSize(offset);
        item.setPaused(pauseByUser);
        item.setKind(pipeId);
        item.setSource(description);
        return item;
    }

    public ArrayList<LocalFileItem> queryUnfinishedWithLimit(String limit) {
        return queryList(UNFINISHED_WHERE, null, limit);
    }

    public void updatePipeId(String id, int pipeId) {
        ContentValues values = new ContentValues();
        values.put("_pipeId", pipeId);
        super.updateByKey(id, values);
    }

    /**
     * Writing status 1 also resets _pipeId to 0. Example: updateStatusTime(id, 1, t) sets status
     * 1, _updateTime t and _pipeId 0, while status 5 would leave _pipeId as it was.
     */
    public void updateStatusTime(String id, int status, long updateTime) {
        ContentValues values = new ContentValues();
        values.put("_status", status);
        values.put("_updateTime", updateTime);
        if (status == 1) {
            values.put("_pipeId", 0);
        }
        super.updateByKey(id, values);
    }

    /**
     * Same _pipeId reset as updateStatusTime when status is 1; other statuses keep the current
     * _pipeId.
     */
    public void updateProgress(String id, int status, long completeSize, String description, long updateTime) {
        ContentValues values = new ContentValues();
        values.put("_status", status);
        values.put("_completedSize", completeSize);
        values.put("_description", description);
        values.put("_updateTime", updateTime);
        if (status == 1) {
            values.put("_pipeId", 0);
        }
        super.updateByKey(id, values);
    }

    public void updateTargetName(String id, String targetName) {
        ContentValues values = new ContentValues();
        values.put("_targetName", targetName);
        super.updateByKey(id, values);
    }

    /**
     * Unpausing resets status to 0, which RESUMABLE_WHERE accepts; pausing keeps the status.
     */
    public void updatePauseByUser(String id, boolean pause) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", pause);
        if (!pause) {
            values.put("_status", 0);
        }
        super.updateByKey(id, values);
    }

    public void updatePauseAndSize(String id, boolean pause, long completeSize) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", pause);
        values.put("_completedSize", completeSize);
        if (!pause) {
            values.put("_status", 0);
        }
        super.updateByKey(id, values);
    }

    /**
     * Covers every row whose status is not 1; unpausing sets each to status 0, so rows at -99 or
     * any other unfinished status become resumable again.
     */
    public void updatePausedAll(boolean pause) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", pause);
        if (!pause) {
            values.put("_status", 0);
        }
        super.updateRows(values, UNFINISHED_WHERE, null);
    }

    @Override
    protected LocalFileItem fromCursor(Cursor cursor) {
        return toTask(cursor);
    }

    public ArrayList<LocalFileItem> queryResumable(int maxSize) {
        return queryList(RESUMABLE_WHERE, null, String.valueOf(maxSize));
    }

    // Deletes all tasks in one transaction; nothing is committed if any row is missing.
    public boolean deleteTasks(List<LocalFileItem> tasks) {
        // Example: for ids x and y where y has no row, x is deleted, the loop stops at y and the
        // transaction rolls back, so x stays and false is returned; an exception also returns
        // false with nothing committed.
        getDbManager().getLock().writeLock().lock();
        boolean result = true;
        try {
            SQLiteDatabase db = getDbManager().getDbHelper().getWritableDatabase();
            try {
                db.beginTransaction();
                for (LocalFileItem task : tasks) {
                    int row = db.delete("_uploadTable", "_k = ?",
                            new String[] {task.getId()});
                    if (row <= 0) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                result = false;
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        } finally {
            getDbManager().getLock().writeLock().unlock();
        }
        return result;
    }

    public ArrayList<LocalFileItem> queryFinishedRecent(int maxSize) {
        return queryList(FINISHED_WHERE, "_updateTime DESC", String.valueOf(maxSize));
    }

    private static final String UNFINISHED_WHERE = "_status != 1";

    private static final String FINISHED_WHERE = "_status = 1";

    /**
     * Example: status 0 with pause 0 matches; status -99, status 1 or a paused row does not.
     */
    private static final String RESUMABLE_WHERE = "_status != 1 and _status != -99 and _pauseByUser = 0";

}
