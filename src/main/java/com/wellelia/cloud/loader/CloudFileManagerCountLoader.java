/*
 * Counts indexed items per category with MediaIndex.countItems and returns them in a map keyed by
 * category name, logging how long the work took. It is built on the application instance, and its
 * constructor is protected, so only this package or a subclass creates it.
 */
package com.wellelia.cloud.loader;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.util.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: CloudFileManagerCountLoader
 */
public class CloudFileManagerCountLoader extends BaseLoader {

    private MediaIndex repository = new MediaIndex();

    protected CloudFileManagerCountLoader() {
        super(ArsCloudApplication.getInstance());
    }

    @Override
    public Object loadInBackground() {
        return loadCounts();
    }

    public Map<String, Integer> loadCounts() {
        long start = System.currentTimeMillis();
        Logger2.debug("CloudFileManagerCountLoader start");

        Map<String, Integer> map = new HashMap<>();

        map.put("image", repository.countItems(15));
        map.put("video", repository.countItems(17));
        map.put("music", repository.countItems(16));
        map.put("doc", repository.countItems(7));
        //添加rar和apk目录的支持
        map.put("apk", repository.countItems(13));
        map.put("rar", repository.countItems(14));

        // Elapsed milliseconds are divided by 1000 in integer arithmetic, so a 1500 ms run logs as
        // 1s.
        Logger2.debug("CloudFileManagerCountLoader finish || time -- > " + (System.currentTimeMillis() - start)/1000 +"s");
        return map;
    }
}
