/*
 * Lists local image or video albums and opens one in a grid screen when tapped. onViewReady reads
 * the media type and flags from the fragment arguments, builds a vertical list, loads the buckets
 * for that type on an io thread and hands them to the adapter on the main thread. Tapping a row
 * forwards the bucket id and name plus the same flags to LocalMediaGridActivity.
 */
package com.wellelia.cloud.fragment.task;

import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.task.LocalMediaGridActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import java.util.List;

public class LocalImageVideoBucketFragment extends BaseFragment{

    private int localFileFromType; // 图片或视频的来源
    private int mediaType; // image or video
    private BucketAdapter adapter;
    private boolean autoDlna = false; // 是否自动投屏播放
    /**
     * Read from the arguments and passed unchanged to the grid activity.
     */
    private boolean timelineIsShare;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_local_image_video_bucket, container, false);
    }

    /**
     * Needs arguments set on the fragment; a missing type falls back to 15, which the row label
     * treats as images, and missing booleans read as false.
     */
    @Override
    public void onViewReady() {
        // 获取是图片还是视频
        mediaType = getArguments().getInt("type", 15);
        //  图片或视频的来源
        localFileFromType = getArguments().getInt("bundle_key_local_file_from_type", 24657);
        autoDlna = getArguments().getBoolean("auto_dlna");
        timelineIsShare = getArguments().getBoolean("timeline_is_share");

        RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity()));

        adapter = new BucketAdapter();
        // Must come before setAdapter, since RecyclerView rejects a stable-id change once an
        // observer is registered.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Flowable.just("") emits one dummy value, so the map runs once on an io thread to query
        // buckets for mediaType; observeOn then moves the list to the main thread, where the
        // adapter may be touched.
        io.reactivex.Flowable.just("").subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).map(new io.reactivex.functions.Function<String, List<AlbumModel>>() {
            @Override
            public List<AlbumModel> apply(String s) throws Exception {
                return new MediaIndex().getBuckets(mediaType);
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<List<AlbumModel>>() {
            @Override
            public void accept(List<AlbumModel> albums) throws Exception {
                adapter.setBuckets(albums);
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            // Errors end here with no action, leaving buckets null, so getItemCount reports zero
            // and the list stays empty.
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    private class BucketAdapter extends RecyclerView.Adapter<LocalImageVideoBucketFragment.BucketAdapter.BucketViewHolder> {

        /**
         * Null until the first load arrives; setBuckets keeps the caller's list itself, not a
         * copy.
         */
        private List<AlbumModel> buckets;

        class BucketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView albumIcon;
            TextView nameText;
            TextView countText;

            BucketViewHolder(View itemView) {
                super(itemView);
                albumIcon = (ImageView) itemView.findViewById(R.id.album_icon);
                nameText = (TextView) itemView.findViewById(R.id.name_tv);
                countText = (TextView) itemView.findViewById(R.id.count_tv);
                // Hides the row's check icon, since a tap here opens the bucket rather than
                // selecting it.
                itemView.findViewById(R.id.check_icon).setVisibility(View.GONE);
                itemView.setOnClickListener(this);
                View rv = itemView.findViewById(R.id.ripple_view);
                // The layout may lack ripple_view, so the selectable background is applied only
                // when found.
                if (rv != null) {
                    ViewUtil.setSelectableBackground(rv);
                }
            }

            @Override
            public void onClick(View v) {
                // The adapter position maps the tapped row to its bucket, e.g. the third row reads
                // buckets.get(2).
                AlbumModel album = buckets.get(getAdapterPosition());

                Intent intent = new Intent();
                intent.putExtra("bucket_id", album.bucketId);
                intent.putExtra("bucket_name", album.displayName);
                intent.putExtra("bundle_key_local_file_from_type", localFileFromType);
                intent.putExtra("type", mediaType);
                intent.putExtra("auto_dlna", autoDlna);
                intent.putExtra("timeline_is_share", timelineIsShare);
                intent.setClass(getBaseActivity(), LocalMediaGridActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public LocalImageVideoBucketFragment.BucketAdapter.BucketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_album, parent, false);
            return new LocalImageVideoBucketFragment.BucketAdapter.BucketViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(LocalImageVideoBucketFragment.BucketAdapter.BucketViewHolder holder, int position) {
            AlbumModel album = buckets.get(position);
            ImageLoader.getInstance().loadCached(holder.albumIcon.getContext(), album.coverPath, holder.albumIcon);
            holder.nameText.setText(album.displayName);
            // With count 12, mediaType 15 gives "12张照片"; any other type gives "12个视频".
            holder.countText.setText(album.count + (mediaType == 15 ? "张照片" : "个视频"));
        }

        public void setBuckets(List<AlbumModel> buckets) {
            this.buckets = buckets;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (buckets == null) {
                return 0;
            }
            return buckets.size();
        }

        @Override
        public long getItemId(int position) {
            // The bucket id's hashCode widened to long, so equal bucket ids always give the same
            // row id.
            return buckets.get(position).bucketId.hashCode();
        }
    }
}
