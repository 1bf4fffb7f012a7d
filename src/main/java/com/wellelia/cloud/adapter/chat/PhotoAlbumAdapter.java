/*
 * Album list whose cover thumbnails are loaded from a URL built by UrlBuilder from the
 * BackupPreferences device and the cover path, instead of from the path itself. The count keeps
 * the photo wording from LocalAlbumAdapter.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.widget.ImageView;

import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.UrlBuilder;

public class PhotoAlbumAdapter extends LocalAlbumAdapter {

    public PhotoAlbumAdapter(Context context) {
        super(context);
    }

    @Override
    protected void loadThumb(ImageView imageView, String coverPath) {
        String url = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), coverPath, "", 3);
        ImageLoader.getInstance().loadCached(context, url, imageView);
    }
}
