/*
 * Lists the images of one bucket, read either from local storage or from the cloud, inside the
 * media list screen of DefaultMedialModelListActivity. onCreate subscribes to RxBus ReloadEvent
 * and Flag events, reads the bucket extras, then calls initViews and loadData; onCreateLoader
 * builds the loader that getLoader hands back. A Flag event only records needRefresh, and the
 * reload happens the next time the screen starts. A tap opens the image viewer, and a search opens
 * ImageListSearchResultActivity with the same extras plus the keyword.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.wellelia.cloud.R;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.ReloadEvent;
import com.wellelia.cloud.loader.CloudMediaModelLoader;
import com.wellelia.cloud.loader.MediaModelLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

/**
 * 图片详细列表
 */
public class ImageListActivity extends DefaultMedialModelListActivity {

    private String bucketId;
    private String bucketName;
    private String bucketTag;
    private Loader<List<MediaModel>> loader;
    /**
     * Set from the latest Flag event and consumed in onStart.
     */
    private boolean needRefresh = false;

    private void onRefreshEvent(Flag sendRefreshEvent) {
        needRefresh = sendRefreshEvent.isEnabled();
    }

    /**
     * A ReloadEvent only drops the current selection; it does not reload the list.
     */
    private void onReloadEvent(ReloadEvent SD_CARD_UNMOUNTED) {
        clearSelection();
    }

    @Override
    public Loader<List<MediaModel>> onCreateLoader(int id, Bundle args) {
        // fromType 24657 selects MediaModelLoader over the local bucketId; any other value uses
        // CloudMediaModelLoader. Both loaders get media type 15.
        if (fromType == 24657) {
            loader = new MediaModelLoader(this, bucketId, 15);
        } else {
            loader = new CloudMediaModelLoader(this, 15);
        }
        return loader;
    }

    @Override
    protected SelectableRecyclerAdapter.ItemClickListener createAdapter(List<MediaModel> list) {
        return new ImageClickListener(list);
    }

    @Override
    protected void onSearch(String key) {
        Intent search = new Intent(this, ImageListSearchResultActivity.class);
        // The search screen receives all of this screen's extras, including the bucket ids and
        // media_type, plus the keyword.
        Bundle extras = getIntent().getExtras();
        extras.putString("keyword", key);
        search.putExtras(extras);
        startActivity(search);
    }

    @Override
    protected String getTitleText() {
        return bucketName;
    }

    @Override
    protected Loader<List<MediaModel>> getLoader() {
        return loader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // media_type is written into the intent before initViews, so the parent setup sees the
        // image type and onSearch passes it on.
        getIntent().putExtra("media_type", MediaTypes.MediaType.image);
        setContentView(R.layout.activity_image_list);
        addDisposables(RxBus.getInstance().observe(ReloadEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ReloadEvent>() {
                            @Override
                            public void accept(ReloadEvent SD_CARD_UNMOUNTED) throws Exception {
                                onReloadEvent(SD_CARD_UNMOUNTED);
                            }
                        }),
                RxBus.getInstance()
                        .observe(Flag.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Flag>() {
                            @Override
                            public void accept(Flag sendRefreshEvent) throws Exception {
                                onRefreshEvent(sendRefreshEvent);
                            }
                        }));
        // The bucket extras are read before initViews and loadData, so the loader is built with
        // this bucketId.
        bucketId = getIntent().getStringExtra("bucket_id");
        bucketName = getIntent().getStringExtra("bucket_name");
        bucketTag = getIntent().getStringExtra("bucket_tag");
        super.initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Disposes both bus subscriptions before the screen goes away.
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A pending refresh makes the loader reload. Only this screen's needRefresh is then
        // cleared, so screens in the back stack still reload when they start.
        if (needRefresh) {
            if (loader != null) {
                loader.onContentChanged();
            }
            needRefresh = false;
        }
    }

    private class ImageClickListener implements SelectableRecyclerAdapter.ItemClickListener {
        private List<MediaModel> models;

        public ImageClickListener(List<MediaModel> models) {
            this.models = models;
        }

        @Override
        public void onItemClick(int position) {
            MediaModel model = models.get(position);
            // The viewer flag follows the same fromType test as the loader: 128 for the local
            // source, 512 otherwise.
            FileActions.viewImage(ImageListActivity.this, new File(model.path),
                    fromType == 24657 ? 128 : 512, bucketId);
        }
    }

}
