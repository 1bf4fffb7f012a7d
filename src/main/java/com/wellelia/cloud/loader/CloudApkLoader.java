/*
 * Builds FileItem rows, each with an icon from FileUtils.loadApkIcon, for media files of type code
 * 13 returned by MediaIndex.getMediaFiles. It differs from ApkLoader only in that query, and
 * BaseLoader caches the result between starts.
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
 * @ClassName: CloudApkLoader
 */
public class CloudApkLoader extends BaseLoader {
    private MediaIndex repository = new MediaIndex();

    public CloudApkLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        return loadApkItems();
    }

    public List<FileItem> loadApkItems() {
        List<FileItem> result = new ArrayList<>();

        // A null list from the index leaves the result empty, so callers always receive a non-null
        // list.
        List<MediaModel> medias = repository.getMediaFiles(13);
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
