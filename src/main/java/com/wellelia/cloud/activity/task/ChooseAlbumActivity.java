/*
 * Shows the device's media albums of one type as a list and returns the album the user taps to the
 * caller. onCreate reads the media type and the currently chosen bucket id from the launching
 * intent and builds the list. It then runs a background query through MediaIndex, whose result is
 * handed to the inner adapter on the main thread. The adapter marks the row whose bucket id
 * matches the one passed in. A tap on any row sets an OK result carrying that album's bucket id
 * and display name, then finishes the activity.
 */
package com.wellelia.cloud.activity.task;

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

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ChooseAlbumActivity extends BaseActivity {

    /**
     * Assigned in onCreate before the query is subscribed, so the result consumer never finds it
     * null.
     */
    private AlbumAdapter albumAdapter;
    /**
     * Read from the intent extra "type" with a default of 15; it picks which buckets are queried
     * and is also handed to the adapter for the count label.
     */
    private int mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_album_choose);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.choose_album);
        RecyclerView listView = (RecyclerView) findView(R.id.list);

        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new DividerItemDecoration(this));

        // Null when the caller sends no "bucketId"; in that case no row shows the check mark.
        String bucketId = getIntent().getStringExtra("bucketId");
        mediaType = getIntent().getIntExtra("type", 15);
        albumAdapter = new AlbumAdapter(mediaType, bucketId);
        listView.setAdapter(albumAdapter);
        // Query the albums off the main thread, then hand them to the adapter on the UI thread
        Flowable.just((long) 0)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<Long, List<AlbumModel>>() {
                    @Override
                    public List<AlbumModel> apply(Long result) throws Exception {
                        // Runs on an io thread; the single emitted value 0 only triggers the query
                        // and is otherwise ignored.
                        return new MediaIndex().getBuckets(mediaType);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<AlbumModel>>() {
                    @Override
                    public void accept(List<AlbumModel> albums) throws Exception {
                        // Replaces the adapter's whole list and redraws it; a second delivery
                        // would discard the earlier albums.
                        albumAdapter.setAlbums(albums);
                    }
                }, new Consumer<Throwable>() {
                    // A failed query ends here with nothing done, so the list stays empty and no
                    // error is shown.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }


    /**
     * Row adapter for the album list; albums stays null until setAlbums runs, and getItemCount
     * reports zero until then.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

        private List<AlbumModel> albums;
        private int mediaType;
        private String selectedBucketId;

        AlbumAdapter(int mediaType, String selectedBucketId) {
            this.mediaType = mediaType;
            this.selectedBucketId = selectedBucketId;
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_album, parent, false);
            return new AlbumViewHolder(view);
        }

        public void bindItem(final AlbumViewHolder holder, int position) {
            final AlbumModel album = albums.get(position);
            ImageLoader.getInstance().loadCached(holder.cover.getContext(), album.coverPath, holder.cover);
            holder.nameView.setText(album.displayName);
            // The suffix reads as photos when the type is 15 and as videos for any other type; for
            // example, a count of 12 with type 15 shows 12 followed by the photo suffix.
            holder.countView.setText(album.count + (mediaType == 15 ? "张照片" : "个视频"));
            // Only the row whose bucketId equals the one passed in shows the check icon; a null
            // selection hides it on every row.
            holder.checkView.setVisibility(selectedBucketId != null && selectedBucketId.equals(album.bucketId) ? View.VISIBLE : View.GONE);
        }

        public void setAlbums(List<AlbumModel> albums) {
            this.albums = albums;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (albums == null) {
                return 0;
            }
            return albums.size();
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            bindItem(holder, position);
        }


        class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView cover;
            TextView nameView, countView;
            ImageView checkView;

            AlbumViewHolder(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.album_icon);
                nameView = (TextView) itemView.findViewById(R.id.name_tv);
                countView = (TextView) itemView.findViewById(R.id.count_tv);
                checkView = (ImageView) itemView.findViewById(R.id.check_icon);
                itemView.setOnClickListener(this);
                View view = itemView.findViewById(R.id.ripple_view);
                if (view != null) {
                    // The ripple view is optional in the row layout, so the selectable background
                    // is applied only when it is found.
                    ViewUtil.setSelectableBackground(view);
                }
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition maps the tapped holder back to the album it currently shows.
                AlbumModel album = albums.get(getAdapterPosition());
                Intent intent = new Intent();
                intent.putExtra("bucketId", album.bucketId);
                intent.putExtra("bucketName", album.displayName);
                setResult(RESULT_OK, intent);
                // Closing the chooser right after setResult delivers the extras above to the
                // caller.
                finish();
            }
        }
    }
}
