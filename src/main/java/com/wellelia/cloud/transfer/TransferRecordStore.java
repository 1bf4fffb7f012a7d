/*
 * Keeps transfer task records in two stores, an in-memory FileTaskCache and the database task DAO,
 * guarded by one read-write lock. Queries take the read lock and, except loadPage, read the
 * database alone. Updates take the write lock and apply each change to the cache and then to the
 * database, so no reader sees one changed without the other. Bulk deletes and inserts touch only
 * the database, except removeRecords and removeAll, which also empty the whole cache.
 */
package com.wellelia.cloud.transfer;

import com.wellelia.cloud.cache2.AbstractCache;
import com.wellelia.cloud.cache2.FileTaskCache;
import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TransferRecordStore {
    private FileTaskCache dao;
    private DatabaseManager database;
    /**
     * One lock covers both stores; getLock exposes it so callers can hold it across several calls.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public TransferRecordStore(DatabaseManager db) {
        this.database = db;
        // The cache is built over the same database manager passed to the constructor.
        this.dao = new FileTaskCache(getDatabase());
    }

    private DatabaseManager getDatabase() {
        return database;
    }

    /**
     * Items are loaded from the cache only when the database count is above zero. Otherwise the
     * result is returned as queryUnfinished built it.
     */
    public PagedResult<RemoteFileItem> loadPage(int pageSize) {
        try {
            getLock().readLock().lock();
            // The count query and the cache read both run under the read lock, so no write can
            // slip in between them.
            PagedResult<RemoteFileItem> pages = getDatabase().getTaskDao().queryUnfinished();
            if (pages.total > 0) {
                pages.items = ((AbstractCache) dao).loadItems(pageSize);
            }
            return pages;
        } finally {
            getLock().readLock().unlock();
        }
    }

    public PagedResult<RemoteFileItem> peekPage(int pageSize) {
        try {
            getLock().readLock().lock();
            return getDatabase().getTaskDao().queryFinished(pageSize);
        } finally {
            getLock().readLock().unlock();
        }
    }

    /**
     * Offset and length are joined as text, e.g. offset 20 and length 10 give "20, 10", passed as
     * the third argument with null for the first two.
     */
    public List<RemoteFileItem> queryRange(int offset, int length) {
        try {
            getLock().readLock().lock();
            return getDatabase().getTaskDao().queryList(null, null, offset + ", " + length);
        } finally {
            getLock().readLock().unlock();
        }
    }

    public List<RemoteFileItem> listPage(int pageSize) {
        try {
            getLock().readLock().lock();
            return getDatabase().getTaskDao().queryResumable(pageSize);
        } finally {
            getLock().readLock().unlock();
        }
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public void updateName(String key, String name) {
        try {
            getLock().writeLock().lock();
            dao.updateName(key, name);
            getDatabase().getTaskDao().updateTargetName(key, name);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void updateSize(String key, long size) {
        try {
            getLock().writeLock().lock();
            dao.updateProgress(key, size);
            getDatabase().getTaskDao().markErrored(key, size);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void updateFlag(String key, boolean enabled) {
        try {
            getLock().writeLock().lock();
            dao.updateExist(key, enabled);
            getDatabase().getTaskDao().updatePauseByUser(key, enabled);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * Sets the flag on every cached item and every database row in one write-locked step.
     */
    public void setPaused(boolean exist) {
        try {
            getLock().writeLock().lock();
            ((AbstractCache) dao).setAllExist(exist);
            getDatabase().getTaskDao().updatePausedAll(exist);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void updateFlagAt(String key, boolean enabled, long onTime) {
        try {
            getLock().writeLock().lock();
            dao.updateExistAndTime(key, enabled, onTime);
            getDatabase().getTaskDao().updatePauseAndSize(key, enabled, onTime);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * Runs markCompleted on the database, then removeItem on the cache, and returns the cache's
     * result.
     */
    public RemoteFileItem markFinished(String key, long size) {
        try {
            getLock().writeLock().lock();
            getDatabase().getTaskDao().markCompleted(key, size);
            return dao.removeItem(key, size);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public void updateRecord(String key, int status, long totalSize, String name, long lastTime) {
        try {
            getLock().writeLock().lock();
            dao.updateTask(key, status, totalSize, name, lastTime);
            getDatabase().getTaskDao().updateProgress(key, status, totalSize, name, lastTime);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * Deletes only database rows; cached entries for those items stay.
     */
    public boolean deleteRecords(List<RemoteFileItem> videos) {
        try {
            getLock().writeLock().lock();
            return getDatabase().getTaskDao().deleteTasks(videos);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * Clears the entire cache, not just the listed items, before deleting the listed rows.
     */
    public boolean removeRecords(List<RemoteFileItem> videos) {
        try {
            getLock().writeLock().lock();
            dao.clear();
            return getDatabase().getTaskDao().deleteTasks(videos);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    public boolean removeAll() {
        try {
            getLock().writeLock().lock();
            dao.clear();
            return getDatabase().getTaskDao().clearAll();
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * Inserts go only to the database; the cache is not filled here.
     */
    public boolean addAll(List<RemoteFileItem> items) {
        try {
            getLock().writeLock().lock();
            return getDatabase().getTaskDao().insertAll(items);
        } finally {
            getLock().writeLock().unlock();
        }
    }
}
