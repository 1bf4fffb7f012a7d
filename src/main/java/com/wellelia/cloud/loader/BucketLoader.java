/*
 * Fetches the album buckets for one media type from the MediaIndex on a background thread. The
 * type is fixed at construction, and loadInBackground delegates to loadBuckets, which maps the
 * type to a numeric code through loadByType. BaseLoader caches the list and redelivers it when the
 * loader restarts.
 */
package com.wellelia.cloud.loader;

import android.content.Context;

import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.media.MediaTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取media桶的loader
 * @ClassName: BucketLoader
 */
public class BucketLoader extends BaseLoader {

    private MediaIndex repository;
    private MediaTypes.MediaType bucket;

    public BucketLoader(Context context, MediaTypes.MediaType type) {
        super(context);
        bucket = type;
        repository = new MediaIndex();
    }

    private List<AlbumModel> loadByType(MediaTypes.MediaType mediaType) {

        List<AlbumModel> result = new ArrayList<>();
        // Types without a case here, such as doc, match nothing and return the empty list created
        // above.
        switch(mediaType) {
            case video:{
                result = repository.getBuckets(17);
                break;
            }
            case image: {
                result = repository.getBuckets(15);
                break;
            }
            case audio: {
                result = repository.getBuckets(16);
                break;
            }
            case imageNvideo: {
                result = repository.getBuckets(18);
                break;
            }
        }

        return result;
    }


    @Override
    public Object loadInBackground() {
        return loadBuckets();
    }


    public List<AlbumModel> loadBuckets() {

        List<AlbumModel> result = loadByType(bucket);

        return result;
    }
}
