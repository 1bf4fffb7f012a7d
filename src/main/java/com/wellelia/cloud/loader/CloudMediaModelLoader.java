/*
 * Loads every media file of one numeric category through MediaIndex.getMediaFiles on a background
 * thread. The category is fixed at construction, and BaseLoader caches the returned list between
 * starts.
 */
package com.wellelia.cloud.loader;

import android.content.Context;

import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.media.MediaModel;

import java.util.List;

/**
 * 根据media类型查询media列表的loader
 * */
public class CloudMediaModelLoader extends BaseLoader {

    private MediaIndex repository;

    private int category = 0;

    public CloudMediaModelLoader(Context context, int mediaType) {
        super(context);
        this.category = mediaType;
        repository = new MediaIndex();
    }

    @Override
    public Object loadInBackground() {
        return loadMediaModels();
    }

    public List<MediaModel> loadMediaModels() {
        return repository.getMediaFiles(category);
    }
}
