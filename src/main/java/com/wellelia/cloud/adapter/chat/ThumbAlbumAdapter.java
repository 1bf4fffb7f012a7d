/*
 * Video album list whose count wording comes from VideoAlbumAdapter. Its covers are loaded from a
 * UrlBuilder URL for the BackupPreferences device and cover path, as in PhotoAlbumAdapter but with
 * 5 instead of 3 as the last argument.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.widget.ImageView;

import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.UrlBuilder;

public class ThumbAlbumAdapter extends VideoAlbumAdapter {

    public ThumbAlbumAdapter(Context context) {
        super(context);
    }

    @Override
    protected void loadThumb(ImageView imageView, String coverPath) {
        String url = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), coverPath, "", 5);
        ImageLoader.getInstance().loadCached(context, url, imageView);
    }
}
