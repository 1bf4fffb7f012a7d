/*
 * Builds a map from category name to the MediaIndex.countMedia result for that category's numeric
 * code, on a background thread. It has the same shape as CloudFileManagerCountLoader but calls
 * countMedia instead of countItems, logs no timing, and uses the application instance through its
 * protected constructor.
 */
package com.wellelia.cloud.loader;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.cache.db.dao.MediaIndex;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: FileManagerCountLoader
 */
public class FileManagerCountLoader extends BaseLoader {

    private MediaIndex repository = new MediaIndex();

    protected FileManagerCountLoader() {
        super(ArsCloudApplication.getInstance());
    }

    @Override
    public Object loadInBackground() {
        return loadCounts();
    }

    public Map<String, Integer> loadCounts() {

        Map<String, Integer> map = new HashMap<>();

        map.put("image", repository.countMedia(15));
        map.put("video", repository.countMedia(17));
        map.put("music", repository.countMedia(16));
        map.put("doc", repository.countMedia(7));
        //添加rar和apk目录的支持
        map.put("apk", repository.countMedia(13));
        map.put("rar", repository.countMedia(14));

        return map;
    }
}
