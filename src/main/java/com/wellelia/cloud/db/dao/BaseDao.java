/*
 * Supplies generic row operations for one SQLite table named by table and key column, leaving the
 * lock, helper and row mapping to subclasses. Reads hold the read lock and writes hold the write
 * lock, so reads may run together while each write runs alone. Keyed helpers build "key = ?"
 * clauses and bind the key as an argument. countWhere and queryList take raw condition text
 * instead.
 */
package com.wellelia.cloud.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 数据表
 */
public abstract class BaseDao<T> {

    /**
     * Column that updateByKey and deleteByKey use to address a single row.
     */
    private String keyColumn;
    private String tableName;

    protected BaseDao(String tableName, String keyColumn){
        this.tableName = tableName;
        this.keyColumn  = keyColumn;
    }

    /**
     * 数据库事务锁
     * @return
     */
    protected abstract ReentrantReadWriteLock getLock();
    /**
     * 数据库帮助类
     * @return
     */
    protected abstract SQLiteOpenHelper getDbHelper();

    /**
     * 填装相关数据
     * @param values
     * @param data
     * @return
     */
    protected abstract ContentValues toContentValues(ContentValues values,T data);

    /**
     * 查询数据库
     * @param cursor
     * @return
     */
    protected abstract T fromCursor(Cursor cursor);

    /**
     * 更新数据
     * @param updateValues
     * @param whereClause
     *            参数 "?"
     * @param whereArgs
     * @return
     */
    protected int updateRows(ContentValues updateValues, String whereClause, String[] whereArgs) {
        // A null whereClause updates every row, which the subclasses' markAllExist relies on.
        // Returns the number of rows changed.
        getLock().writeLock().lock();
        try {
            return getDbHelper().getWritableDatabase().update(tableName,
                    updateValues,
                    whereClause,
                    whereArgs);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * 更新数据
     * @param key
     * @param updateValues
     * @return
     */
    protected int updateByKey(String key, ContentValues updateValues) {
        // The key is bound rather than spliced, e.g. key "abc" becomes "_k = ?" with ["abc"].
        final String whereClause = keyColumn + " = ?";
        return updateRows(updateValues, whereClause, new String[] { key });
    }

    /**
     * 刪除数据
     * @param whereClause
     *            参数 "?"
     * @param whereArgs
     * @return
     */
    public int deleteRows(String whereClause, String[] whereArgs) {
        getLock().writeLock().lock();
        try {
            return getDbHelper().getWritableDatabase().delete(tableName,
                    whereClause,
                    whereArgs);
        } finally {
            getLock().writeLock().unlock();
        }
    }

    /**
     * 刪除单条数据
     * @param key
     * @return
     */
    public boolean deleteByKey(String key) {
        // True when at least one row matched the key.
        return deleteRows(keyColumn + " = ?", new String[] { key }) > 0;
    }

    /**
     * 数量
     * @param whereCondition
     * @return
     */
    public long countWhere(String whereCondition) {
        getLock().readLock().lock();

        long result;
        try {
            // whereCondition is spliced in as text with no bound arguments, so callers put their
            // values inline. A count query yields one row, which moveToFirst positions on before
            // getLong reads it.
            Cursor cursor = getDbHelper().getReadableDatabase().rawQuery(
                    "select count(*) from `" + tableName + "` where " + whereCondition, null);
            cursor.moveToFirst();
            result = cursor.getLong(0);
            cursor.close();
        } finally {
            getLock().readLock().unlock();
        }
        return result;
    }

    /**
     * 插入数据
     * @param values
     * @return
     */
    public boolean insertAll(List<T> values) {
        // All rows go in one transaction with one reused ContentValues. The first insert that
        // returns -1, such as a duplicate _k, stops the loop, and the transaction ends without
        // being marked successful, so every row from this call is rolled back. An empty list
        // returns true and writes nothing.
        boolean hasSucceed = true;
        getLock().writeLock().lock();
        SQLiteDatabase db = null;
        try {
            db = getDbHelper().getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            for (T data : values) {
                long rows = db.insert(tableName, null, toContentValues(contentValues,data));
                if (rows != -1) {
                    hasSucceed = true;
                } else {
                    hasSucceed = false;
                    break;
                }
            }
            if (hasSucceed) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasSucceed = false;
        } finally {
            try {
                // If getWritableDatabase threw, db is still null; the resulting exception is
                // swallowed here, so the lock below is still released.
                db.endTransaction();
            } catch (Exception e) {
            }
            getLock().writeLock().unlock();
        }
        return hasSucceed;
    }

    /**
     * 清空数据表
     * @return
     */
    public boolean clearAll() {
        // Deletes every row inside a transaction; returns false, with the exception swallowed, if
        // any step threw.
        boolean hasSucceed = false;
        getLock().writeLock().lock();
        SQLiteDatabase db = null;
        try {
            db = getDbHelper().getWritableDatabase();
            db.beginTransaction();
            db.delete(tableName,null,null);
            db.setTransactionSuccessful();
            hasSucceed = true;
        } catch (Exception e) {
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
            getLock().writeLock().unlock();
        }
        return hasSucceed;
    }

    /**
     * 查询
     * @param whereCondition
     * @param orderByCondition
     * @return
     */
    public ArrayList<T> queryList(String whereCondition,String orderByCondition,String limit) {
        ArrayList<T> results = new ArrayList<T>();

        getLock().readLock().lock();
        try {
            // No selection arguments are passed, so whereCondition must carry its values inline. A
            // null condition returns every row, and limit is row-count text such as "2000".
            Cursor cursor = getDbHelper().getReadableDatabase().query(tableName, null,
                    whereCondition, null, null, null, orderByCondition ,limit);

            while (cursor.moveToNext()) {
                // Each row is mapped by the subclass's fromCursor, in cursor order.
                results.add(fromCursor(cursor));
            }
            cursor.close();
        } finally {
            getLock().readLock().unlock();
        }
        return results;
    }

}
