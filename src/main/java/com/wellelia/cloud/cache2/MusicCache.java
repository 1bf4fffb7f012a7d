/*
 * Caches LocalFileItem upload entries drawn from the upload table's unfinished rows, and adds an
 * in-memory pipeline id update.
 */
package com.wellelia.cloud.cache2;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.LocalFileItem;

import java.util.List;

/**
 *  上传列表数据缓存
 */
public class MusicCache extends AbstractCache<LocalFileItem> {

    public MusicCache(DatabaseManager manager) {
        super(manager);
    }

    /**
     * 查询数据
     */
    @Override
    public List<LocalFileItem> loadPage(String fetchCount){
        return getManager().getUploadDao().queryUnfinishedWithLimit(fetchCount);
    }

    /**
     * 更新管道ID
     * @param taskKey
     * @param pipelineId
     */
    public void updatePipeId(String taskKey,int pipelineId) {

        // Takes the base class's lock so this update is serialised with loadItems and removeItem;
        // only the first item with a matching id changes, with the id stored through setKind.
        getLock().writeLock().lock();

        for (LocalFileItem item : this.items) {

            if (item.getId().equals(taskKey)) {

                item.setKind(pipelineId);

                break;
            }
        }

        getLock().writeLock().unlock();
    }
}
