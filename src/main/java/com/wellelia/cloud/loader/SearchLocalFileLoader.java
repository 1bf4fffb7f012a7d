/*
 * Searches the MediaIndex for entries that match a keyword under a root directory, then turns the
 * hits into File objects on the loader's background thread.
 */
package com.wellelia.cloud.loader;

import android.content.Context;

import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.media.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchLocalFileLoader extends BaseLoader {

    private String rootDir;
    private String keyword;
    private MediaIndex repository;

    public SearchLocalFileLoader(Context context, String rootPath, String key) {
        super(context);
        this.rootDir = rootPath;
        this.keyword = key;
        repository = new MediaIndex();
    }

    @Override
    public Object loadInBackground() {
        return searchFiles();
    }

    public List<File> searchFiles() {

        List<File> result = new ArrayList<>();

        List<MediaModel> medias = repository.searchMediaByPath(rootDir, keyword);

        // Each hit is checked on disk, so paths the index lists that no longer exist are dropped
        // from the result.
        for (MediaModel media : medias) {
            File f = new File(media.path);
            if (f.exists()) {
                result.add(f);
            }
        }

        return result;
    }
}
