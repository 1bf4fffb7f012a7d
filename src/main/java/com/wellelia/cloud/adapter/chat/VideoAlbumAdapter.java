/*
 * Album list for videos: only the count wording changes, e.g. 4 gives "4个视频", and covers still
 * load locally through LocalAlbumAdapter.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.widget.TextView;

public class VideoAlbumAdapter extends LocalAlbumAdapter {

    public VideoAlbumAdapter(Context context) {
        super(context);
    }

    @Override
    protected void showCount(TextView countTv, int count) {
        countTv.setText(String.format("%s个视频", count));
    }
}
