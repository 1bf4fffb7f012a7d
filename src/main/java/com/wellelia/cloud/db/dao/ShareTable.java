/*
 * Static helpers that keep FileInfo share records in _shareTable of a BackupDbHelper database,
 * guarded by the Transmitter singleton's data-store lock: reads take the read lock, inserts and
 * deletes the write lock. insertAll keys each row with a random UUID written back into
 * FileInfo.path, and queryWhere reverses its column mapping, so each stored field returns in the
 * same field.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelia.cloud.db.BackupDbHelper;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShareTable {
	
	private static final String TABLE_SHARE = "_shareTable";
	private static final String COLUMN_FILE_PATH = "_filePath";
	private static final String COLUMN_MD5 = "_md5";
	private static final String COLUMN_KEY = "_k";
	private static final String COLUMN_SHARE_ID = "_shareId";
	private static final String COLUMN_FILE_ID = "_fileId";
	private static final String COLUMN_SHARE_TYPE = "_shareType";

	public static ArrayList<FileInfo> queryAll(BackupDbHelper dbHelper) {
		return queryWhere(dbHelper,null);
	}

	/**
	 * Removes the row whose _k equals the key; a key with no row deletes nothing and raises no
	 * error.
	 */
	public static void deleteByKey(BackupDbHelper dbHelper, String key) {
		Transmitter.getInstance().getDataStore().getLock().writeLock()
				.lock();
		try {

			String where = COLUMN_KEY + " = ?";
			String[] whereArgs = new String[] { key };
			dbHelper.getWritableDatabase().delete(TABLE_SHARE, where,
					whereArgs);

		} finally {
			Transmitter.getInstance().getDataStore().getLock().writeLock()
					.unlock();
		}
	}

	/**
	 * Columns do not follow field names: _filePath holds md5, _md5 holds thumbPath, _shareId holds
	 * name and _fileId holds mimeType.
	 */
	public static void insertAll(BackupDbHelper dbHelper, List<FileInfo> files) {
		Transmitter.getInstance().getDataStore().getLock().writeLock()
				.lock();
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				for (FileInfo file : files) {
					ContentValues values = new ContentValues();
					
					String key = UUID.randomUUID().toString();
					// The caller's path is overwritten with the new key before the insert, so
					// file.path can later be passed to deleteByKey.
					file.path = key;
					values.put(COLUMN_KEY, key);
					values.put(COLUMN_FILE_PATH, file.md5);
					values.put(COLUMN_MD5, file.thumbPath);
					values.put(COLUMN_SHARE_ID, file.name);
					values.put(COLUMN_FILE_ID, file.mimeType);
					values.put(COLUMN_SHARE_TYPE, file.type);
					// insert reports failure by returning -1 rather than throwing, so a failed row
					// is skipped while the others still commit.
					db.insert(TABLE_SHARE, null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// An exception leaves the transaction unmarked, so endTransaction rolls back every
				// insert of this call, while paths already assigned stay changed.
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			} finally {
				try {
					db.endTransaction();
				} catch (Exception e) {
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
				}
			}

		} finally {
			Transmitter.getInstance().getDataStore().getLock().writeLock()
					.unlock();
		}
	}

	/**
	 * A null where returns every row, as queryAll relies on; no ordering is given.
	 */
	private static ArrayList<FileInfo> queryWhere(
			BackupDbHelper dbHelper, String where) {
		ArrayList<FileInfo> result = new ArrayList<>();
		Transmitter.getInstance().getDataStore().getLock().readLock()
				.lock();
		try {
			Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_SHARE,
					null, where, null, null, null, null);
			while (cursor.moveToNext()) {
				String key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
				String  filePath= cursor.getString(cursor
						.getColumnIndex(COLUMN_FILE_PATH));
				String  md5= cursor.getString(cursor
						.getColumnIndex(COLUMN_MD5));
				String  shareId= cursor.getString(cursor
						.getColumnIndex(COLUMN_SHARE_ID));
				String  fileId= cursor.getString(cursor
						.getColumnIndex(COLUMN_FILE_ID));
				int shareType = cursor.getInt(cursor
						.getColumnIndex(COLUMN_SHARE_TYPE));
				FileInfo share = new FileInfo();
				share.path=key;
				share.md5=filePath;
				share.thumbPath=md5;
				share.name=shareId;
				share.mimeType=fileId;
				share.type=shareType;
				result.add(share);
			}
			cursor.close();

		} finally {
			Transmitter.getInstance().getDataStore().getLock().readLock()
					.unlock();
		}
		return result;
	}

}
