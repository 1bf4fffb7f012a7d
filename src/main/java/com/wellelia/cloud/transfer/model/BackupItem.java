/*
 * Backup entry for a local phone file whose remote directory comes from its type, the device name,
 * the session's language strings and the local folder. Both constructors compute that directory
 * once with buildBackupPath and pass it to LocalFileItem as its directory, so it is fixed at
 * construction. type and folderName are only kept for later reads.
 */
package com.wellelia.cloud.transfer.model;

import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import java.io.File;

/**
 * [描述]	手机备份项
 */
public class BackupItem extends LocalFileItem {
    private final int type;
    private final String folderName;

    public BackupItem(int type, String localPath, String folderName) {
        super(buildBackupPath(type, localPath, folderName), localPath);
        this.type = type;
        this.folderName = folderName;
    }

    public BackupItem(int type, String id, String name, String localPath, int state, String folderName) {
        super(id, buildBackupPath(type, localPath, folderName), name, localPath, state, 0L, 0L);
        this.type = type;
        this.folderName = folderName;
    }

    // 生成备份文件在远端的目录路径
    public static String buildBackupPath(int type, String localPath, String folderName) {
        String deviceName = DeviceInfo.getDeviceName();
        // Without language info every type falls back to one fixed default folder under the device
        // name, and localPath and folderName are ignored.
        if (BackupPreferences.getInstance().getSessionBean().getLanguageinfo() == null) {
            return "/手机备份/" + deviceName + "/缺省目录";
        }
        StringBuilder sb = new StringBuilder("/");
        sb.append(BackupPreferences.getInstance().getSessionBean().getLanguageinfo().getMobileinfo().getMobile_backup());
        sb.append("/");
        sb.append(deviceName);
        sb.append("/");
        // For types 0, 1 and 2, localPath must have a parent directory, because the parent File is
        // dereferenced below.
        File dirFile = new File(localPath).getParentFile();
        String abPath;
        switch (type) {
            case 0: // 相册
                abPath = BackupPreferences.getInstance().getSessionBean().getLanguageinfo().getMobileinfo().getAlbum_backup();
                break;
            case 1: // 音乐
                abPath = BackupPreferences.getInstance().getSessionBean().getLanguageinfo().getMobileinfo().getMusic_backup();
                break;
            case 2: // 文件，保留完整本地目录
                sb.append(BackupPreferences.getInstance().getSessionBean().getLanguageinfo().getMobileinfo().getFile_backup());
                sb.append(dirFile.getAbsolutePath());
                return sb.toString();
            default:
                return sb.toString();
        }
        // Album and music paths end in <folder>/<parent dir name>(<folderName>); for example,
        // /sdcard/DCIM/Camera/a.jpg with folderName Camera gives .../Camera(Camera).
        sb.append(abPath);
        sb.append("/");
        sb.append(dirFile.getName());
        sb.append("(");
        sb.append(folderName);
        sb.append(")");
        return sb.toString();
    }

    public int getType() {
        return type;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * The suffix keeps its dot, so a.JPG gives .JPG; a name without a dot passes null to
     * MediaTypes.getCategory.
     */
    public int getMimeType() {
        String name = getName();
        String suffix = null;
        int index = name.lastIndexOf(".");
        if (index != -1) {
            suffix = name.substring(index, name.length());
        }
        return MediaTypes.getCategory(suffix);
    }
}
