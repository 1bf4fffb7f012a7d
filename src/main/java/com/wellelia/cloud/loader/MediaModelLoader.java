/*
 * Loads the media of one numeric category inside one bucket, both fixed at construction, by
 * calling MediaIndex.queryMediaByBucket on the loader's background thread. BaseLoader keeps the
 * result cached and redelivers it when the loader starts again.
 */
package com.wellelia.cloud.loader;

import android.content.Context;

import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.media.MediaModel;

import java.util.List;

/**
 * 根据media类型查询media列表的loader
 * @ClassName: MediaModelLoader
 */
public class MediaModelLoader extends BaseLoader {

    private MediaIndex repository;

    private int category = 0;
    private String bucket;

    public MediaModelLoader(Context context, String bucket, int type) {
        super(context);
        this.category = type;
        this.bucket = bucket;
        repository = new MediaIndex();
    }

    @Override
    public Object loadInBackground() {
        return loadMediaModels();
    }

    public List<MediaModel> loadMediaModels() {
        return repository.queryMediaByBucket(bucket, category);
    }
}
