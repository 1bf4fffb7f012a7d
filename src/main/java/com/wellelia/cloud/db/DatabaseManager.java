/*
 * Builds and holds, per user and device, the transfer database helper and one DAO per table, and
 * hands them out through getters. The five transfer and backup DAOs receive this manager. The
 * preview DAO gets its own PreviewDbHelper, so previews live in a separate database file.
 */
package com.wellelia.cloud.db;

import android.content.Context;

import com.wellelia.cloud.db.dao.AlbumDao;
import com.wellelia.cloud.db.dao.DownloadTable;
import com.wellelia.cloud.db.dao.FileDao;
import com.wellelia.cloud.db.dao.MusicDao;
import com.wellelia.cloud.db.dao.PreviewTable;
import com.wellelia.cloud.db.dao.UploadTable;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 数据库管理
 */
public class DatabaseManager {

    /**
     * One read/write lock per manager, handed out through getLock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private BackupDbHelper dbHelper;

    //下载
    private DownloadTable taskDao;

    //上传
    private UploadTable uploadDao;

    //预览
    private PreviewTable previewDao;

    //相册
    private AlbumDao albumDao;

    //音乐
    private MusicDao musicDao;

    //文件
    private FileDao fileDao;

    public DatabaseManager(Context context, String userId, String deviceId) {

        // The helper is created before the DAOs that receive this manager.
        dbHelper = new BackupDbHelper(context, userId, deviceId);
        taskDao = new DownloadTable(this);
        uploadDao = new UploadTable(this);
        // Built from a second helper rather than from this manager.
        previewDao = new PreviewTable(new PreviewDbHelper(context, userId, deviceId));
        albumDao = new AlbumDao(this);
        musicDao = new MusicDao(this);
        fileDao = new FileDao(this);
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public BackupDbHelper getDbHelper() {
        return dbHelper;
    }

    public DownloadTable getTaskDao() {
        return taskDao;
    }

    public UploadTable getUploadDao() {
        return uploadDao;
    }

    public PreviewTable getPreviewDao() {
        return previewDao;
    }

    public AlbumDao getAlbumDao() {
        return albumDao;
    }

    public MusicDao getMusicDao() {
        return musicDao;
    }

    public FileDao getFileDao() {
        return fileDao;
    }
}
