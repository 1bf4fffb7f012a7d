/*
 * Lists media albums as rows that show a name, an item count and a cover thumbnail, and reports
 * row clicks to an optional OnAlbumClickListener. AlbumViewHolder fills each row through two
 * protected hooks, loadThumb and showCount. Subclasses override these hooks to change how covers
 * are loaded and how the count is worded, while the rest of the binding stays here. Albums are
 * replaced as a whole through setAlbums.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalAlbumAdapter extends RecyclerView.Adapter {

    /**
     * Protected so that subclasses overriding loadThumb can pass it to ImageLoader.
     */
    protected Context context;
    private List<AlbumModel> albums;
    private OnAlbumClickListener clickListener;

    public LocalAlbumAdapter(Context context) {
        this.albums = new ArrayList<>();
        this.context = context;
    }

    private LayoutInflater inflater() {
        return LayoutInflater.from(context);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = inflater().inflate(R.layout.item_chat_choose_local_image, parent, false);
        return new AlbumViewHolder(itemView);
    }

    public AlbumModel getAlbum(int pos) {
        return albums.get(pos);
    }

    /**
     * Default hook: hands coverPath straight to ImageLoader's cached load.
     */
    protected void loadThumb(ImageView imageView, String coverPath) {
        ImageLoader.getInstance().loadCached(context, coverPath, imageView);
    }

    /**
     * Default hook: the count followed by the photo suffix, e.g. 12 gives "12张照片".
     */
    protected void showCount(TextView countTv, int count) {
        countTv.setText(String.format("%s张照片", count));
    }

    public void bindHolder(BaseViewHolder baseHolder, int position) {
        AlbumViewHolder holder = (AlbumViewHolder) baseHolder;
        AlbumModel item = getAlbum(position);
        holder.bind(item, position);
    }

    public void setClickListener(OnAlbumClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Null is ignored; otherwise the contents replace the current albums and the whole list is
     * redrawn.
     */
    public void setAlbums(List<AlbumModel> albums) {
        if (albums != null) {
            this.albums.clear();
            this.albums.addAll(albums);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Ids come from the bucketId hash, so an album keeps its id when the list order changes; two
     * bucketIds with the same hash share an id.
     */
    @Override
    public long getItemId(int position) {
        return albums.get(position).bucketId.hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface OnAlbumClickListener {
        void onAlbumClick(View view, AlbumModel album);
    }

    private class AlbumViewHolder extends BaseViewHolder<AlbumModel> {

        public AlbumViewHolder(View itemView) {
            super(LocalAlbumAdapter.this.context, itemView);
        }

        @Override
        public void bind(AlbumModel item, int position) {

            setText(R.id.chat_choose_local_image_name_tv, item.displayName);
            TextView countTv = (TextView) findView(R.id.chat_choose_local_image_count_tv);
            showCount(countTv, item.count);

            ImageView imageView = (ImageView) findView(R.id.chat_choose_local_image_album_icon);
            loadThumb(imageView, item.coverPath);

            ViewUtil.setSelectableBackground(findView(R.id.chat_choose_local_image_ripple_view));

            // Set again on each bind so that a recycled row reports the album it now shows; with
            // no listener set, the click does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onAlbumClick(v, item);
                    }
                }
            });
        }
    }
}
