/*
 * Keeps the upload task table of a DatabaseManager and a MusicCache built over that same
 * DatabaseManager in step, all behind one ReentrantReadWriteLock. Readers take the shared read
 * lock and every mutating call takes the exclusive write lock, so a write that touches both the
 * cache and the table finishes both before any other reader or writer proceeds. Most setters
 * update the cache first and then the table. saveAll, deleteItems, loadPage and listRecords use
 * only the table, while queryPage combines the table's total with items from the cache.
 */
package com.wellelia.cloud.transfer;

import com.wellelia.cloud.cache2.MusicCache;
import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.PagedResult;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TaskStore {
    private DatabaseManager store;
    private MusicCache recordCache;

    /**
     * The lock is public so callers can hold it across several calls. Because it is reentrant, a
     * thread holding the write lock may call any method here. A thread holding only the read lock
     * blocks forever if it calls a write method, since ReentrantReadWriteLock never upgrades a
     * read lock to a write lock.
     */
    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();


    public TaskStore(DatabaseManager dataStore) {
        this.store = dataStore;
        // The cache is built from the same DatabaseManager as the table, so both serve the
        // database of one account.
        recordCache = new MusicCache(dataStore);
    }

    private DatabaseManager getStore() {
        return store;
    }

    /**
     * The total comes from the table. Items are loaded from the cache for this position only when
     * the total is positive; otherwise they stay as queryUnfinished left them.
     */
    public PagedResult<LocalFileItem> queryPage(int position) {
        PagedResult<LocalFileItem> result = null;
        try {
            getLock().readLock().lock();
            result = getStore().getUploadDao().queryUnfinished();
            if (result.total > 0) {
                result.items = recordCache.loadItems(position);
            }
            return result;
        } finally {
            getLock().readLock().unlock();
        }
    }


    /**
     * Marks the row finished (status 1) at this time and returns what the cache removes for this
     * token and flag.
     */
    public LocalFileItem markFinished(String token, long flag) {
        try {
            getLock().writeLock().lock();
            // The row is marked in the table before the cache entry is removed, and both steps run
            // under the write lock, so queryPage never sees one step done without the other.
            getStore().getUploadDao().updateStatusTime(token, 1, flag);
            return recordCache.removeItem(token, flag);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void setIntValue(String token, int uid) {
        try {
            getLock().writeLock().lock();
            // Cache and table receive the same token and id, so a reader holding the read lock
            // sees either both old values or both new ones.
            recordCache.updatePipeId(token, uid);
            getStore().getUploadDao().updatePipeId(token, uid);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void saveRecord(String token, int taskId, long flag, String owner, long targetAlbum) {
        try {
            getLock().writeLock().lock();
            recordCache.updateTask(token, taskId, flag, owner, targetAlbum);
            getStore().getUploadDao().updateProgress(token, taskId, flag, owner, targetAlbum);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void setStringValue(String token, String value) {
        try {
            getLock().writeLock().lock();
            recordCache.updateName(token, value);
            getStore().getUploadDao().updateTargetName(token, value);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void setBooleanValue(String token, boolean flag) {
        try {
            getLock().writeLock().lock();
            recordCache.updateExist(token, flag);
            getStore().getUploadDao().updatePauseByUser(token, flag);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void saveBoolean(String token, boolean flag, long timeStamp) {
        try {
            getLock().writeLock().lock();
            recordCache.updateExistAndTime(token, flag, timeStamp);
            getStore().getUploadDao().updatePauseAndSize(token, flag, timeStamp);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void setFlag(boolean flag) {
        try {
            getLock().writeLock().lock();
            // The flag is applied to every cached entry and every row at once, with no token
            // filter.
            recordCache.setAllExist(flag);
            getStore().getUploadDao().updatePausedAll(flag);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public boolean saveAll(List<LocalFileItem> localFileItems) {
        try {
            getLock().writeLock().lock();
            // Only the table receives the new rows; the cache is not touched here.
            return getStore().getUploadDao().insertAll(localFileItems);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public boolean deleteItems(List<LocalFileItem> localFileItems) {
        try {
            getLock().writeLock().lock();
            return getStore().getUploadDao().deleteTasks(localFileItems);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public PagedResult<LocalFileItem> loadPage(int pageIndex) {
        try {
            getLock().readLock().lock();
            // Finished rows are read straight from the table; the cache is not consulted.
            return getStore().getUploadDao().queryFinished(pageIndex);
        } finally {
            getLock().readLock().unlock();
        }
    }



    public boolean clear() {
        try {
            getLock().writeLock().lock();
            recordCache.clear();
            // The return value reflects only the table clear; the cache is emptied either way.
            return getStore().getUploadDao().clearAll();
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public boolean replaceAll(List<LocalFileItem> localFileItems) {
        try {
            // Clearing and inserting under one write lock means no reader sees the empty table
            // between the two steps. The result of clearAll is ignored, so the return value
            // reports only the insert.
            getLock().writeLock().lock();
            recordCache.clear();
            getStore().getUploadDao().clearAll();
            return getStore().getUploadDao().insertAll(localFileItems);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public List<LocalFileItem> listRecords(int pageNumber) {
        try {
            getLock().readLock().lock();
            return getStore().getUploadDao().queryResumable(pageNumber);
        } finally {
            getLock().readLock().unlock();
        }
    }
}
