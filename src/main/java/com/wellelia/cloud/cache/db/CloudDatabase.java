/*
 * Keeps the app's local records in one SQLite database named "ars_app.db", opened at version 4
 * through a single DatabaseHelper: the signed-in user (ccs_user), that user's devices (pcs_list),
 * indexed local files (scanfiles), log entries (log) and per-device DNS entries (pcs_ddns).
 * Passwords and device key pairs go through AesCrypto.encrypt on write and AesCrypto.decrypt on
 * read, so readers and writers must stay paired. File rows carry an integer code that getFileType
 * derives from the name's suffix. The get, search and count methods filter on those codes with an
 * "in (...)" list built from integer literals. saveDevices reads the stored devices through
 * getDevices before replacing them, so it can clear the per-device database files of devices that
 * have been dropped.
 */
package com.wellelia.cloud.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.cache.DbUtils;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.log.LogBean;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Logger2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudDatabase {
    /**
     * Source of every database handle used below; created once in the private constructor.
     */
    private DatabaseHelper dbHelper;

    /**
     * Lazily created by getInstance and shared by all callers afterwards.
     */
    private static CloudDatabase instance;

    /**
     * Takes its Context from the application object instead of a parameter, so getInstance needs
     * no arguments.
     */
    private CloudDatabase() {
        final Context context = ArsCloudApplication.getInstance();
        // The null argument is the cursor factory; 4 is the schema version handed to the helper.
        dbHelper = new DatabaseHelper(context, getDatabaseName(), null, 4);
    }

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static CloudDatabase getInstance() {
        if (instance == null) {
            synchronized (CloudDatabase.class) {
                if (instance == null) {
                    instance = new CloudDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Column names mix the ccs_ and css_ prefixes; they must match exactly the names that getUser
     * and updateDefaultDevice use, or those calls miss the column.
     */
    public boolean insertUser(CcsUser bean) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final ContentValues cv = new ContentValues();

        cv.put("ccs_account", bean.getAccount());
        // Stored encrypted with null extra arguments; getUser decrypts with the same null
        // arguments.
        cv.put("ccs_pwd", AesCrypto.encrypt(bean.getPwd(), null, null));
        cv.put("css_avatar", bean.getAvatar());
        cv.put("css_default_pcs_id", bean.getDefaultPcsId());
        cv.put("css_nick_name", bean.getNickName());
        cv.put("css_reg_time", bean.getRegTime());
        cv.put("css_session", bean.getSession());
        cv.put("css_sex", bean.getSex());
        cv.put("css_uid", bean.getUid());
        cv.put("hx_user_name", bean.getHxUserName());
        cv.put("hx_user_session", bean.getHxUserSession());
        db.insert("ccs_user", null, cv);
        return true;
    }


    /**
     * 保存设备列表
     */
    public boolean saveDevices(List<PcsInfo> list, String account) {
        // A null list changes nothing. An empty list still runs: every stored device for the
        // account counts as dropped, so all their database files are cleared and all their rows
        // deleted.
        if (list == null) {
            return false;
        }
        // The old rows are read before the delete below, because afterwards there would be nothing
        // left to compare against.
        List<PcsInfo> pcsInfos = getDevices(account);

        // 清理已不在新列表中的设备的数据库
        for (PcsInfo pcsInfo : pcsInfos) {
            // contains uses PcsInfo.equals, so what counts as "still present" depends on how that
            // class compares devices.
            if (!list.contains(pcsInfo)) {
                // The file names come from the user id in AccountPreferences, not from the account
                // argument.
                final String userDbFileName = DbUtils.getUserDbFileName(AccountPreferences.getInstance().getUserId(), pcsInfo.getHardwareId());
                final String transDbFileName = DbUtils.getTransDbFileName(AccountPreferences.getInstance().getUserId(), pcsInfo.getHardwareId());

                // The files are cleared outside the transaction below, so a later rollback
                // restores the rows but not these files.
                DbUtils.clearDatabase(userDbFileName);
                DbUtils.clearDatabase(transDbFileName);
            }
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // The delete and all inserts commit together. If any step throws,
            // setTransactionSuccessful is skipped, endTransaction rolls back, and the previous
            // rows stay in place.
            db.beginTransaction();
            // Replaces the account's whole device list rather than merging, so fields changed
            // locally (such as pcs_user_device_name) are overwritten.
            db.delete("pcs_list", "pcs_account = ?", new String[]{account});

            for (PcsInfo device : list) {
                final ContentValues cv = new ContentValues();

                cv.put("pcs_account", account);
                cv.put("pcs_session", device.getSession());
                cv.put("pcs_id", device.getId());
                cv.put("pcs_hardware_id", device.getHardwareId());
                cv.put("pcs_alias", device.getAlias());
                cv.put("pcs_domain", device.getDomain());
                cv.put("pcs_device_owner", device.getDeviceOwner());
                cv.put("pcs_device_grantee", device.getDeviceGrantee());
                cv.put("pcs_ip", device.getIp());
                cv.put("pcs_port", device.getPort());
                cv.put("pcs_inip", device.getInip());
                cv.put("pcs_loip", device.getLoip());
                cv.put("pcs_loport", device.getLoport());
                cv.put("pcs_sysinfo", device.getSysinfo());
                cv.put("pcs_processor", device.getProcessor());
                cv.put("pcs_dev_type", device.getDevType());
                cv.put("pcs_is_forbidden", device.getIsForbidden());
                cv.put("pcs_mac", device.getMac());
                cv.put("pcs_hardware_version", device.getHardwareVersion());
                cv.put("pcs_ocloud_version", device.getOcloudVersion());
                cv.put("pcs_key_version", device.getKeyVersion());
                // Both keys are encrypted here and decrypted again in readDevice.
                cv.put("pcs_pubkey", AesCrypto.encrypt(device.getPubkey(), null, null));
                cv.put("pcs_prikey", AesCrypto.encrypt(device.getPrikey(), null, null));
                cv.put("pcs_reg_time", device.getRegTime());
                cv.put("pcs_up_time", device.getUpTime());
                cv.put("pcs_user_device_name", device.getUserDeviceName());
                cv.put("pcs_user_name", device.getUserName());
                cv.put("pcs_user_is_admin", device.getUserIsAdmin());
                cv.put("pcs_user_is_forbidden", device.getUserIsForbidden());

                db.insert("pcs_list", null, cv);
            }

            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            // The finally block still runs after this return, so the transaction is rolled back
            // before false reaches the caller.
            return false;
        } finally {
            // The inTransaction check skips endTransaction when no transaction was actually
            // started, for example if beginTransaction itself threw.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * 读取设备列表
     */
    public List<PcsInfo> getDevices(String account) {
        // Returns an empty list when the account has no rows. No orderBy is given, so row order is
        // whatever SQLite returns.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<PcsInfo> list = new ArrayList<>();

        final Cursor cursor = db.query(
                "pcs_list", null,
                "pcs_account = ?",
                new String[]{account}, null, null, null);

        while (cursor.moveToNext()) {
            list.add(readDevice(cursor));
        }

        cursor.close();

        return list;
    }

    /**
     * 根据设备ID返回设备信息
     *
     * @param account 帐号
     * @param pcsId   设备ID
     */
    public PcsInfo getDevice(String account, String pcsId) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The match needs both account and id. If several rows match, only the first is read.
        final Cursor cursor = db.query(
                "pcs_list", null,
                "pcs_account = ? and pcs_id = ?",
                new String[]{account, pcsId},
                null, null, null);

        // Stays null when no row matches; callers must handle null.
        PcsInfo device = null;

        if (cursor.moveToNext()) {
            device = readDevice(cursor);
        }

        cursor.close();
        return device;
    }

    /**
     * 更新默认设备
     *
     * @param account      帐号
     * @param defaultPcsId 默认设备
     */
    public void updateDefaultDevice(String account, String defaultPcsId) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("css_default_pcs_id", defaultPcsId);
        // Changes only the ccs_user row for that account; if there is none, nothing happens.
        db.update("ccs_user", cv, "ccs_account = ?", new String[]{account});
    }

    /**
     * 更新设备名称
     *
     * @param account    帐号
     * @param pcsId      设备ID
     * @param deviceName 设备别名
     */
    public void updateDeviceName(String account, String pcsId, String deviceName) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("pcs_user_device_name", deviceName);
        // A later saveDevices replaces this value with whatever the new device list carries.
        db.update("pcs_list", cv, "pcs_account = ? and pcs_id = ?", new String[]{account, pcsId});
    }

    /**
     * 根据目录找到所有文件
     *
     * @param file 文件/目录
     */
    public void saveFiles(File file) {
        // Adds rows without deleting existing ones. Calling it twice on the same path therefore
        // stores duplicates unless the table's schema prevents them.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // beginTransaction sits before the try so that endTransaction in finally always pairs with
        // a started transaction. There is no catch, so exceptions propagate after the rollback.
        db.beginTransaction();
        try {
            // Only direct children are indexed; subdirectories are not descended into, though they
            // themselves are inserted if their names pass the filter.
            if (file.isDirectory()) {
                final File[] children = file.listFiles();
                // listFiles returns null for unreadable directories, so that case becomes an empty
                // loop.
                for (File child : children != null ? children : new File[0]) {
                    final int type = getFileType(child.getAbsolutePath());

                    // Only code 0 is skipped; unrecognized suffixes (code -1) are still stored.
                    // For example "song.mp3" is stored with -1, while "index.html" gives 0 and is
                    // skipped.
                    if (type != 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("file_name", child.getName());
                        cv.put("file_url", child.getAbsolutePath());
                        cv.put("type", getFileType(child.getName()));
                        db.insert("scanfiles", null, cv);
                    }
                }
            } else {
                final int type = getFileType(file.getAbsolutePath());

                if (type != 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("file_name", file.getName());
                    cv.put("file_url", file.getAbsolutePath());
                    cv.put("type", getFileType(file.getName()));
                    db.insert("scanfiles", null, cv);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 扫描所有文件，保存至数据库中
     *
     * @param files 所有文件
     */
    public boolean saveScanFiles(List<File> files) {
        // A null list leaves the table untouched. An empty list empties the table and returns
        // true.
        if (files == null) {
            return false;
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            // Wipes every indexed file first, so the table ends up holding exactly the given list.
            db.delete("scanfiles", null, null);

            for (File file : files) {
                final ContentValues cv = new ContentValues();

                cv.put("file_name", file.getName());
                cv.put("file_url", file.getAbsolutePath());
                // Unlike saveFiles, nothing is filtered out: code-0 files such as ".xml" are
                // stored too.
                cv.put("type", getFileType(file.getName()));

                db.insert("scanfiles", null, cv);
            }

            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * 删除所有files的索引
     */
    public void deleteFiles(List<File> files) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            for (File file : files) {
                // The entry for the path itself and every entry stored under it as a directory are
                // removed.
                final String dir = file.getPath() + File.separator;
                // substr is 1-based, so this compares the first length(dir) characters of each url
                // with dir.
                db.delete("scanfiles", "file_url = ? or substr(file_url, 1, length(?)) = ?", new String[]{file.getPath(), dir, dir});
            }

            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            // Any failure, including a null list failing in the loop, rolls back every delete made
            // so far in this call.
            ThrowableExtension.printStackTrace(ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 把某个目录下面的索引全部删除
     */
    public int deleteFileRecords(File file) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows removed, 0 when nothing matched the path.
        final String dir = file.getPath() + File.separator;
        // Same predicate as deleteFiles, but run alone without a transaction.
        return db.delete("scanfiles", "file_url = ? or substr(file_url, 1, length(?)) = ?", new String[]{file.getPath(), dir, dir});
    }

    /**
     * 根据文件后缀名返回类型
     */
    private int getFileType(String fileUrl) {
        int type;

        // Lowercasing makes the suffix checks case-insensitive, so "Notes.TXT" gives 12.
        fileUrl = fileUrl.toLowerCase();
        // Branches are tested in order and the first match wins. Suffixes other than ".docx" have
        // no dot, so any name ending in these letters matches. For example "graph" ends in "h" and
        // gets 0, and "report.xlsx" gets 9.
        if (fileUrl.endsWith("xls") || fileUrl.endsWith("xlsx")) {
            type = 9;// excel
        } else if (fileUrl.endsWith("doc") || fileUrl.endsWith(".docx")) {
            type = 8;// word
        } else if (fileUrl.endsWith("ppt") || fileUrl.endsWith("pptx")) {
            type = 10;// ppt
        } else if (fileUrl.endsWith("rar") || fileUrl.endsWith("zip")) {
            type = 14;// 压缩包
        } else if (fileUrl.endsWith("pdf")) {
            type = 11;// pdf
        } else if (fileUrl.endsWith("txt")) {
            type = 12;//txt
        } else if (fileUrl.endsWith("apk")) {
            type = 13;//安装应用
        } else if (fileUrl.endsWith("xml") || fileUrl.endsWith("html") || fileUrl.endsWith("txt") || fileUrl.endsWith("ini")
                || fileUrl.endsWith("java") || fileUrl.endsWith("cpp") || fileUrl.endsWith("h") || fileUrl.endsWith("bat")) {
            // Code 0 marks the plain-text and source-like suffixes listed above; saveFiles skips
            // them, but saveScanFiles stores them.
            type = 0;
        } else {
            // -1 covers every name not matched above; the "other files" queries pick these rows
            // up.
            type = -1;
        }

        return type;
    }

    /**
     * 按文件类型获取文件
     *
     * @param type 文件类型
     */
    public List<MediaModel> getFilesByType(int type) {
        // Builds the SQL list of codes. Type 7 expands to 8, 9, 11, 10, 12 and 0. Any type without
        // a case leaves "()", and SQLite treats "type in ()" as false, so the result is empty.
        final StringBuilder sb = new StringBuilder();

        sb.append("(");
        switch (type) {
            case 0:
                sb.append(0);
                break;
            case 7:
                //所有office文件类型
                sb.append(8).append(",");
                sb.append(9).append(",");
                sb.append(11).append(",");
                sb.append(10).append(",");
                sb.append(12).append(",");
                sb.append(0);
                break;
            case 8:
                sb.append(8);
                break;
            case 9:
                sb.append(9);
                break;
            case 10:
                sb.append(10);
                break;
            case 11:
                sb.append(11);
                break;
            case 12:
                sb.append(12);
                break;
            case 13:
                sb.append(13);
                break;
            case 14:
                sb.append(14);
                break;
            default:
                break;
        }
        sb.append(")");


        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The list is concatenated into the SQL text, but it only ever holds integer literals from
        // the switch above.
        final Cursor cursor = db.rawQuery("select * from scanfiles where type in " + sb.toString(), null);
        final List<MediaModel> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndex("file_name"));
                final String url = cursor.getString(cursor.getColumnIndex("file_url"));

                // Only file_name and file_url are read from each row; the other constructor
                // arguments are fixed values.
                list.add(new MediaModel(0, url, name, false));
            }

            cursor.close();
        }

        return list;
    }

    /**
     * 按文件类型查找文件
     *
     * @param keyword 关键字
     * @param type    文件类型
     */
    public List<MediaModel> searchFilesByType(int type, String keyword) {
        final StringBuilder sb = new StringBuilder();

        sb.append("(");
        switch (type) {
            case 0:
                sb.append(0);
                break;
            case 7:
                sb.append(8).append(",");
                sb.append(9).append(",");
                sb.append(11).append(",");
                sb.append(10).append(",");
                sb.append(12).append(",");
                sb.append(0);
                break;
            case 8:
                sb.append(8);
                break;
            case 9:
                sb.append(9);
                break;
            case 10:
                sb.append(10);
                break;
            case 11:
                sb.append(11);
                break;
            case 12:
                sb.append(12);
                break;
            case 13:
                sb.append(13);
                break;
            case 14:
                sb.append(14);
                break;
            default:
                break;
        }
        sb.append(")");

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The keyword is bound as an argument wrapped in '%'. Any % or _ inside it still acts as a
        // LIKE wildcard, and a null keyword becomes the literal pattern "%null%".
        final Cursor cursor = db.rawQuery("select * from scanfiles where type in " + sb.toString() + " and file_name like ?", new String[]{"%" + keyword + "%"});
        final List<MediaModel> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndex("file_name"));
                final String url = cursor.getString(cursor.getColumnIndex("file_url"));

                list.add(new MediaModel(0, url, name, false));
            }

            cursor.close();
        }

        return list;
    }

    /**
     * 按关键字查找除Office文件以外的文件
     *
     * @param keyword 关键字
     */
    public List<MediaModel> searchOtherFiles(String keyword) {
        // This is the same code set as type 7 in getFilesByType, so this search covers exactly the
        // rows that type-7 lookup leaves out, including -1, 13 and 14.
        final StringBuilder sb = new StringBuilder();

        sb.append("(");
        sb.append(8).append(",");
        sb.append(9).append(",");
        sb.append(11).append(",");
        sb.append(10).append(",");
        sb.append(12).append(",");
        sb.append(0);
        sb.append(")");

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // type is always an integer from getFileType, so no stored row has a NULL type that "not
        // in" would silently drop.
        final Cursor cursor = db.rawQuery("select * from scanfiles where type not in " + sb.toString() + " and file_name like ?", new String[]{"%" + keyword + "%"});
        final List<MediaModel> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndex("file_name"));
                final String url = cursor.getString(cursor.getColumnIndex("file_url"));

                list.add(new MediaModel(0, url, name, false));
            }

            cursor.close();
        }

        return list;
    }

    /**
     * 获取所有的其他文件(除Office以外的)
     */
    public List<MediaModel> getOtherFiles() {
        // Uses the same excluded set as searchOtherFiles, with no keyword filter.
        final StringBuilder sb = new StringBuilder();

        sb.append("(");
        //所有office文件类型
        sb.append(8).append(",");
        sb.append(9).append(",");
        sb.append(11).append(",");
        sb.append(10).append(",");
        sb.append(12).append(",");
        sb.append(0);
        sb.append(")");

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("select * from scanfiles where type not in " + sb.toString(), null);
        final List<MediaModel> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndex("file_name"));
                final String url = cursor.getString(cursor.getColumnIndex("file_url"));

                list.add(new MediaModel(0, url, name, false));
            }

            cursor.close();
        }

        return list;
    }

    /**
     * 按文件类型统计文件个数
     */
    public int countFilesByType(int type) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final StringBuilder sb = new StringBuilder();
        sb.append("(");

        // Only 7, 13 and 14 are handled. Here type 7 omits code 0, unlike getFilesByType, so an
        // indexed ".xml" file is listed by getFilesByType(7) but not counted here. Other types
        // give "()" and a count of 0.
        switch (type) {
            case 7:
                sb.append(8).append(",");
                sb.append(9).append(",");
                sb.append(11).append(",");
                sb.append(10).append(",");
                sb.append(12);
                break;
            case 13:
                sb.append(13);
                break;
            case 14:
                sb.append(14);
                break;
            default:
                break;
        }

        sb.append(")");

        Logger2.log(sb.toString());

        int count = 0;
        final Cursor cursor = db.rawQuery("select count(*) from scanfiles where type in " + sb.toString(), null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The column is looked up by the literal name "count(*)", which is how SQLite
                // names the unaliased aggregate.
                count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                cursor.close();
            }
        }

        return count;
    }

    public List<LogBean> getLogs() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<LogBean> list = new ArrayList<>();
        // Reads every log row with no filter or ordering. All fields, _id included, are read as
        // strings.
        final Cursor cursor = db.query("log", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            LogBean bean = new LogBean();

            bean.setId(cursor.getString(cursor.getColumnIndex("_id")));
            bean.setBase64(cursor.getString(cursor.getColumnIndex("base64")));
            bean.setCode(cursor.getString(cursor.getColumnIndex("code")));
            bean.setContent(cursor.getString(cursor.getColumnIndex("content")));
            bean.setLevel(cursor.getString(cursor.getColumnIndex("level")));
            bean.setSysid(cursor.getString(cursor.getColumnIndex("sysid")));
            bean.setTime(cursor.getString(cursor.getColumnIndex("time")));
            bean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            bean.setVersion(cursor.getString(cursor.getColumnIndex("version")));
            bean.setLogCode(cursor.getString(cursor.getColumnIndex("logcode")));

            list.add(bean);
        }

        cursor.close();

        return list;
    }

    public void saveLogs(List<LogBean> list) {
        if (list == null) {
            return;
        }

        if (list.size() == 0) {
            return;
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            // One ContentValues is reused; clear() before each row stops values from the previous
            // bean carrying over.
            final ContentValues cv = new ContentValues();

            for (LogBean bean : list) {
                cv.clear();
                cv.put("base64", bean.getBase64());
                cv.put("code", bean.getCode());
                cv.put("content", bean.getContent());
                cv.put("level", bean.getLevel());
                cv.put("sysid", bean.getSysid());
                cv.put("time", bean.getTime());
                cv.put("title", bean.getTitle());
                cv.put("version", bean.getVersion());
                cv.put("logcode", bean.getLogCode());
                // With CONFLICT_REPLACE, a row that violates a uniqueness constraint of the log
                // table replaces the existing row instead of failing the transaction. _id is not
                // put, so the database supplies it.
                db.insertWithOnConflict("log", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    public void deleteLogs(List<LogBean> list) {
        if (list == null) {
            return;
        }

        if (list.size() == 0) {
            return;
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            for (LogBean logBean : list) {
                // Matches on the logcode and title pair, so every stored row sharing that pair is
                // removed, not just one.
                db.delete("log", "logcode = ? and title =?", new String[]{logBean.getLogCode(), logBean.getTitle()});
            }

            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Maps the cursor's current row without moving it; callers position the cursor first. The
     * columns mirror the ones saveDevices writes, and the two key columns are decrypted.
     */
    private PcsInfo readDevice(Cursor cursor) {
        final PcsInfo device = new PcsInfo();
        // pcs_account holds the account that saveDevices was given, not a value from the device
        // object.
        device.setAccount(cursor.getString(cursor.getColumnIndex("pcs_account")));
        device.setSession(cursor.getString(cursor.getColumnIndex("pcs_session")));
        device.setId(cursor.getString(cursor.getColumnIndex("pcs_id")));
        device.setHardwareId(cursor.getString(cursor.getColumnIndex("pcs_hardware_id")));
        device.setAlias(cursor.getString(cursor.getColumnIndex("pcs_alias")));
        device.setDomain(cursor.getString(cursor.getColumnIndex("pcs_domain")));
        device.setDeviceOwner(cursor.getString(cursor.getColumnIndex("pcs_device_owner")));
        device.setDeviceGrantee(cursor.getString(cursor.getColumnIndex("pcs_device_grantee")));
        device.setIp(cursor.getString(cursor.getColumnIndex("pcs_ip")));
        device.setPort(cursor.getString(cursor.getColumnIndex("pcs_port")));
        device.setInip(cursor.getString(cursor.getColumnIndex("pcs_inip")));
        device.setLoip(cursor.getString(cursor.getColumnIndex("pcs_loip")));
        device.setLoport(cursor.getString(cursor.getColumnIndex("pcs_loport")));
        device.setSysinfo(cursor.getString(cursor.getColumnIndex("pcs_sysinfo")));
        device.setProcessor(cursor.getString(cursor.getColumnIndex("pcs_processor")));
        device.setDevType(cursor.getString(cursor.getColumnIndex("pcs_dev_type")));
        device.setIsForbidden(cursor.getString(cursor.getColumnIndex("pcs_is_forbidden")));
        device.setMac(cursor.getString(cursor.getColumnIndex("pcs_mac")));
        device.setHardwareVersion(cursor.getString(cursor.getColumnIndex("pcs_hardware_version")));
        device.setOcloudVersion(cursor.getString(cursor.getColumnIndex("pcs_ocloud_version")));
        device.setKeyVersion(cursor.getString(cursor.getColumnIndex("pcs_key_version")));
        device.setPubkey(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("pcs_pubkey")), null, null));
        device.setPrikey(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("pcs_prikey")), null, null));
        device.setRegTime(cursor.getString(cursor.getColumnIndex("pcs_reg_time")));
        device.setUpTime(cursor.getString(cursor.getColumnIndex("pcs_up_time")));
        device.setUserDeviceName(cursor.getString(cursor.getColumnIndex("pcs_user_device_name")));
        device.setUserName(cursor.getString(cursor.getColumnIndex("pcs_user_name")));
        device.setUserIsAdmin(cursor.getString(cursor.getColumnIndex("pcs_user_is_admin")));
        device.setUserIsForbidden(cursor.getString(cursor.getColumnIndex("pcs_user_is_forbidden")));
        return device;
    }

    public void insertDdns(DDNSBean ddnsBean) {
        if (ddnsBean == null) {
            return;
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final ContentValues cv = new ContentValues();

        // The bean's ddns getters are written to columns named pcs_dns_domain and pcs_dns_port;
        // getDdns reads those same names back.
        cv.put("pcs_id", ddnsBean.getPcsId());
        cv.put("pcs_dns_domain", ddnsBean.getPcs_ddns_domain());
        cv.put("pcs_dns_port", ddnsBean.getPcs_ddns_port());

        // A plain insert: a second call for the same pcsId adds another row unless the table's
        // schema rejects it, and getDdns returns only the first match.
        db.insert("pcs_ddns", null, cv);
    }

    public DDNSBean getDdns(String pcsId) {
        final Cursor cursor = dbHelper.getReadableDatabase().query("pcs_ddns", null, "pcs_id = ?", new String[]{pcsId}, null, null, null);
        DDNSBean ddnsBean = null;

        // Returns null when no row exists for pcsId.
        if (cursor != null && cursor.moveToNext()) {
            ddnsBean = new DDNSBean();

            ddnsBean.setPcsId(cursor.getString(cursor.getColumnIndex("pcs_id")));
            ddnsBean.setPcs_ddns_domain(cursor.getString(cursor.getColumnIndex("pcs_dns_domain")));
            ddnsBean.setPcs_ddns_port(cursor.getString(cursor.getColumnIndex("pcs_dns_port")));

            cursor.close();

            return ddnsBean;
        }

        return ddnsBean;
    }


    public CcsUser getUser(String account) {
        // Only a null account gives null. Otherwise a CcsUser is always returned, with all fields
        // unset when no row matches.
        if (account == null) {
            return null;
        }
        CcsUser ccsUser = new CcsUser();

        final Cursor cursor = dbHelper.getReadableDatabase().query("ccs_user", null,
                "ccs_account = ?", new String[]{account}, null, null, null);

        // If several rows share the account, each overwrites the fields in turn, so the last row
        // read wins.
        while (cursor.moveToNext()) {
            ccsUser.setAccount(cursor.getString(cursor.getColumnIndex("ccs_account")));
            ccsUser.setPwd(AesCrypto.decrypt(cursor.getString(cursor.getColumnIndex("ccs_pwd")), null, null));
            ccsUser.setAvatar(cursor.getString(cursor.getColumnIndex("css_avatar")));
            ccsUser.setDefaultPcsId(cursor.getString(cursor.getColumnIndex("css_default_pcs_id")));
            ccsUser.setNickName(cursor.getString(cursor.getColumnIndex("css_nick_name")));
            ccsUser.setRegTime(cursor.getString(cursor.getColumnIndex("css_reg_time")));
            ccsUser.setSession(cursor.getString(cursor.getColumnIndex("css_session")));
            ccsUser.setSex(cursor.getString(cursor.getColumnIndex("css_sex")));
            ccsUser.setUid(cursor.getString(cursor.getColumnIndex("css_uid")));
            ccsUser.setHxUserName(cursor.getString(cursor.getColumnIndex("hx_user_name")));
            ccsUser.setHxUserSession(cursor.getString(cursor.getColumnIndex("hx_user_session")));
        }

        cursor.close();

        return ccsUser;
    }


    /**
     * 获取当前账号下作为管理员的设备列表
     *
     * @param bindingAccount 当前账户
     */
    public List<PcsInfo> getAdminDevices(String bindingAccount) {
        final List<PcsInfo> list = new ArrayList<>();

        final Cursor cursor = dbHelper.getReadableDatabase().query(
                "pcs_list", null,
                "pcs_account = ? and pcs_user_is_admin = '1'",
                new String[]{bindingAccount}, null, null, null);

        while (cursor.moveToNext()) {
            list.add(readDevice(cursor));
        }

        cursor.close();

        return list;
    }

    /**
     * 删除设备
     *
     * @param hardwareId 设备硬件ID
     * @param account    账号
     */
    public void deleteDevice(String hardwareId, String account) {
        // Removes the device's rows for that account first, then clears its per-user database
        // file, named from the AccountPreferences user id rather than the account argument.
        dbHelper.getWritableDatabase().delete("pcs_list", "pcs_hardware_id = ? and pcs_account = ?", new String[]{hardwareId, account});
        final String dbFileName = DbUtils.getUserDbFileName(AccountPreferences.getInstance().getUserId(), hardwareId);
        DbUtils.clearDatabase(dbFileName);
    }

    private String getDatabaseName() {
        // Fixed file name; changing it would make the helper open a different, new database file.
        return "ars_app.db";
    }
}
