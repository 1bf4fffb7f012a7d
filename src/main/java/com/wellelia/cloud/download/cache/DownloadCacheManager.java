package com.wellelia.cloud.download.cache;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 缓存管理器
 */
public class DownloadCacheManager {
    private static DownloadCacheManager instance;
    private ReentrantReadWriteLock lock;//下载任务表共用的读写锁
    private DownloadDbHelper dbHelper;
    private DownloadTaskDao taskDao;

    public DownloadCacheManager() {
        lock = new ReentrantReadWriteLock();
        taskDao = new DownloadTaskDao();
        // The database file is named after the user id read here, and the singleton is built only
        // once, so the helper stays bound to the user signed in at that moment.
        dbHelper = new DownloadDbHelper(ArsCloudApplication.getInstance(), AccountPreferences.getInstance().getUserId());
    }

    /**
     * One instance for all threads: a second one, made by a thread that raced the first, would
     * hand the DAO another lock than the one it took.
     */
    public static synchronized DownloadCacheManager getInstance() {
        if (instance == null)
            instance = new DownloadCacheManager();
        return instance;
    }

    /**
     * DownloadTaskDao takes its lock from here, so every access to the task table goes through
     * this one lock.
     */
    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public DownloadDbHelper getDbHelper() {
        return dbHelper;
    }

    public DownloadTaskDao getTaskDao() {
        return taskDao;
    }
}
