/*
 * Backup entry of type 2, which keeps the full local parent path remotely, so it needs no folder
 * name.
 */
package com.wellelia.cloud.transfer.model;

/**
 * [描述]	手机备份-文件备份项目
 */
public class FileBackupItem extends BackupItem {
    public FileBackupItem(String localPath) {
        super(2, localPath,  null);
    }

    public FileBackupItem(String uuid, String name, String localPath, int state) {
        super(2, uuid, name, localPath, state,  null);
    }
}
