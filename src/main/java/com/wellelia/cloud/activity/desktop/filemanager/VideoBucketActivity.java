/*
 * Lists the media buckets for one media type, each with a cover image, a name and an item count,
 * and opens VideoListActivity for a tapped bucket. onCreate builds the list and shows the loading
 * indicator. Every onResume queries MediaIndex on an io thread and hands the list to the adapter
 * on the main thread. dataLoaded makes sure the indicator is hidden only once, on the first result
 * or error.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class VideoBucketActivity extends BaseActivity {
    private int fromType;
    private int mediaType;
    private BucketAdapter adapter;
    private View emptyView;
    /**
     * Passed on unchanged to VideoListActivity.
     */
    private String currentPath;
    /**
     * Stays false until the first query result or error arrives. It guards hiding the loading
     * indicator, so later resumes leave the navigation bar alone.
     */
    private boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_bucket);

        fromType = getIntent().getIntExtra("bundle_key_local_file_from_type", 0x6051);
        // Passed to MediaIndex.getBuckets as the type whose buckets are listed.
        mediaType = 17;
        currentPath = getIntent().getStringExtra("currentpath");

        getNavigationBar().showBackIcon();
        getNavigationBar().hideRightIcon();
        getNavigationBar().setTitle(R.string.video_bucket_title);

        RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        emptyView = findView(R.id.emptyView);

        adapter = new BucketAdapter();
        recyclerView.setAdapter(adapter);

        dataLoaded = false;

        getNavigationBar().showLoading();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so buckets and counts are reloaded when the user comes back from
        // VideoListActivity. Flowable.just(this) only starts the chain; the query itself reads
        // mediaType from the enclosing activity.
        Flowable
                .just(this)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<VideoBucketActivity, List<AlbumModel>>() {
                    @Override
                    public List<AlbumModel> apply(VideoBucketActivity activity)
                            throws Exception {
                        // The blocking query runs here on an io thread. The following observeOn
                        // moves the result to the main thread before the adapter touches it.
                        MediaIndex index = new MediaIndex();
                        List<AlbumModel> albums = index
                                .getBuckets(mediaType);
                        return albums;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AlbumModel>>() {

            @Override
            public void accept(List<AlbumModel> albums)
                    throws Exception {
                adapter.setBuckets(albums);
                if (!dataLoaded) {
                    getNavigationBar().hideLoading();
                    dataLoaded = true;
                }

                // The empty view follows the latest result: zero buckets show it, and any bucket
                // hides it.
                if (albums.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable)
                    throws Exception {
                // On failure the indicator is still hidden once, while the adapter and the empty
                // view keep whatever state they had.
                if (!dataLoaded) {
                    getNavigationBar().hideLoading();
                    dataLoaded = true;
                }
            }
        });
        super.onResume();
    }

    /**
     * Adapter over the bucket list from the last query. buckets is null until the first result
     * arrives.
     */
    private class BucketAdapter extends RecyclerView.Adapter<BucketAdapter.BucketViewHolder> {

        private List<AlbumModel> buckets;

        class BucketViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {

            ImageView albumIcon;
            TextView nameView;
            TextView countView;

            BucketViewHolder(View itemView) {
                super(itemView);
                albumIcon = (ImageView) itemView.findViewById(R.id.album_icon);
                nameView = (TextView) itemView.findViewById(R.id.name_tv);
                countView = (TextView) itemView.findViewById(R.id.count_tv);
                // The shared album row layout has a check icon, which is hidden here because
                // buckets are only tapped, never selected.
                itemView.findViewById(R.id.check_icon).setVisibility(View.GONE);
                itemView.setOnClickListener(this);

                View ripple = itemView.findViewById(R.id.ripple_view);
                // The ripple view is optional in the layout, so the background is only set when it
                // exists.
                if (ripple != null) {
                    ViewUtil.setSelectableBackground(ripple);
                }
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition maps the clicked row back to its bucket in the current list.
                AlbumModel bucket = buckets.get(getAdapterPosition());
                Intent intent = new Intent(VideoBucketActivity.this, VideoListActivity.class);
                intent.putExtra("bucket_name", bucket.displayName);
                intent.putExtra("currentpath", currentPath);
                intent.putExtra("bucket_id", bucket.bucketId);
                // The tag combines name and id, e.g. the name Camera and the id 42 give
                // Camera(42).
                intent.putExtra("bucket_tag", bucket.displayName + "(" + bucket.bucketId + ")");
                // The from type is read from the intent again, with the same default as in
                // onCreate.
                intent.putExtra("bundle_key_local_file_from_type", getIntent().getIntExtra("bundle_key_local_file_from_type", 0x6051));
                startActivity(intent);

            }
        }

        @Override
        public BucketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.list_item_album, parent, false);
            return new BucketViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BucketViewHolder holder, int position) {
            AlbumModel bucket = buckets.get(position);
            ImageLoader.getInstance().loadCached(holder.albumIcon.getContext(), bucket.coverPath, holder.albumIcon);
            holder.nameView.setText(bucket.displayName);
            // Shows the count followed by a fixed suffix string.
            holder.countView.setText(bucket.count + "个视频");
        }

        public void setBuckets(List<AlbumModel> buckets) {
            this.buckets = buckets;
            // Replaces the list reference rather than copying it, then redraws every row.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Reports zero rows before the first result, so the list can be laid out before any
            // data exists.
            if (buckets == null)
                return 0;
            return buckets.size();
        }
    }
}
