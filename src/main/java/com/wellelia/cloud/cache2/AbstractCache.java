/*
 * Keeps an in-memory list of transfer items read from the database in batches, so list requests
 * need not query on each call. Subclasses supply loadPage, which loadItems and removeItem call
 * with a text row limit to refill the list. Every other method finds an item by id and changes it
 * in place. Each method here takes the instance's write lock before touching the list. The item
 * objects are shared with callers, so changes made here show up in lists already returned.
 */
package com.wellelia.cloud.cache2;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.BaseFileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 上传或下载列表数据缓存
 */
public abstract class AbstractCache<T extends BaseFileItem> {

    /**
     * Only the write lock is used here, so loadItems calls are serialised along with every update.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Row limit passed as text to loadPage on each refill.
     */
    private final int fetchCount = 2000;
    /**
     * Upper bound for the count loadItems returns; removeItem takes its threshold of 100 and its
     * look-ahead index of 99 from one tenth of it.
     */
    private final int pageSize = 1000;

    private DatabaseManager manager;

    /**
     * Package-private so subclasses in this package can walk it while holding getLock.
     */
    List<T> items = new ArrayList<T>();

    public AbstractCache(DatabaseManager manager){
        this.manager = manager;
    }

    /**
     * 从数据库查询数据
     * @param limit
     * @return
     */
    public abstract List<T> loadPage(String limit);

    /**
     * 获取页面数据
     * @param pageIndex
     * @return
     */
    public List<T> loadItems(int pageIndex){

        // pageIndex acts as a count of leading items, not a page number. Values above 1000 are
        // clamped, e.g. 1500 becomes 1000; a negative value passes through and makes subList
        // throw.
        if(pageIndex > pageSize) pageIndex = pageSize;

        lock.writeLock().lock();
        try {

        //需要更新缓存
        if(this.items.size() <= pageIndex){

            // Refill when the cache cannot supply pageIndex items: asking for 50 with 30 cached
            // drops all 30 and reloads up to 2000 rows. If the database holds fewer rows than
            // requested, each call reloads again.
            this.items.clear();

            this.items.addAll(loadPage(String.valueOf(fetchCount)));
        }

        List<T> results = new ArrayList<T>();

        // The result is a new list but holds the same item objects as the cache, so later
        // updateTask or updateName calls change what the caller sees.
        if(this.items.size() > pageIndex) results.addAll(this.items.subList(0, pageIndex));
        else results.addAll(this.items);

        return results;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 清空数据
     */
    public void clear(){

        // Empties only the memory list; the next loadItems or removeItem refills it from the
        // database.
        lock.writeLock().lock();

        this.items.clear();

        lock.writeLock().unlock();
    }

    /**
     * 更新任务状态
     * @param taskKey
     * @param status
     * @param completeSize
     * @param source
     * @param totalSize
     */
    public void updateTask(String taskKey, int status, long completeSize, String source, long totalSize) {

        // Updates only the first item whose id equals taskKey and does nothing if none matches;
        // completeSize is written through setSize and totalSize through setTransferred.
        lock.writeLock().lock();

        for (T item : this.items) {

            if (item.getId().equals(taskKey)) {

                item.setState(status);
                item.setSize(completeSize);
                item.setSource(source);
                item.setTransferred(totalSize);

                break;
            }
        }

        lock.writeLock().unlock();
    }

    /**
     * 更新任务状态
     */
    public void updateProgress(String taskKey, long completedSize) {

        lock.writeLock().lock();

        for (T item : this.items) {
            if (item.getId().equals(taskKey)) {

                // State is set to the fixed value 11 along with the new size; other fields stay as
                // they were.
                item.setState(11);
                item.setSize(completedSize);
                break;
            }
        }

        lock.writeLock().unlock();
    }

    /**
     * 更新任务名称
     * @param taskKey
     * @param name
     */
    public void updateName(String taskKey, String name) {

        lock.writeLock().lock();

        for (T item : this.items) {

            if (item.getId().equals(taskKey)) {

                // The new name is stored through setPath.
                item.setPath(name);

                break;
            }
        }

        lock.writeLock().unlock();
    }

    /**
     * 更新文件是否存在
     * @param id
     * @param exists
     */
    public void updateExist(String id, boolean exists) {

        lock.writeLock().lock();

        for (T item : this.items) {
            if (item.getId().equals(id)) {
                // The exists flag is written through setPaused.
                item.setPaused(exists);
                break;
            }
        }
        lock.writeLock().unlock();
    }

    /**
     * 更新数据
     * @param id
     * @param exists
     */
    public void updateExistAndTime(String id, boolean exists, long time){

        lock.writeLock().lock();

        for (T item : this.items) {
            if (item.getId().equals(id)) {
                item.setPaused(exists);
                // time is written through setSize in the same step as the flag.
                item.setSize(time);
                break;
            }
        }

        lock.writeLock().unlock();
    }

    /**
     * 设置所有状态
     * @param exists
     */
    public void setAllExist(boolean exists){

        lock.writeLock().lock();

        // Applies to every cached item, with no id check.
        for (T item : this.items)
            item.setPaused(exists);

        lock.writeLock().unlock();
    }

    /**
     * 删除数据
     * @param id
     * @param verify
     * @return
     */
    public T removeItem(String id, long verify) {

        lock.writeLock().lock();
        try {

        // With more than 100 cached items (pageSize / 10), the item is dropped from memory only.
        // With 100 or fewer, the whole list is reloaded through loadPage, so it reflects the
        // database rather than the in-memory removal.
        if (this.items.size() > pageSize / 10) {

            for (int i = 0; i < this.items.size(); i++) {

                if (this.items.get(i).getId().equals(id)) {

                    this.items.remove(i);

                    break;
                }
            }
        } else {

            this.items.clear();
            this.items.addAll(loadPage(String.valueOf(fetchCount)));
        }

        T task = null;

        // Returns the element now at index 99, or null when fewer than 100 items remain. E.g. with
        // 150 cached, removing one leaves 149 and returns the item at index 99; a reload that
        // yields 60 items gives null.
        int index = pageSize / 10 - 1;

        //有足够数据
        if(index < this.items.size())
            task = this.items.get(index);

        return task;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Package-private accessors let subclasses lock this instance's lock and reach the DAOs.
     */
    ReentrantReadWriteLock getLock(){return lock;}
    DatabaseManager getManager(){return manager;}
}
