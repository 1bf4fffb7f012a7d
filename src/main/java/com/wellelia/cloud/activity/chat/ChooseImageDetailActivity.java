/*
 * Shows the media of one bucket in a four-column grid and lets the user pick items to hand back to
 * the caller. The intent's "from" extra chooses the source: exactly "local" reads the bucket from
 * MediaIndex on an I/O thread, and any other value requests the bucket's file list from the
 * server. Both paths end in ImageGridAdapter.setMediaList, which re-marks items already in
 * selectedMedia. Grid taps toggle items in and out of selectedMedia, which survives recreation
 * through the saved-instance bundle. The send button returns that list and the source with
 * RESULT_OK.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.file.request.CategoryFileListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.view.SpaceItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseImageDetailActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView sendButton;
    private String from;
    private String bucketId;
    private String bucketName;
    private ImageGridAdapter adapter;
    /**
     * Items chosen so far, shared by the adapter and its holders; it is returned on send and saved
     * across recreation, and after setMediaList it holds the same instances the grid shows.
     */
    private ArrayList<MediaModel> selectedMedia = new ArrayList<>();
    /**
     * One layout-params object reused by every holder's image and overlay; it must be built in
     * initViews before the RecyclerView creates any holder.
     */
    private FrameLayout.LayoutParams itemLayoutParams;

    private void initViews() {
        // A missing "from" falls back to "local"; bucket id and name fall back to "0" and an empty
        // title.
        from = getIntent().getExtras().getString("from", "local");
        bucketId = getIntent().getExtras().getString("bucket_id", "0");
        bucketName = getIntent().getExtras().getString("bucket_name", "");

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(bucketName);

        adapter = new ImageGridAdapter(from);
        adapter.setHasStableIds(true);
        int padding = UiUtil.dp2px(2f);
        // square cells of a four-column grid
        int width = (asFragmentActivity().getResources().getDisplayMetrics().widthPixels - 8 * padding) / 4;
        // Square side in pixels: eight paddings are taken off the screen width before dividing by
        // four, so a 1080 px screen with a 6 px padding gives (1080 - 48) / 4 = 258 px.
        itemLayoutParams = new FrameLayout.LayoutParams(width, width);
        sendButton = findView(R.id.chat_choose_iamge_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The list goes back as parcelables together with the source, so the caller knows
                // whether the entries hold local paths or cloud paths; an empty list is sent if
                // nothing was picked.
                intent.putParcelableArrayListExtra("selected", selectedMedia);
                intent.putExtra("from", from);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        recyclerView = findView(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        SpaceItemDecoration spaceDecoration = new SpaceItemDecoration(padding);
        recyclerView.addItemDecoration(spaceDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Only the exact string "local" takes the device path; every other value, including a
        // mistyped one, goes to the server.
        if ("local".equals(from)) {
            loadLocalMedia(bucketId);
        } else {
            loadCloudFiles(bucketId);
        }
    }

    private void loadCloudFiles(String bucketId) {
        // The first argument, 3, is the same number bindItemHolder passes to UrlBuilder for cloud
        // thumbnails, so the two must stay in step.
        CategoryFileListRequest request = new CategoryFileListRequest(new int[]{3}, bucketId, 1, false);
        RetrofitClient.getLocalSecure().request(this, request, new BaseCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(BaseResponse response) {
                // Each level is null-checked, and a null at any level leaves the grid as it was
                // instead of clearing it.
                if (response != null) {
                    GetFileList data = (GetFileList) response.getData();
                    if (data != null) {
                        List<GetFileList.CloudFileBean> retList = data.getList();
                        if (retList != null) {
                            List<MediaModel> mediaList = new ArrayList<MediaModel>();
                            for (GetFileList.CloudFileBean bean : retList) {
                                // Each server entry becomes a MediaModel built from its full path,
                                // name and size; setMediaList then marks any whose path matches an
                                // earlier pick.
                                MediaModel media = new MediaModel(0, bean.getFullPath(), bean.getName(), null, bean.getSize(), false);
                                mediaList.add(media);
                            }
                            adapter.setMediaList(mediaList);
                        }
                    }
                }
            }
        });
    }

    private void loadLocalMedia(String bucketId) {
        // The query runs on an I/O thread and the result is switched to the main thread, because
        // setMediaList calls notifyDataSetChanged, which has to run on the UI thread.
        Flowable.just(bucketId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<String, List<MediaModel>>() {
                    @Override
                    public List<MediaModel> apply(String bucketId) throws Exception {
                        return new MediaIndex().queryMediaByBucket(bucketId, 15);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaModel>>() {
                    @Override
                    public void accept(List<MediaModel> bucketInfoModels) throws Exception {
                        adapter.setMediaList(bucketInfoModels);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The list stays empty when the media index cannot be read.
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_choose_image_detail);

        // The restore has to happen before initViews starts a load, so that setMediaList can
        // re-mark the restored picks when the list arrives.
        if (savedInstanceState != null) {
            selectedMedia = savedInstanceState.getParcelableArrayList("save_bundle_key");
        }

        // Must follow setContentView, because the views looked up in initViews come from that
        // layout.
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate, or the picks are lost on recreation.
        outState.putParcelableArrayList("save_bundle_key", selectedMedia);
    }

    /**
     * Until the first load finishes mediaList is null, so getItemCount reports zero and no binding
     * happens.
     */
    class ImageGridAdapter extends RecyclerView.Adapter {
        private List<MediaModel> mediaList;
        private String sourceType;

        public ImageGridAdapter(String sourceType) {
            this.sourceType = sourceType;
        }

        public ImageGridHolder createItemHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_grid_image_chooser, parent, false);
            return new ImageGridHolder(itemView);
        }

        public void bindItemHolder(ImageGridHolder holder, int position) {
            MediaModel mediaModel = mediaList.get(position);
            if ("local".equals(sourceType)) {
                // Local items load straight from their file path; cloud items load through a URL
                // built from the current device, the item's path, its thumbnail path and the
                // number 3.
                ImageLoader.getInstance().loadCached(holder.imageView.getContext(), mediaModel.path, holder.imageView);
            } else {
                String url = UrlBuilder.buildImageListUrl(BackupPreferences.getInstance().getDevice(), mediaModel.path, mediaModel.getThumbnailPath(), 3);
                ImageLoader.getInstance().loadCached(asFragmentActivity(), url, holder.imageView);
            }

            // The overlay simply mirrors the model's selected flag, so changing the flag and
            // refreshing the adapter is enough to redraw it.
            holder.selectedView.setVisibility(mediaModel.selected ? View.VISIBLE : View.GONE);
        }

        /**
         * For every new item, scans selectedMedia for an entry with the same path, sets the item's
         * flag and swaps that entry for the new instance. Example: a restored copy of "/a.jpg"
         * sits at index 0 and the new list holds object X with that path; afterwards X.selected is
         * true and selectedMedia[0] is X, so a later remove(X) finds it. Items with a null path
         * are never matched.
         */
        public void setMediaList(List<MediaModel> paths) {
            this.mediaList = paths;
            if (paths != null) {
                for (MediaModel media : paths) {
                    for (int i = 0; i < selectedMedia.size(); i++) {
                        if (media.path != null && media.path.equals(selectedMedia.get(i).path)) {
                            media.selected = true;
                            selectedMedia.set(i, media);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (mediaList == null) {
                return 0;
            }

            return mediaList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the path's hash, which setHasStableIds in initViews relies on; two
            // paths with equal hashes would share an id.
            return mediaList.get(position).path.hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ImageGridHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        class ImageGridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView imageView;
            View selectedView;

            public ImageGridHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                imageView = (ImageView) view.findViewById(R.id.imageView);
                // Both the image and the overlay take the shared square size computed in
                // initViews.
                imageView.setLayoutParams(itemLayoutParams);
                selectedView = view.findViewById(R.id.selectedView);
                selectedView.setLayoutParams(itemLayoutParams);
            }

            @Override
            public void onClick(View v) {
                // Looks up the model at the holder's current adapter position, so the right item
                // is used even after the list has been replaced.
                MediaModel media = mediaList.get(getAdapterPosition());

                // local files larger than 10 MB cannot be sent
                if ("local".equalsIgnoreCase(sourceType)) {
                    // The limit is 10485760 bytes, which is 10 × 1024 × 1024; a file over it only
                    // raises a toast and leaves the selection untouched. Cloud items skip this
                    // check.
                    long size = FileUtils.folderSize(new File(media.path));
                    if (size > 10485760L) {
                        UiUtil.showShortToastRes(R.string.chat_file_max_length);
                        return;
                    }
                }

                // Flips the flag and keeps selectedMedia in step; no cap on the number of picks is
                // enforced, and the whole grid is rebound.
                media.selected = !media.selected;
                if (media.selected) {
                    selectedMedia.add(media);
                } else {
                    selectedMedia.remove(media);
                }
                notifyDataSetChanged();
            }
        }
    }
}
