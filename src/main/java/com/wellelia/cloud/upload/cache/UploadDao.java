/*
 * Stores upload tasks as rows of one SQLite table keyed by task id, mapping MediaItem fields to
 * columns on write and back on read. Each state change builds a small ContentValues set and passes
 * it to the inherited updateByKey. Lists and counts select on the _status column, where 1 marks a
 * finished row. The lock and database helper both come from the UploadDbManager singleton, so
 * every call here shares one read-write lock and one per-user database.
 */
package com.wellelia.cloud.upload.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.wellelia.cloud.db.dao.BaseDao;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.transfer.model.PagedResult;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UploadDao extends BaseDao {
    /**
     * Binds the base class to the _uploadTable table with _k as its key column.
     */
    protected UploadDao() {
        super("_uploadTable", "_k");
    }

    @Override
    protected ReentrantReadWriteLock getLock() {
        return UploadDbManager.getInstance().getLock();
    }

    @Override
    protected SQLiteOpenHelper getDbHelper() {
        return UploadDbManager.getInstance().getDbHelper();
    }

    /**
     * Fills only the identity, path and size columns. Progress, pause flag, status, pipe id and
     * update time are not set here, so a row inserted from these values gets the table default of
     * 0 for each. getSize is stored as _totalSize, while readTask sets the item's size from
     * _completedSize.
     */
    protected ContentValues toValues(ContentValues values, MediaItem task) {
        values.put("_k", task.getId());
        values.put("_diskFolder", task.getDirectory());
        values.put("_filePath", task.getLocalPath());
        values.put("_hardwareId", task.getAlbum());
        values.put("_printPath", task.getArtist());
        values.put("_targetName", task.getPath());
        values.put("_totalSize", task.getSize());
        values.put("_description", task.getSource());
        return values;
    }

    /**
     * Stores the pipe task id that readTask later restores into the item's kind, and stamps the
     * update time.
     */
    public int setPipeId(String id, int pipeId) {
        ContentValues values = new ContentValues();
        values.put("_pipeId", pipeId);
        values.put("_updateTime", System.currentTimeMillis());
        return updateByKey(id, values);
    }

    /**
     * Only clears the pause flag; unlike setPaused(id, false), it leaves _status as it is.
     */
    public int resume(String id) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", false);
        values.put("_updateTime", System.currentTimeMillis());
        return updateByKey(id, values);
    }

    /**
     * Status 1 is the finished value that every list and count in this class tests against.
     */
    public int markFinished(String id) {
        ContentValues values = new ContentValues();
        values.put("_status", 1);
        values.put("_updateTime", System.currentTimeMillis());
        return updateByKey(id, values);
    }

    public int updateStatus(String id, int status, long currentSize, String errorMessage) {
        ContentValues values = new ContentValues();
        values.put("_status", status);
        values.put("_completedSize", currentSize);
        // A null or empty message keeps the stored description, so an earlier message survives a
        // later update that has none.
        if (!TextUtils.isEmpty(errorMessage)) {
            values.put("_description", errorMessage);
        }
        values.put("_updateTime", System.currentTimeMillis());
        return updateByKey(id, values);
    }

    public int updateProgress(String id, long currentSize) {
        ContentValues values = new ContentValues();
        values.put("_completedSize", currentSize);
        values.put("_updateTime", System.currentTimeMillis());
        return updateByKey(id, values);
    }

    /**
     * Stores the progress and the pause flag together in one keyed update.
     */
    public int pause(String id, long currentSize) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", true);
        values.put("_completedSize", currentSize);
        values.put("_updateTime", System.currentTimeMillis());
        return updateByKey(id, values);
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, Object object) {
        return toValues(values, (MediaItem) object);
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readTask(cursor);
    }

    /**
     * Column indexes are looked up by name, so the column order in the table does not matter.
     * _totalSize goes into the constructor's total, while _completedSize becomes the item's size,
     * _pipeId its kind and _description its source. A stored _pauseByUser of 1 reads as paused;
     * any other value reads as not paused.
     */
    protected MediaItem readTask(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_k"));
        String diskPath = cursor.getString(cursor.getColumnIndex("_diskFolder"));
        String hardwareId = cursor.getString(cursor.getColumnIndex("_hardwareId"));
        String printPath = cursor.getString(cursor.getColumnIndex("_printPath"));
        String key = cursor.getString(cursor.getColumnIndex("_targetName"));
        String path = cursor.getString(cursor.getColumnIndex("_filePath"));
        String includedKeys = cursor.getString(cursor.getColumnIndex("_description"));
        long total = cursor.getLong(cursor.getColumnIndex("_totalSize"));
        long download = cursor.getLong(cursor.getColumnIndex("_completedSize"));
        boolean paused = cursor.getInt(cursor.getColumnIndex("_pauseByUser")) == 1;
        int status = cursor.getInt(cursor.getColumnIndex("_status"));
        int pipeId = cursor.getInt(cursor.getColumnIndex("_pipeId"));
        long startTime = cursor.getLong(cursor.getColumnIndex("_updateTime"));
        MediaItem item = new MediaItem(id, hardwareId, printPath, diskPath, key, path, status, total, startTime);
        item.setSize(download);
        item.setPaused(paused);
        item.setKind(pipeId);
        item.setSource(includedKeys);
        return item;
    }

    /**
     * Returns every unfinished row from the start up to page pageNo, not that page alone. The
     * limit is offset 0 with pageNo * 2 rows, so pageNo 3 yields up to 6 rows and pageNo 0 yields
     * none. total counts all unfinished rows whatever the page. No order is given, so rows come in
     * SQLite's own order.
     */
    public PagedResult<MediaItem> listUnfinishedPage(int pageNo) {
        final int itemsPerPage = 2;
        PagedResult<MediaItem> result = new PagedResult<>();
        String selection = "`_status` != 1";
        result.total = countWhere(selection);
        result.items = queryList(selection, null,
                "0, " + (pageNo * itemsPerPage));
        return result;
    }

    /**
     * Picks rows that are not paused by the user, not finished, and whose key is not in
     * excludedKeys. For excludedKeys {"a"} and limit 3, the selection is `_pauseByUser` != 1 and
     * `_status` != 1 and `_k` != 'a', with limit 0, 3. A null key becomes the text null through
     * String.valueOf.
     */
    public List<MediaItem> listUnfinishedExcept(String[] excludedKeys, int limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("`").append("_pauseByUser").append("` != 1 and ");
        sb.append("`").append("_status").append("` != ").append(1);
        for (String key : excludedKeys) {
            // Quotes are doubled so a key cannot break out of the SQL literal
            sb.append(" and `").append("_k").append("` != '").append(String.valueOf(key).replace("'", "''")).append("' ");
        }
        return queryList(sb.toString(), null, "0, " + limit);
    }

    /**
     * Unpausing also resets _status to 0, so even a finished row becomes eligible for
     * listUnfinishedExcept again; pausing leaves the status alone. Unlike pause and resume, this
     * leaves _updateTime unchanged and discards the update count.
     */
    public void setPaused(String id, boolean paused) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", paused);
        if (!paused) {
            values.put("_status", 0);
        }
        super.updateByKey(id, values);
    }

    public void setPausedWithSize(String id, boolean paused, long currentSize) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", paused);
        values.put("_completedSize", currentSize);
        if (!paused) {
            values.put("_status", 0);
        }
        super.updateByKey(id, values);
    }

    /**
     * Applies only to rows not yet finished, so resetting _status to 0 on unpause never touches
     * finished rows.
     */
    public void setAllPaused(boolean paused) {
        ContentValues values = new ContentValues();
        values.put("_pauseByUser", paused);
        if (!paused) {
            values.put("_status", 0);
        }
        super.updateRows(values, "_status != 1", null);
    }

    /**
     * As in listUnfinishedPage, the row limit grows with pageNo, but here the newest _updateTime
     * comes first.
     */
    public PagedResult<MediaItem> listFinishedPage(int pageNo) {
        final int itemsPerPage = 2;
        PagedResult<MediaItem> result = new PagedResult<>();
        String selection = "`_status` == 1";
        result.total = countWhere(selection);
        result.items = queryList(selection, "_updateTime DESC",
                "0, " + (pageNo * itemsPerPage));
        return result;
    }

    public int countUnfinished() {
        // The long count is narrowed to int.
        return (int) countWhere("_status != 1");
    }

    public int countFinished() {
        return (int) countWhere("_status = 1");
    }

    // Deletes all rows in one transaction; fails as soon as one row is not found
    public boolean deleteAll(List<MediaItem> items) {
        // Holds the write lock across the whole transaction. When a delete removes no row, the
        // loop stops and the transaction ends without being marked successful, so the deletions
        // already made in it are rolled back. An empty list commits nothing and returns true.
        boolean success = true;
        getLock().writeLock().lock();
        SQLiteDatabase db = null;
        try {
            db = getDbHelper().getWritableDatabase();
            db.beginTransaction();
            for (MediaItem item : items) {
                success = db.delete("_uploadTable", "_k = ?", new String[]{item.getId()
                }) > 0;
                if (!success) {
                    break;
                }
            }
            if (success) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            success = false;
        } finally {
            // If getWritableDatabase threw, db is still null and this call throws. The empty catch
            // swallows that, so the write lock is still released below.
            try {
                db.endTransaction();
            } catch (Exception ignored) {
            }
            getLock()
                    .writeLock().unlock();
        }
        return success;
    }
}
