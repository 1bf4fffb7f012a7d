/*
 * Shows the media of one local bucket as a four-column grid of square thumbnails and reacts to
 * taps in one of two modes. initViews reads the type, bucket id, bucket name and the "auto_dlna"
 * and "timeline_is_share" flags from the intent, then sizes the cells from the screen width. It
 * loads the bucket's media through MediaIndex on an io thread and gives the list to the adapter on
 * the main thread. With auto_dlna set, a tap opens or casts the tapped file. Otherwise, in
 * timeline sharing, taps toggle a selection that the bottom share button passes to FileActions.
 * With neither flag set, taps do nothing.
 */
package com.wellelia.cloud.activity.task;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class LocalMediaGridActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private MediaGridAdapter gridAdapter;
    /**
     * One instance is shared by every holder, so each thumbnail and its selection overlay take the
     * square size computed in initViews.
     */
    private FrameLayout.LayoutParams itemParams;

    private int mediaType;
    private String bucketId;
    private String bucketName;
    private boolean autoDlna;
    private boolean timelineShare;

    /**
     * Paths of the selected items in tap order; it stays in step with each MediaModel's selected
     * flag because the holder's onClick changes both together.
     */
    private List<String> selectedPaths = new ArrayList<>();

    private void initViews() {
        // getExtras is used directly, so the intent must carry extras; missing keys fall back to
        // type 15, bucket "0" and an empty name.
        mediaType = getIntent().getExtras().getInt("type", 15);
        bucketId = getIntent().getExtras().getString("bucket_id", "0");
        bucketName = getIntent().getExtras().getString("bucket_name", "");
        autoDlna = getIntent().getExtras().getBoolean("auto_dlna", false);
        timelineShare = getIntent().getExtras().getBoolean("timeline_is_share", false);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle((CharSequence) bucketName);

        gridAdapter = new MediaGridAdapter();
        // Stable ids come from getItemId, which hashes each item's path.
        gridAdapter.setHasStableIds(true);
        int gap = UiUtil.dp2px(2.0F);

        // Four square cells per row, leaving room for the spacing around each cell
        int size = (asFragmentActivity().getResources().getDisplayMetrics().widthPixels - gap * 8) / 4;
        // Example: if gap is 6px on a 1080px-wide screen, each side is (1080 - 48) / 4 = 258px.
        itemParams = new FrameLayout.LayoutParams(size, size);
        recyclerView = (RecyclerView) findView(R.id.list);
        // The span count of 4 matches the divisor used for the cell size above; changing one
        // without the other breaks the square layout.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new SpaceItemDecoration(gap));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(gridAdapter);
        // The bottom share bar is shown, and given a click listener, only in timeline share mode.
        if (timelineShare) {
            findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_shadow).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_share_btn).setOnClickListener(this);
            ViewUtil.setSelectableBackground(findViewById(R.id.bottom_share_btn));
        } else {
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_shadow).setVisibility(View.GONE);
        }
        // Loading starts after the adapter is attached, so the result can be shown as soon as it
        // arrives.
        loadMedia(bucketId);
    }


    private void loadMedia(String bucketId) {
        Flowable.just(bucketId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<String, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(String bucketId) throws Exception {
                        // Runs on an io thread with the bucket id passed through the stream,
                        // filtered by the current mediaType.
                        return new MediaIndex().queryMediaByBucket(bucketId, mediaType);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaModel>>() {
                    @Override
                    public void accept(List<MediaModel> photos) throws Exception {
                        gridAdapter.setItems(photos);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The list stays empty when the media index cannot be read.
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_share_btn:
                // Nothing is shared until at least one item is selected.
                if (selectedPaths.isEmpty()) {
                    return;
                }
                // Type 15 is sent as share kind 1, and any other type as 2.
                FileActions.shareLocalFiles(this, mediaType == 15 ? 1 : 2, selectedPaths);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_local_media_grid);
        initViews();
    }

    class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {
        /**
         * Null until the first load completes; getItemCount reports 0 until then.
         */
        private List<MediaModel> items;

        @Override
        public MediaViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image_chooser, parent, false);
            return new MediaGridAdapter.MediaViewHolder(view);
        }

        public void bindItem(final MediaGridAdapter.MediaViewHolder holder, int position) {
            final MediaModel photo = items.get(position);
            ImageLoader.getInstance().loadCached(holder.imageView.getContext(), photo.path, holder.imageView);
            // The overlay mirrors the model's selected flag, which onClick flips before requesting
            // this rebind.
            holder.selectedView.setVisibility(photo.selected ? View.VISIBLE : View.GONE);
        }

        public void setItems(List<MediaModel> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the path's hash code, so the same path maps to the same id across reloads.
            return items.get(position).path.hashCode();
        }

        @Override
        public void onBindViewHolder(MediaGridAdapter.MediaViewHolder holder, int position) {
            bindItem(holder, position);
        }

        class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView imageView;
            View selectedView;

            public MediaViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                // Both the image and the overlay use the shared square params, which initViews
                // sets before the adapter is attached.
                imageView.setLayoutParams(itemParams);
                selectedView = itemView.findViewById(R.id.selectedView);
                selectedView.setLayoutParams(itemParams);
            }

            @Override
            public void onClick(View v) {
                MediaModel model = items.get(getAdapterPosition());
                // auto_dlna takes precedence; the timeline share flag is checked only when it is
                // off.
                if (autoDlna) {
                    // Type 15 opens the image viewer with the bucket id, type 16 casts with false,
                    // and any other type casts with true.
                    if (mediaType == 15) {
                        FileActions.viewImageAutoDlna((BaseActivity) asFragmentActivity(), new File(model.path), 128, bucketId, "");
                    } else if (mediaType == 16) {
                        FileActions.castToDlna((BaseActivity) asFragmentActivity(), new File(model.path), false);
                    } else {
                        FileActions.castToDlna((BaseActivity) asFragmentActivity(), new File(model.path), true);
                    }
                } else if (timelineShare) {
                    // Flips the flag, adds or removes the path to match, then redraws only this
                    // cell so its overlay updates.
                    model.selected = !model.selected ;
                    if (model.selected) {
                        selectedPaths.add(model.path);
                    } else {
                        // remove(Object) drops the first path string equal to this one.
                        selectedPaths.remove(model.path);
                    }
                    notifyItemChanged(getAdapterPosition());
                }
            }
        }
    }

}
