/*
 * Lists media entries of type code 13 from the MediaIndex as FileItem rows, each with an icon from
 * FileUtils.loadApkIcon. loadInBackground runs on the AsyncTaskLoader worker thread, and
 * BaseLoader caches the returned list and redelivers it when the loader starts again.
 */
package com.wellelia.cloud.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.wellelia.cloud.activity.desktop.filemanager.FileItem;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ApkLoader
 */
public class ApkLoader extends BaseLoader {
    private MediaIndex repository = new MediaIndex();

    public ApkLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        return loadApkItems();
    }

    /**
     * A null list from the index yields an empty list rather than null. The icon is loaded once
     * per entry on the calling thread, so the cost grows with the number of entries.
     */
    public List<FileItem> loadApkItems() {

        List<FileItem> result = new ArrayList<>();

        List<MediaModel> medias = repository.getMediaByType(13);
        if (medias != null) {
            for(MediaModel media : medias) {
                String filename = media.displayName;
                String filePath = media.path;
                Drawable drawable = FileUtils.loadApkIcon(getContext(), media.path);
                FileItem item = new FileItem(drawable, filename, filePath);
                result.add(item);
            }
        }

        return result;
    }
}
