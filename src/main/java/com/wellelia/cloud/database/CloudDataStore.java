/*
 * Keeps a per-user SQLite cache of friends, push messages, friend-invite messages and a shared
 * file listing, reached through one lazily created instance. The database file name is derived
 * from the user id in AccountPreferences when the instance is built, so clearInstance has to run
 * before getInstance opens a different user's file. Each method takes its own readable or writable
 * handle from the helper, runs one query or change, and maps rows to or from the domain beans by
 * column name. Only saveCloudFiles and replaceFriends group their writes in a transaction. The
 * file listing stores paths with a trailing slash, and getShareFiles, getRefreshTime and
 * updateRefreshTime depend on that form when they match rows.
 */
package com.wellelia.cloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.domain.PushMessageBean;
import com.wellelia.cloud.domain.netdisk.GetFileList.CloudFileBean;
import com.wellelia.cloud.huanxin.domain.InviteMessage;
import com.wellelia.cloud.media.MediaTypes.MediaType;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.PinyinUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

public class CloudDataStore {

    private CloudDataStore(Context context) {
        // The file name is computed once here, so later changes to the stored user id do not move
        // this instance to another file.
        dbHelper = new FriendDbHelper(context, getDatabaseName(), null, 5);
    }

    /**
     * Process-wide instance; clearInstance sets it to null so that the next getInstance builds a
     * fresh one.
     */
    private static CloudDataStore instance;

    private FriendDbHelper dbHelper;

    /**
     * Double-checked lazy creation: the synchronized block stops two threads from each building a
     * helper on first use, and the application object serves as the context.
     */
    public static CloudDataStore getInstance() {
        if (instance == null) {
            synchronized (CloudDataStore.class) {
                if (instance == null) {
                    instance = new CloudDataStore(ArsCloudApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Only clears the reference; the next getInstance opens a database named after whatever user
     * id is stored at that moment.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Puts a fixed entry built from ServerConfig.getKefuAccount at index 0, ahead of any database
     * rows, with id and group id "-1" and letter "A"; getFriends calls it on its freshly made list
     * before reading rows.
     */
    private void addServiceFriend(List<FriendBean.FriendData> list) {
        if (list == null)
            list = new ArrayList<>();
        FriendBean.FriendData friendData = new FriendBean.FriendData();
        friendData.setAccout(ServerConfig.getKefuAccount());
        friendData.setAvatar("");
        friendData.setFname("");
        friendData.setGroup_id("-1");
        friendData.setId("-1");
        friendData.setLetter("A");
        friendData.setIs_online("");
        friendData.setIs_stealth("");
        friendData.setIsblacklist("");
        friendData.setNick_name("Nimbus客服");
        friendData.setSession_user(ServerConfig.getKefuAccount());
        friendData.setSignature("");
        list.add(0, friendData);
    }

    /**
     * Asks DbUtils for a file name derived from the stored user id, so the file depends on the id
     * present at construction time.
     */
    private String getDatabaseName() {
        return com.wellelia.cloud.cache.DbUtils.getDbFileName(AccountPreferences.getInstance().getUserId());
    }

    /**
     * Renames the friend whose session_user equals userId and returns how many rows changed, 0
     * when no such friend is cached.
     */
    public int updateFriendName(String userId, String friendName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fname", friendName);
        return db.update("ars_friend", values, "session_user = ?", new String[]{userId});
    }

    /**
     * Lists the cached entries directly under one folder, optionally limited to some media
     * categories, sorted by the account's sort preference with folders first. Stored paths end in
     * "/", so one is appended before matching, e.g. "/a" becomes "/a/". A negative page returns
     * every row; page 0 or more returns rows page*10000 through page*10000+9999.
     */
    public List<CloudFileBean> getShareFiles(String shareSubPath, MediaType[] types, int page) {
        if (!shareSubPath.endsWith("/"))
            shareSubPath += "/";
        String path = "path = ?";
        StringBuilder selection = new StringBuilder();
        // One slot for the path plus one per media type; the slots are filled below in the same
        // order as the placeholders are appended.
        String[] selectionArgs = types != null ? new String[1 + types.length] : new String[1];
        int fileSortBy = AccountPreferences.getInstance().getFileSortBy();
        String sortColumn1 = "pinyin";
        String sortColumn2;
        String order;
        // sort mode stored in the account preferences
        switch (fileSortBy) {
            // Each preference value picks a primary sort column and a direction; sortColumn2
            // carries the direction for that column, while order applies to numkey and name. 12290
            // keeps pinyin descending, and any value not listed keeps pinyin ascending.
            case 12291:
                sortColumn1 = "mtime";
                order = "asc";
                sortColumn2 = "asc";
                break;
            case 12292:
                sortColumn1 = "mtime";
                order = "desc";
                sortColumn2 = "desc";
                break;
            case 12293:
                sortColumn1 = "size";
                order = "asc";
                sortColumn2 = "asc";
                break;
            case 12294:
                sortColumn1 = "size";
                order = "desc";
                sortColumn2 = "desc";
                break;
            case 12290:
                order = "desc";
                sortColumn2 = "desc";
                break;
            default:
                order = "asc";
                sortColumn2 = "asc";
                break;
        }
        // The selection starts with the path test; argsSize marks the first slot after the path
        // argument, so type i lands in selectionArgs[i + 1].
        selection.append(path);
        int argsSize = 1;
        String category = "category";
        selectionArgs[0] = shareSubPath;
        // A null or empty types array leaves the query filtered by path only.
        if (types != null && types.length != 0) {
            selection.append(" and ");
            selection.append(category).append(" in (");
            // Appends one placeholder per type: with two types the selection becomes "path = ? and
            // category in (?,?)".
            for (int i = 0; i != types.length; i++) {
                MediaType mt = types[i];
                // Maps each MediaType to the category value compared against the table's category
                // column.
                switch (mt) {
                    case word:
                        selectionArgs[i + argsSize] = "201";
                        break;
                    case txt:
                        selectionArgs[i + argsSize] = "205";
                        break;
                    case zip:
                        selectionArgs[i + argsSize] = "7";
                        break;
                    case video:
                        selectionArgs[i + argsSize] = "5";
                        break;
                    case folder:
                        selectionArgs[i + argsSize] = "1";
                        break;
                    case audio:
                        selectionArgs[i + argsSize] = "4";
                        break;
                    case image:
                        selectionArgs[i + argsSize] = "3";
                        break;
                    case pdf:
                        selectionArgs[i + argsSize] = "204";
                        break;
                    case excel:
                        selectionArgs[i + argsSize] = "203";
                        break;
                    case ppt:
                        selectionArgs[i + argsSize] = "202";
                        break;
                    case doc:
                        selectionArgs[i + argsSize] = "299";
                        break;
                    case ipa:
                        selectionArgs[i + argsSize] = "603";
                        break;
                    case apk:
                        selectionArgs[i + argsSize] = "602";
                        break;
                    case exe:
                        selectionArgs[i + argsSize] = "601";
                        break;
                    case bt:
                        selectionArgs[i + argsSize] = "8";
                        break;
                    case other_app:
                        selectionArgs[i + argsSize] = "699";
                        break;
                    case other:
                        selectionArgs[i + argsSize] = "99";
                        break;
                }
                selection.append(i == types.length - 1 ? "?)" : "?,");
            }
        }
        // Folders first, then the chosen column and direction, then numkey, then the lower-cased
        // name. With the default preference it reads "folder desc ,pinyin asc,numkey asc, lower
        // (name) asc".
        String orderBy = "folder desc ," + sortColumn1 + " " + sortColumn2 + ",numkey " + order + ", lower (name) " + order;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String pageLimit = null;
        // SQLite's "offset, count" LIMIT form: page 2 gives "20000, 10000", which skips 20000 rows
        // and returns at most 10000.
        if (page >= 0) {
            String pageNum = String.valueOf(page * 10000);
            String numberPerPage = String.valueOf(10000);
            pageLimit = pageNum + ", " + numberPerPage;
        }
        Cursor cursor = null;
        // A negative page passes no limit, so every matching row comes back.
        if (page >= 0) {
            cursor = db.query("share_circle_pcs_file", null, selection.toString(), selectionArgs, null, null, orderBy, pageLimit);
        } else {
            cursor = db.query("share_circle_pcs_file", null, selection.toString(), selectionArgs, null, null, orderBy, null);
        }
        List<CloudFileBean> files = new ArrayList<>();
        // Only the fields a CloudFileBean carries are read; pinyin, numkey and folder stay in the
        // table for sorting and lookup.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CloudFileBean file = new CloudFileBean();
                file.setRefreshTime(cursor.getString(cursor.getColumnIndex("refreshtime")));
                file.setCategory(cursor.getInt(cursor.getColumnIndex(category)));
                file.setMtime(cursor.getString(cursor.getColumnIndex("mtime")));
                file.setName(cursor.getString(cursor.getColumnIndex("name")));
                file.setPath(cursor.getString(cursor.getColumnIndex("path")));
                file.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                files.add(file);
            }
            cursor.close();
        }
        return files;
    }

    /**
     * Returns every cached friend ordered by the letter column, optionally preceded by the fixed
     * service entry. That entry is added before any rows, so it sits at index 0 whatever the
     * letter order.
     */
    public List<FriendBean.FriendData> getFriends(boolean addServiceFriend) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from ars_friend";
        sql += " order by letter asc";
        Cursor cursor = db.rawQuery(sql, null);
        List<FriendBean.FriendData> friends = new ArrayList<>();
        if (addServiceFriend) {
            addServiceFriend(friends);
        }
        // Each row is copied field by field; getFriendBySessionUser and getFriendById use the same
        // mapping, so a new column has to be added in all three and in replaceFriends.
        while (cursor.moveToNext()) {
            String accout = cursor.getString(cursor.getColumnIndex("accout"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            String fname = cursor.getString(cursor.getColumnIndex("fname"));
            String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String letter = cursor.getString(cursor.getColumnIndex("letter"));
            String isOnline = cursor.getString(cursor.getColumnIndex("is_online"));
            String isStealth = cursor.getString(cursor.getColumnIndex("is_stealth"));
            String isblacklist = cursor.getString(cursor.getColumnIndex("isblacklist"));
            String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
            String sessionUser = cursor.getString(cursor.getColumnIndex("session_user"));
            String signature = cursor.getString(cursor.getColumnIndex("signature"));
            String isForbidden = cursor.getString(cursor.getColumnIndex("is_forbidden"));
            String remarks = cursor.getString(cursor.getColumnIndex("remarks"));
            String sex = cursor.getString(cursor.getColumnIndex("sex"));
            FriendBean.FriendData friend = new FriendBean.FriendData();
            friend.setAccout(accout);
            friend.setAvatar(avatar);
            friend.setFname(fname);
            friend.setGroup_id(groupId);
            friend.setId(id);
            friend.setLetter(letter);
            friend.setIs_online(isOnline);
            friend.setIs_stealth(isStealth);
            friend.setIsblacklist(isblacklist);
            friend.setNick_name(nickName);
            friend.setSession_user(sessionUser);
            friend.setSignature(signature);
            friend.setIs_forbidden(isForbidden);
            friend.setRemarks(remarks);
            friend.setSex(sex);
            friends.add(friend);
        }
        cursor.close();
        return friends;
    }

    /**
     * Sets _handled on every push row with this code and message text; several rows can match
     * because savePushMessage inserts without checking for duplicates. The boolean is stored as 1
     * or 0, which getPushMessages reads back by comparing with 1.
     */
    public void updatePushHandledByCodeAndMessage(int code, String message, boolean handled) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_handled", handled);
        db.update("_push_message_table", values, "_code = ? and _message = ?",
                new String[] { String.valueOf(code), message });
    }

    /**
     * Same flag change, keyed on the _id that getPushMessages puts into each bean.
     */
    public void setPushHandledById(int id, boolean handled) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_handled", handled);
        db.update("_push_message_table", values, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Stores the operation value for the invite with this msg_id; getInviteMessages hands it back
     * through setStatus.
     */
    public void updateInviteOperation(final long messageId, final int operation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("operation", operation);
        db.update("new_friends_msgs", values, "msg_id = ?", new String[] { String.valueOf(messageId) });
    }

    /**
     * Inserts a push row with only code, message and data; _id and _handled are not set here, so
     * their values come from the table definition.
     */
    public void savePushMessage(PushMessageBean message) {
        if (message == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_code", message.getCode());
        values.put("_message", message.getMessage());
        values.put("_data", message.getData());
        db.insert("_push_message_table", null, values);
    }

    /**
     * Copies the invite into new_friends_msgs, each column taking the getter written beside it;
     * getInviteMessages and getLatestInviteMessage read those columns back into the matching
     * setters, so all three must change together.
     */
    public void saveInviteMessage(InviteMessage invite) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg_id", invite.getMessageId());
        values.put("msg_from", invite.getUsername());
        values.put("nick_name", invite.getFromUser());
        values.put("reason", invite.getGroupId());
        values.put("time", invite.getTime());
        values.put("operation", invite.getStatus());
        values.put("read", invite.getType());
        values.put("sid", invite.getReason());
        values.put("avatar", invite.getGroupName());
        db.insert("new_friends_msgs", null, values);
    }

    /**
     * Removes the cached friend whose session_user equals userId; the invite and push tables are
     * left as they are.
     */
    public void deleteFriend(String userId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 删除数据
        db.delete("ars_friend", "session_user = ?", new String[] { userId });
    }

    /**
     * Writes a folder's listing into share_circle_pcs_file inside one transaction.
     * clearOriginalRows first deletes the rows stored under path, and failOnConflict decides
     * whether a clashing row fails the whole batch or is skipped. Any exception is printed and the
     * transaction ends without being marked successful, so none of the batch is kept.
     */
    public void saveCloudFiles(String path, List<CloudFileBean> files, boolean clearOriginalRows, boolean failOnConflict) {
        // Null files leaves the table untouched; an empty list still runs and, with
        // clearOriginalRows set, empties the folder.
        if (files == null) {
            return;
        }
        // Stored paths end in "/", so "/docs" and "/docs/" address the same rows.
        if (!path.endsWith("/"))
            path = path + "/";
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            List<CloudFileBean> originalFiles = new ArrayList<>();
            // Reads the folder rows inside the same transaction and before the delete below, so
            // their refresh times are captured before clearOriginalRows can remove them.
            Cursor cursor = db.query("share_circle_pcs_file", null, "path =? and folder = ?", new String[] {
                    path, "1"}, null, null, null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    CloudFileBean cloudFile = new CloudFileBean();
                    cloudFile.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    cloudFile.setMtime(cursor.getString(cursor.getColumnIndex("mtime")));
                    cloudFile.setName(cursor.getString(cursor.getColumnIndex("name")));
                    cloudFile.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    cloudFile.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                    cloudFile.setRefreshTime(cursor.getString(cursor.getColumnIndex("refreshtime")));
                    originalFiles.add(cloudFile);
                }
                cursor.close();
            }
            // keep the stored refresh time of folders that are written again
            for (CloudFileBean original : originalFiles) {
                for (CloudFileBean cloudFile : files) {
                    // Matching relies on CloudFileBean.equals; the first equal incoming bean gets
                    // the time and the inner loop stops there, so a later duplicate in files keeps
                    // its own value.
                    if (original.equals(cloudFile)) {
                        cloudFile.setRefreshTime(original.getRefreshTime());
                        break;
                    }
                }
            }
            // Runs after the refresh times were collected; doing it earlier would leave no rows to
            // copy them from.
            if (clearOriginalRows) {
                db.delete("share_circle_pcs_file", "path = ?", new String[] { path });
            }
            ContentValues values = new ContentValues();
            for (CloudFileBean file : files) {
                values.clear();
                // Each file's own path is normalised the same way, so a bean with path "/docs" is
                // stored under "/docs/" and is found by getShareFiles("/docs").
                String filePath = file.getPath().endsWith("/") ? file.getPath() : file.getPath() + "/";
                values.put("path", filePath);
                values.put("name", file.getName());
                values.put("category", file.getCategory());
                values.put("size", file.getSize());
                // Category 1 sets the folder flag, which drives the folder-first order in
                // getShareFiles and the lookup at the top of this method.
                values.put("folder", file.getCategory() == 1 ? 1 : 0);
                values.put("mtime", file.getMtime());
                // Key from PinyinUtil, used as the first sort column in getShareFiles unless the
                // preference picks mtime or size.
                values.put("pinyin", PinyinUtil.toSortKey(file.getName()));
                values.put("refreshtime", file.getRefreshTime());

                // numeric file names get their number as sort key, all others "0"
                String numkey = "0";
                // The part before the last dot decides: "12.jpg" gives "12", "a.b.7.txt" gives "0"
                // because "a.b.7" is not all digits, ".txt" gives "0" because the empty prefix
                // fails \d+, and "007" with no dot gives "007".
                int index = file.getName().lastIndexOf(".");
                if (index != -1) {
                    numkey = file.getName().substring(0, index);
                    if (!numkey.matches("\\d+")) {
                        numkey = "0";
                    }
                } else {
                    if (file.getName().matches("\\d+")) {
                        numkey = file.getName();
                    } else {
                        numkey = "0";
                    }
                }
                values.put("numkey", numkey);
                // CONFLICT_NONE lets a constraint failure throw, which lands in the catch and
                // rolls back every row of the batch; CONFLICT_IGNORE skips just the clashing row
                // and continues.
                db.insertWithOnConflict("share_circle_pcs_file", null, values, failOnConflict ? SQLiteDatabase.CONFLICT_NONE : SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Reached only when every insert returned without throwing; without it endTransaction
            // rolls the work back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            // db is still null if getWritableDatabase threw, and inTransaction covers the case
            // where beginTransaction never ran.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the whole friend table with the given list in one transaction: all rows are
     * deleted, then each friend is inserted. If any step throws, the transaction is not marked
     * successful, so the old rows remain and the error is only printed.
     */
    public void replaceFriends(List<FriendBean.FriendData> friends) {
        // Null leaves the table as it is, while an empty list clears it.
        if (friends == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("ars_friend", null, null);
            for (FriendBean.FriendData friend : friends) {
                ContentValues values = new ContentValues();
                // letter is recomputed here, not taken from the bean, and getFriends sorts on it;
                // when fname is empty, the nick name decides the letter.
                String letter = PinyinUtil.getFirstLetter(TextUtils.isEmpty(friend.getFname()) ? friend.getNick_name()
                        : friend.getFname());
                values.put("accout", friend.getAccout());
                values.put("avatar", friend.getAvatar());
                values.put("fname", friend.getFname());
                values.put("group_id", friend.getGroup_id());
                values.put("id", friend.getId());
                values.put("is_forbidden", friend.getIs_forbidden());
                values.put("remarks", friend.getRemarks());
                values.put("sex", friend.getSex());
                values.put("letter", letter);
                values.put("is_online", friend.getIs_online());
                values.put("is_stealth", friend.getIs_stealth());
                values.put("isblacklist", friend.getIsblacklist());
                values.put("nick_name", friend.getNick_name());
                values.put("session_user", friend.getSession_user());
                values.put("signature", friend.getSignature());
                db.insert("ars_friend", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            // Runs even after a failure, and commits only if setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    /**
     * Looks up one friend by session_user and returns null when no row matches; if several rows
     * match, each iteration overwrites friend, so the last row read is returned.
     */
    public FriendBean.FriendData getFriendBySessionUser(String sessionUser) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("ars_friend", null, "session_user = ?", new String[] { sessionUser }, null,
                null, null);

        FriendBean.FriendData friend = null;
        while (cursor.moveToNext()) {
            String accout = cursor.getString(cursor.getColumnIndex("accout"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            String fname = cursor.getString(cursor.getColumnIndex("fname"));
            String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String letter = cursor.getString(cursor.getColumnIndex("letter"));
            String isOnline = cursor.getString(cursor.getColumnIndex("is_online"));
            String isStealth = cursor.getString(cursor.getColumnIndex("is_stealth"));
            String isblacklist = cursor.getString(cursor.getColumnIndex("isblacklist"));
            String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
            String sessionUser2 = cursor.getString(cursor.getColumnIndex("session_user"));
            String signature = cursor.getString(cursor.getColumnIndex("signature"));
            String isForbidden = cursor.getString(cursor.getColumnIndex("is_forbidden"));
            String remarks = cursor.getString(cursor.getColumnIndex("remarks"));
            String sex = cursor.getString(cursor.getColumnIndex("sex"));
            friend = new FriendBean.FriendData();
            friend.setAccout(accout);
            friend.setAvatar(avatar);
            friend.setFname(fname);
            friend.setGroup_id(groupId);
            friend.setId(id);
            friend.setLetter(letter);
            friend.setIs_online(isOnline);
            friend.setIs_stealth(isStealth);
            friend.setIsblacklist(isblacklist);
            friend.setNick_name(nickName);
            friend.setSession_user(sessionUser2);
            friend.setSignature(signature);
            friend.setIs_forbidden(isForbidden);
            friend.setRemarks(remarks);
            friend.setSex(sex);
        }
        cursor.close();
        return friend;
    }

    /**
     * Splits a full path into parent and last segment to find the row for that entry: "/a/b/"
     * becomes "/a/b", then path "/a/" and name "b", the parent keeping its trailing slash as
     * saveCloudFiles stores it. A path with no "/" gives index -1, so the parent is "" and the
     * name is the whole string. When no row matches, nothing is written.
     */
    public void updateRefreshTime(String path, String refreshTime) {
        if (path.endsWith("/"))
            path = path.substring(0, path.length()-1);
        int index = path.lastIndexOf("/");
        String fileName = path.substring(index + 1, path.length());
        String filePath = path.substring(0, index + 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("refreshtime", refreshTime);
        String key = "path =? and name = ?";
        db.updateWithOnConflict("share_circle_pcs_file", values, key, new String[] { filePath, fileName }, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same lookup and mapping as getFriendBySessionUser but keyed on the id column; returns null
     * when absent.
     */
    public FriendBean.FriendData getFriendById(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("ars_friend", null, "id = ?", new String[] { id }, null, null, null);
        FriendBean.FriendData friend = null;
        while (cursor.moveToNext()) {
            String accout = cursor.getString(cursor.getColumnIndex("accout"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            String fname = cursor.getString(cursor.getColumnIndex("fname"));
            String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
            String id2 = cursor.getString(cursor.getColumnIndex("id"));
            String letter = cursor.getString(cursor.getColumnIndex("letter"));
            String isOnline = cursor.getString(cursor.getColumnIndex("is_online"));
            String isStealth = cursor.getString(cursor.getColumnIndex("is_stealth"));
            String isblacklist = cursor.getString(cursor.getColumnIndex("isblacklist"));
            String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
            String sessionUser = cursor.getString(cursor.getColumnIndex("session_user"));
            String signature = cursor.getString(cursor.getColumnIndex("signature"));
            String isForbidden = cursor.getString(cursor.getColumnIndex("is_forbidden"));
            String remarks = cursor.getString(cursor.getColumnIndex("remarks"));
            String sex = cursor.getString(cursor.getColumnIndex("sex"));
            friend = new FriendBean.FriendData();
            friend.setAccout(accout);
            friend.setAvatar(avatar);
            friend.setFname(fname);
            friend.setGroup_id(groupId);
            friend.setId(id2);
            friend.setLetter(letter);
            friend.setIs_online(isOnline);
            friend.setIs_stealth(isStealth);
            friend.setIsblacklist(isblacklist);
            friend.setNick_name(nickName);
            friend.setSession_user(sessionUser);
            friend.setSignature(signature);
            friend.setIs_forbidden(isForbidden);
            friend.setRemarks(remarks);
            friend.setSex(sex);
        }
        cursor.close();
        return friend;
    }

    /**
     * Newest first by _id; handled is true only when the stored _handled value is exactly 1.
     */
    public List<PushMessageBean> getPushMessages() {
        List<PushMessageBean> pushMessages = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("_push_message_table", null, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int code = cursor.getInt(cursor.getColumnIndex("_code"));
            String message = cursor.getString(cursor.getColumnIndex("_message"));
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            boolean handled = cursor.getInt(cursor.getColumnIndex("_handled")) == 1;
            pushMessages.add(new PushMessageBean(id, code, message, data, handled));
        }
        cursor.close();
        return pushMessages;
    }

    /**
     * Empties the push table; ids handed out earlier then match no row, so setPushHandledById on
     * them changes nothing.
     */
    public void clearPushMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("_push_message_table", null, null);
    }

    /**
     * Deletes every invite whose msg_from equals sid; saveInviteMessage fills msg_from from
     * getUsername.
     */
    public void deleteInviteMessagesFrom(String sid) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.delete("new_friends_msgs", "msg_from = ?", new String[] { sid });
    }

    /**
     * Builds the same fixed entry that getFriends(true) puts at the head, as a new object on each
     * call and without reading the database; the two builders have to be kept in step.
     */
    public FriendBean.FriendData getServiceFriend() {
        FriendBean.FriendData friendData = new FriendBean.FriendData();
        friendData.setAccout(ServerConfig.getKefuAccount());
        friendData.setAvatar("");
        friendData.setFname("");
        friendData.setGroup_id("-1");
        friendData.setId("-1");
        friendData.setLetter("A");
        friendData.setIs_online("");
        friendData.setIs_stealth("");
        friendData.setIsblacklist("");
        friendData.setNick_name("Nimbus客服");
        friendData.setSession_user(ServerConfig.getKefuAccount());
        friendData.setSignature("");
        return friendData;
    }

    /**
     * Reads the refresh time stored for one entry, splitting the path as updateRefreshTime does,
     * e.g. "/a/b" looks up path "/a/" and name "b". Only the first matching row is used, and the
     * result is null when no row matches or the column holds null.
     */
    public String getRefreshTime(String path) {
        if (path.endsWith("/"))
            path = path.substring(0, path.length()-1);
        int index = path.lastIndexOf("/");
        String fileName = path.substring(index + 1, path.length());
        String filePath = path.substring(0, index + 1);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = { "refreshtime" };
        String selection = "path = ? and name = ?";
        String[] selectionArgs = { filePath, fileName };
        Cursor cursor = db.query("share_circle_pcs_file", columns, selection, selectionArgs, null, null, null);
        String refreshTime = null;
        if (cursor != null) {
            if (cursor.moveToNext())
                refreshTime = cursor.getString(cursor.getColumnIndex("refreshtime"));
            cursor.close();
        }
        return refreshTime;
    }

    /**
     * Sets read to 1 on every invite row, which makes getUnreadInviteCount return 0 until new
     * unread invites are saved.
     */
    public void markAllInvitesRead() {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("read", 1);
        db.update("new_friends_msgs", values, null, null);
    }

    /**
     * Returns every invite row, mapped back through the same column-to-setter pairing that
     * saveInviteMessage uses in reverse.
     */
    public List<InviteMessage> getInviteMessages() {
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	List<InviteMessage> inviteMessages = new ArrayList<>();
        String sql = "select * from " + "new_friends_msgs" + " desc";
    	Cursor cursor = db.rawQuery(sql, null);
    	while (cursor.moveToNext()) {
    		InviteMessage invite = new InviteMessage();
    		long msgId = cursor.getLong(cursor.getColumnIndex("msg_id"));
    		String from = cursor.getString(cursor.getColumnIndex("msg_from"));
    		String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
    		String reason = cursor.getString(cursor.getColumnIndex("reason"));
    		long time = cursor.getLong(cursor.getColumnIndex("time"));
    		int operation = cursor.getInt(cursor.getColumnIndex("operation"));
    		int read = cursor.getInt(cursor.getColumnIndex("read"));
            String sid = cursor.getString(cursor.getColumnIndex("sid"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
    		invite.setMessageId(msgId);
    		invite.setUsername(from);
    		invite.setFromUser(nickName);
    		invite.setGroupId(reason);
    		invite.setTime(time);
    		invite.setStatus(operation);
    		invite.setType(read);
            invite.setReason(sid);
            invite.setGroupName(avatar);
    		inviteMessages.add(invite);
    	}
    	cursor.close();
		return inviteMessages;
    }

    /**
     * Counts rows whose read column is 0, so rows where read is null are not counted. An empty
     * table still yields one count row, and the method returns 0.
     */
    public int getUnreadInviteCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select count(*) from " + "new_friends_msgs" + " where read = 0";
        Cursor cursor = db.rawQuery(sql, null);
        int unread = 0;
        if (cursor.moveToFirst()) {
            unread = cursor.getInt(0);
        }
        cursor.close();
        return unread;
    }

    /**
     * Returns the invite with the largest msg_id, or null on an empty table, where the subquery
     * yields null and no row matches. If several rows share that msg_id, the last one read is
     * returned.
     */
    public InviteMessage getLatestInviteMessage() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        InviteMessage invite = null;
        String sql = "select * from " + "new_friends_msgs" + " where msg_id = (select max(msg_id) from new_friends_msgs)";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            invite = new InviteMessage();
            long msgId = cursor.getLong(cursor.getColumnIndex("msg_id"));
            String from = cursor.getString(cursor.getColumnIndex("msg_from"));
            String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
            String reason = cursor.getString(cursor.getColumnIndex("reason"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            int operation = cursor.getInt(cursor.getColumnIndex("operation"));
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            String sid = cursor.getString(cursor.getColumnIndex("sid"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            invite.setMessageId(msgId);
            invite.setUsername(from);
            invite.setFromUser(nickName);
            invite.setGroupId(reason);
            invite.setTime(time);
            invite.setStatus(operation);
            invite.setType(read);
            invite.setReason(sid);
            invite.setGroupName(avatar);
        }
        cursor.close();
        return invite;
    }

    /**
     * Deletes all invite rows, after which getLatestInviteMessage returns null and the unread
     * count is 0.
     */
    public void clearInviteMessages() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("new_friends_msgs", null, null);
    }
}
