/*
 * Loader shaped like BucketLoader. Its loadInBackground returns the album list that collectBuckets
 * builds for the stored media type, and it is constructed on the ArsCloudApplication instance
 * rather than on a caller's context.
 */
package com.wellelia.cloud.loader;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.media.MediaTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: CloudBucketLoader
 */
public class CloudBucketLoader extends BaseLoader {

    /**
     * Media type handed to collectBuckets on each load.
     */
    private MediaTypes.MediaType bucket;

    /**
     * Protected, so only subclasses or this package create it.
     */
    protected CloudBucketLoader() {
        super(ArsCloudApplication.getInstance());
    }

    private List<AlbumModel> collectBuckets(MediaTypes.MediaType mediaType) {

        List<AlbumModel> result = new ArrayList<>();
        switch(mediaType) {
            case image: {
                break;
            }
            case video:{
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

        List<AlbumModel> result = collectBuckets(bucket);

        return result;
    }
}
