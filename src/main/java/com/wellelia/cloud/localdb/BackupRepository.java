/*
 * Instance wrapper over the CloudDatabase singleton for backup records, using BackupType to choose
 * which kind of backup a query or replacement touches.
 */
package com.wellelia.cloud.localdb;

import com.wellelia.cloud.domain.BackupBean;

import java.util.List;

public class BackupRepository {
	public List<BackupBean> getBackups(BackupType type) {
		return CloudDatabase.getInstance().getBackupsByType(type);
	}

	public void updateBackup(long id, BackupBean bean, BackupType type) {
		// The id, bean and type all go to updateBackupTime.
		CloudDatabase.getInstance().updateBackupTime(id, bean, type);
	}

	public void saveBackup(BackupBean bean) {
		// Always goes to addPhotoBackup, whatever kind of backup the bean holds.
		CloudDatabase.getInstance().addPhotoBackup(bean);
	}

	public void saveBackups(List<BackupBean> beans) {
		CloudDatabase.getInstance().saveFileBackups(beans);
	}

	public boolean replaceBackups(List<BackupBean> fileBackups, BackupType type) {
		// Returns the boolean reported by the database's replaceBackups for this type.
		return CloudDatabase.getInstance().replaceBackups(fileBackups, type);
	}

	public boolean deleteBackups(List<BackupBean> audioBackups) {
		// Delegates to removeFileBackups and returns its result.
		return CloudDatabase.getInstance().removeFileBackups(audioBackups);
	}

	/**
	 * The three kinds of backup that getBackups, updateBackup and replaceBackups accept.
	 */
	public static enum BackupType {
		photo,
		file,
		audio
	}

}
