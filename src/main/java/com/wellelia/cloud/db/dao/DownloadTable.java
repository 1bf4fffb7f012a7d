/*
 * Maps RemoteFileItem download records to rows of _downloadTable keyed by _k, and back. toValues
 * and toTask define the column mapping that the base class uses through toContentValues and
 * fromCursor. The query helpers combine countWhere and queryList with three status filters, where
 * status 1 marks a finished row. Each update helper writes only the columns it names through
 * updateByKey or updateRows.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadTable extends BaseTable<RemoteFileItem> {

    public DownloadTable(DatabaseManager dbManager) {
        super(dbManager, "_downloadTable",
                "_k");
    }

    /**
     * Column names do not follow the getter names: _completedSize takes getTotalSize(), _totalSize
     * takes getSize(), _targetName takes getPath() and _updateTime takes getTransferred(). toTask
     * reads the same columns back, so a change here must be mirrored there.
     */
    protected ContentValues toValues(ContentValues contentValues,
            RemoteFileItem item) {
        contentValues.put("_k", item.getId());
        contentValues.put("_completedSize",
                item.getTotalSize());
        contentValues.put("_diskPath",
                item.getRemotePath());
        contentValues.put("_modifiedTime",
                item.getExtra());
        contentValues.put("_targetName",
                item.getPath());
        contentValues.put("_pauseByUser",
                item.isPaused());
        contentValues.put("_status", item.getState());
        contentValues.put("_targetPath",
                item.getDirPath());
        contentValues.put("_description",
                item.getSource());
        contentValues.put("_totalSize", item.getSize());
        contentValues
                .put("_updateTime", item.getTransferred());
        return contentValues;
    }

    @Override
    protected ContentValues toContentValues(ContentValues contentValues,
            RemoteFileItem item) {
        return toValues(contentValues, item);
    }

    /**
     * getColumnIndex returns -1 for a name missing from the result set, so every column read here
     * must be queried. _totalSize feeds the constructor argument named totalSize, while
     * _completedSize and _description are applied afterwards through setSize and setSource;
     * _pauseByUser was stored from a boolean as an integer, so 1 reads as true.
     */
    protected RemoteFileItem toTask(Cursor cursor) {
        RemoteFileItem task;
        String id = cursor.getString(cursor
                .getColumnIndex("_k"));
        String remotePath = cursor.getString(cursor
                .getColumnIndex("_diskPath"));
        String modifiedTime = cursor.getString(cursor
                .getColumnIndex("_modifiedTime"));
        String targetDir = cursor.getString(cursor
                .getColumnIndex("_targetPath"));
        String targetName = cursor.getString(cursor
                .getColumnIndex("_targetName"));
        String description = cursor.getString(cursor
                .getColumnIndex("_description"));
        long completeSize = cursor.getLong(cursor
                .getColumnIndex("_completedSize"));
        long totalSize = cursor.getLong(cursor
                .getColumnIndex("_totalSize"));
        boolean pauseByUser = cursor.getInt(cursor
                .getColumnIndex("_pauseByUser")) == 1;
        int status = cursor.getInt(cursor
                .getColumnIndex("_status"));
        long updateTime = cursor.getLong(
                cursor.getColumnIndex("_updateTime"));

        task = new RemoteFileItem(id, remotePath, modifiedTime, targetDir,
                targetName, pauseByUser, status, totalSize, updateTime);

        task.setSize(completeSize);
        task.setSource(description);
        return task;
    }

    /**
     * Fills in only the count of rows whose status is not 1; items stays as PagedResult creates
     * it, so callers needing the rows use queryUnfinishedWithLimit.
     */
    public PagedResult<RemoteFileItem> queryUnfinished() {
        PagedResult<RemoteFileItem> paged = new PagedResult<>();
        paged.total = countWhere(UNFINISHED_WHERE);
        return paged;
    }

    /**
     * Counts finished rows first, and lists at most maxSize of them, newest _updateTime first,
     * only when that count is above zero; with no finished rows the second query is skipped.
     */
    public PagedResult<RemoteFileItem> queryFinished(int maxSize) {
        PagedResult<RemoteFileItem> paged = new PagedResult<>();
        paged.total = countWhere(FINISHED_WHERE);
        if (paged.total > 0) {
            paged.items = queryFinishedRecent(maxSize);
        }
        return paged;
    }

    public ArrayList<RemoteFileItem> queryUnfinishedWithLimit(String limit) {
        return queryList(UNFINISHED_WHERE, null, limit);
    }

    public void updateProgress(String id, int status, long completeSize,
            String description, long updateTime) {

        ContentValues values = new ContentValues();
        values.put("_status", status);
        values.put("_completedSize", completeSize);
        values.put("_description", description);
        values.put("_updateTime", updateTime);
        super.updateByKey(id, values);
    }

    /**
     * Writes status 11 with the progress reached; since 11 is not 1 the row stays unfinished, and
     * it stays resumable unless the user has paused it.
     */
    public void markErrored(String id, long completeSize) {
        ContentValues values = new ContentValues();
        values.put("_status",
                11);
        values.put("_completedSize", completeSize);
        super.updateByKey(id, values);
    }

    public void updateTargetName(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("_targetName", name);
        super.updateByKey(id, values);
    }

    /**
     * Unpausing also resets _status to 0; pausing leaves the status as it is. Example: a row with
     * status -99 and pause 1, after updatePauseByUser(id, false), has status 0 and pause 0 and is
     * returned by queryResumable.
     */
    public void updatePauseByUser(String id, boolean pause) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", pause);
        if (!pause) {
            values.put("_status",
                    0);
        }
        super.updateByKey(id, values);
    }

    public void updatePauseAndSize(String id, boolean pause, long completeSize) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", pause);
        values.put("_completedSize", completeSize);
        if (!pause) {
            values.put("_status",
                    0);
        }
        super.updateByKey(id, values);
    }

    /**
     * Applies the same pause rule to every row whose status is not 1, so finished rows are never
     * touched.
     */
    public void updatePausedAll(boolean pause) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", pause);
        if (!pause) {
            values.put("_status",
                    0);
        }
        super.updateRows(values, UNFINISHED_WHERE, null);
    }

    @Override
    protected RemoteFileItem fromCursor(Cursor cursor) {
        return toTask(cursor);
    }

    public ArrayList<RemoteFileItem> queryResumable(int maxSize) {
        return queryList(RESUMABLE_WHERE, null, String.valueOf(maxSize));
    }

    /**
     * Status 1 is what FINISHED_WHERE matches, so the row moves to the finished list, ordered
     * there by this updateTime.
     */
    public void markCompleted(String id, long updateTime) {
        ContentValues values = new ContentValues();
        values.put("_status",
                1);
        values.put("_updateTime", updateTime);
        super.updateByKey(id, values);
    }

    // Deletes all tasks in one transaction; nothing is committed if any row is missing.
    public boolean deleteTasks(List<RemoteFileItem> tasks) {
        getDbManager().getLock().writeLock().lock();
        boolean result = true;
        try {
            SQLiteDatabase db = getDbManager().getDbHelper()
                    .getWritableDatabase();
            try {
                // Example: with ids a, b, c where b has no row, a is deleted, the loop stops at b,
                // c is never tried and endTransaction rolls back a's delete; an empty list commits
                // an empty transaction and returns true.
                db.beginTransaction();

                for (RemoteFileItem task : tasks) {
                    int row = db.delete("_downloadTable",
                            "_k = ?", new String[] { task.getId() });
                    if (row <= 0) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // An exception also reports false, and because the transaction was never marked
                // successful, endTransaction undoes every delete made so far.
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

    public ArrayList<RemoteFileItem> queryFinishedRecent(int maxSize) {
        return queryList(FINISHED_WHERE,
                "_updateTime DESC",
                String.valueOf(maxSize));
    }

    /**
     * Status 1 is the only finished value; any other status, including 0, 11 and -99, counts as
     * unfinished.
     */
    private static final String UNFINISHED_WHERE = "_status != 1";

    private static final String FINISHED_WHERE = "_status = 1";

    /**
     * Example: status 11 with pause 0 matches; status 0 with pause 1 does not; status -99 never
     * matches, whatever the pause flag.
     */
    private static final String RESUMABLE_WHERE = "_status != 1 and _status != -99 and _pauseByUser = 0";

}
