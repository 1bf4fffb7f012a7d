/*
 * Supplies the abstract base DAO with the read-write lock and SQLite helper that a DatabaseManager
 * returns, so a concrete table only gives its table name, key column and row mapping, and can
 * still reach the manager through getDbManager.
 */
package com.wellelia.cloud.db.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.db.DatabaseManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract class BaseTable<T> extends BaseDao<T> {
    
    private DatabaseManager dbManager;
    
    BaseTable(DatabaseManager dbManager, String tableName, String primaryKey) {
        super(tableName, primaryKey);
        this.dbManager = dbManager;
    }

    @Override
    protected ReentrantReadWriteLock getLock() {
        return dbManager.getLock();
    }

    @Override
    protected SQLiteOpenHelper getDbHelper() {
        return dbManager.getDbHelper();
    }

    protected DatabaseManager getDbManager() {
        return dbManager;
    }
    
}
