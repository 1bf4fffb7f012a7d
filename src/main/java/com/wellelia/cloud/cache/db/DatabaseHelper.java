/*
 * Defines the SQLite schema with tables for scanned files, logs, users, the device list and DDNS
 * entries. On the first read-open in the process it also points SQLite's temporary storage at the
 * directory from DbUtils.getDbTempDir. onCreate builds the full schema, while onUpgrade only adds
 * the DDNS table for databases at version 1 or 2.
 */
package com.wellelia.cloud.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.cache.DbUtils;
import com.wellelia.cloud.util.Logger2;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static boolean tempDirConfigured = false;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		
		if (!tempDirConfigured) {
			File openDirectory = null;
			String dbTempDir = DbUtils.getDbTempDir();
			openDirectory = new File(dbTempDir);
			if (!openDirectory.exists()) {
				openDirectory.mkdirs();
			}

			if (openDirectory.isDirectory() && openDirectory.canWrite()) {
				Logger2.d(" db temp directory path------------" + openDirectory.getAbsolutePath());
				super.getReadableDatabase().execSQL("PRAGMA temp_store_directory = '" + openDirectory.getAbsolutePath() + "'");
			}
			tempDirConfigured = true;
			return super.getReadableDatabase();
		} else {
			return super.getReadableDatabase();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE scanfiles(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "file_name TEXT, file_url TEXT, type INTEGER )");
		// A row whose (logcode, title) pair already exists replaces the earlier row instead of
		// failing.
		db.execSQL("CREATE TABLE log(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "base64 TEXT, code TEXT, content TEXT, level TEXT, sysid TEXT, time TEXT,"
							+ " logcode TEXT, title TEXT, version TEXT, "
							+ "UNIQUE(logcode, title) ON CONFLICT REPLACE)");
		db.execSQL("CREATE TABLE ccs_user(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "ccs_account TEXT, ccs_pwd TEXT, css_avatar TEXT, css_session TEXT, css_default_pcs_id TEXT, css_uid TEXT,"
				+ " css_nick_name TEXT, css_reg_time TEXT, css_sex TEXT, hx_user_name TEXT, hx_user_session TEXT,"
				+ "UNIQUE(ccs_account) ON CONFLICT REPLACE)");
		db.execSQL("CREATE TABLE pcs_list(_id INTEGER PRIMARY KEY AUTOINCREMENT, pcs_account TEXT, pcs_session TEXT, pcs_id TEXT, "
				+ "pcs_hardware_id TEXT, pcs_alias TEXT, pcs_domain TEXT, pcs_device_owner TEXT, pcs_device_grantee TEXT, "
				+ "pcs_ip TEXT, pcs_port TEXT, pcs_inip TEXT, pcs_loip TEXT, pcs_loport TEXT, pcs_sysinfo TEXT, "
				+ "pcs_processor TEXT, pcs_dev_type TEXT, pcs_is_forbidden TEXT, pcs_mac TEXT,"
				+ "pcs_hardware_version TEXT, pcs_ocloud_version TEXT,"
				+ "pcs_pubkey TEXT, pcs_prikey TEXT, pcs_key_version TEXT,"
				+ "pcs_reg_time TEXT, pcs_up_time TEXT, pcs_user_device_name TEXT, "
				+ "pcs_user_name TEXT, pcs_user_is_admin TEXT, pcs_user_is_forbidden TEXT,"
				+ "UNIQUE(pcs_id, pcs_account) ON CONFLICT REPLACE)");
		// After every pcs_list insert, rows whose account has no ccs_user row are deleted, so a
		// user must be saved before that user's devices or they vanish at once.
		db.execSQL("CREATE TRIGGER pcslist_clean AFTER INSERT ON pcs_list BEGIN DELETE FROM pcs_list WHERE pcs_account NOT IN (SELECT ccs_account FROM ccs_user);END;");
		db.execSQL("CREATE INDEX file_type ON scanfiles(type)");
		db.execSQL("CREATE INDEX ACCOUNT ON pcs_list(pcs_account)");
		
		db.execSQL("CREATE TABLE pcs_ddns(_id INTEGER PRIMARY KEY AUTOINCREMENT,pcs_id TEXT, pcs_dns_domain TEXT, pcs_dns_port TEXT, "
				+ "UNIQUE(pcs_id) ON CONFLICT REPLACE)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only old versions 1 and 2 run the pcs_ddns creation; any other old version passes
		// through with no change.
		switch (oldVersion) {
			case 1:
			case 2:
				db.execSQL("CREATE TABLE pcs_ddns(_id INTEGER PRIMARY KEY AUTOINCREMENT,pcs_id TEXT, pcs_dns_domain TEXT, pcs_dns_port TEXT, "
						+ "UNIQUE(pcs_id) ON CONFLICT REPLACE)");
				break;
		}
	}
}
