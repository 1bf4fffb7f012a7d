/*
 * Holds the one read-write lock, database helper and DAO that the upload cache shares, all created
 * together on the first getInstance call. The user id is read once, in the constructor, so the
 * database file stays tied to whichever user was current at that first call.
 */
package com.wellelia.cloud.upload.cache;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UploadDbManager {
    private static UploadDbManager instance;
    private ReentrantReadWriteLock lock;
    private UploadDbHelper dbHelper;
    private UploadDao uploadDao;

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static UploadDbManager getInstance() {
        if (instance == null) {
            instance = new UploadDbManager();
        }
        return instance;
    }

    public UploadDbManager() {
        lock = new ReentrantReadWriteLock();
        uploadDao = new UploadDao();
        // One database file per user
        dbHelper = new UploadDbHelper(ArsCloudApplication.getInstance(), AccountPreferences.getInstance().getUserId());
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public UploadDbHelper getDbHelper() {
        return dbHelper;
    }

    public UploadDao getUploadDao() {
        return uploadDao;
    }
}
