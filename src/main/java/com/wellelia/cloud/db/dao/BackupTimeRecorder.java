/*
 * Stores the current time in BackupPreferences as the last backup time for albums, music or files,
 * and each of those also refreshes the general backup time.
 */
package com.wellelia.cloud.db.dao;

import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Date;

/**
 * 相册、音乐、文件备份时间
 */
public class BackupTimeRecorder {

    public static void recordUpdateTime() {
        BackupPreferences.getInstance().setBackupTime(new Date().getTime());
    }

    public static void recordAlbumTime() {
        BackupPreferences.getInstance().setBackupAlbumTime(new Date().getTime());
        // A second Date is taken here, so the general time can be slightly later than the specific
        // one.
        recordUpdateTime();
    }

    public static void recordMusicTime() {
        BackupPreferences.getInstance().setBackupMusicTime(new Date().getTime());
        recordUpdateTime();
    }

    public static void recordFileTime() {
        BackupPreferences.getInstance().setBackupFileTime(new Date().getTime());
        recordUpdateTime();
    }
}
