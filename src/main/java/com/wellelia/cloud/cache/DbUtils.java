/*
 * Builds the SQLite file names and the temp directory path used by the cache layer, and removes a
 * database together with its side files. clearDatabase resolves a name to the app's database path
 * and hands it to deleteDbFiles, which tries every deletion and reports whether any of them
 * succeeded.
 */
package com.wellelia.cloud.cache;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.util.Logger2;

import java.io.File;
import java.io.FileFilter;

/**
 * 数据库相关的工具类
 */
public class DbUtils {
	
	/**
	 * 返回数据库版本号
	 */
	public static int getDbVersion() {
		return 4;
	}
	
	/**
	 * 获取数据库文件名
	 * @param account	账号
	 * @return	返回文件名
	 */
	public static String getDbFileName(String account) {
		return "ars_" + account + ".db";
	}
	
	/**
	 * 获取用户数据库文件名
	 * @param account	账号
	 * @param pcsId		pcs id
	 */
	public static String getUserDbFileName(String account, String pcsId) {
		// Account and pcs id are joined with underscores, e.g. account u1 and pcsId p9 give
		// ars_u1_p9.db; the trans and preview names below add only a prefix to the same pattern.
		return "ars_" + account + "_" + pcsId + ".db";
	}
	
	/**
	 * 获取传输的数据库文件名
	 */
	public static String getTransDbFileName(String account, String pcsId) {
		return "ars_trans_" + account + "_" + pcsId + ".db";
	}
	
	/**
	 * 获取预览的数据库文件名
	 */
	public static String getPreviewDbFileName(String account, String pcsId) {
		return "ars_preview_" + account + "_" + pcsId + ".db";
	}
	
	/**
	 * 获取临时文件目录
	 */
	public static String getDbTempDir() {
		// Ends with a slash; DatabaseHelper creates this directory on demand and points SQLite's
		// temporary storage at it.
		return ArsCloudApplication.getInstance().getFilesDir().getAbsolutePath() + "/dbtmp/";
	}

	/**
	 * 删除数据库文件
	 * @param fileName		数据库文件名
	 * @return 返回删除是否成功
	 */
	public static boolean clearDatabase(String fileName) {
		File db = ArsCloudApplication.getInstance().getDatabasePath(fileName);
		if (db == null) {
			return false;
		}
		
		Logger2.log("DBUtils", "清除数据库" + fileName);
		return deleteDbFiles(db);
	}
	
	
	/**
	 * Deletes a SQLite database file, a journal file, its two wal files and its master journal files.
	 */
	private static boolean deleteDbFiles(File file) {
		if (file == null) {
			throw new IllegalArgumentException("file must not be null");
		}
		boolean deleted = false;
		// The non-short-circuit |= runs every delete even after one succeeds, so the result is
		// true if at least one file was removed and false if none was.
		deleted |= file.delete();
		deleted |= new File(file.getPath() + "-journal").delete();
		deleted |= new File(file.getPath() + "-shm").delete();
		deleted |= new File(file.getPath() + "-wal").delete();
		File dir = file.getParentFile();
		if (dir != null) {
			final String prefix = file.getName() + "-mj";
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File candidate) {
					return candidate.getName().startsWith(prefix);
				}
			});
			// listFiles gives null when the directory can't be listed, and then the -mj cleanup is
			// simply skipped.
			if (files != null) {
				for (File masterJournal : files) {
					deleted |= masterJournal.delete();
				}
			}
		}
		return deleted;
	}
}
