/*
 * Caches download items, filling AbstractCache from the download table's unfinished rows.
 */
package com.wellelia.cloud.cache2;

import com.wellelia.cloud.db.DatabaseManager;
import com.wellelia.cloud.transfer.model.RemoteFileItem;

import java.util.List;

/**
 * 文件下载列表数据
 */
public class FileTaskCache extends AbstractCache<RemoteFileItem> {

    public FileTaskCache(DatabaseManager manager) {
        super(manager);
    }

    /**
     * 查询数据
     */
    @Override
    public List<RemoteFileItem> loadPage(String fetchCount){
        // fetchCount is the text limit AbstractCache passes on each refill, "2000".
        return this.getManager().getTaskDao().queryUnfinishedWithLimit(fetchCount);
    }
}
