/*
 * Lists the videos of one bucket on top of DefaultMedialModelListActivity, choosing a local or
 * cloud loader from fromType. It listens on RxBus for ClearSelectionEvent, which clears the
 * selection, and for Flag, which marks the list for a reload on the next onStart. Searching opens
 * VideoListSearchResultActivity with the same extras plus the keyword.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.wellelia.cloud.R;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.ClearSelectionEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.loader.CloudMediaModelLoader;
import com.wellelia.cloud.loader.MediaModelLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter.ItemClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

public class VideoListActivity extends DefaultMedialModelListActivity {
    /**
     * Set by Flag events, which can arrive while the activity is in the background. onStart
     * consumes it and resets it.
     */
    private boolean shouldRefresh = false;
    private Loader<List<MediaModel>> loader;
    private String bucketId, bucketName, bucketTag;

    private void onFlagChanged(Flag event) {
        shouldRefresh = event.isEnabled();
    }

    private void onReservedEvent(ClearSelectionEvent v) {
        clearSelection();
    }

    @Override
    public Loader<List<MediaModel>> onCreateLoader(int id, Bundle args) {
        // fromType 0x6051 selects the local loader limited to bucketId; any other value selects
        // the cloud loader, which gets no bucket. The loader is stored so getLoader and onStart
        // can reach it.
        if (fromType == 0x6051) {
            loader = new MediaModelLoader(asFragmentActivity(), bucketId, 17);
        } else {
            loader = new CloudMediaModelLoader(asFragmentActivity(), 17);
        }
        return loader;
    }

    @Override
    protected ItemClickListener createAdapter(List<MediaModel> mediaModels) {
        return new VideoItemClickListener(mediaModels);
    }

    @Override
    protected void onSearch(String query) {
        Intent intent = new Intent(this, VideoListSearchResultActivity.class);
        Bundle args = getIntent().getExtras();
        // All current extras are copied, including bucket id, name and media_type, so the search
        // subclass reads the same bucket and type with the keyword added.
        args.putString("keyword", query);
        intent.putExtras(args);
        startActivity(intent);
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
        // media_type is put on the intent after super.onCreate but before initViews and loadData.
        // It travels to the search activity along with the other extras.
        getIntent().putExtra("media_type", MediaTypes.MediaType.video);
        setContentView(R.layout.activity_video_list);

        // Both subscriptions deliver on the main thread. They are kept with addDisposables so
        // onDestroy can release them through clearDisposables.
        addDisposables(
                RxBus.getInstance().observe(ClearSelectionEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ClearSelectionEvent>() {
                            @Override
                            public void accept(ClearSelectionEvent event)
                                    throws Exception {
                                onReservedEvent(event);
                            }
                        }),
                RxBus.getInstance().observe(Flag.class)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Flag>() {

                    @Override
                    public void accept(Flag event)
                            throws Exception {
                        onFlagChanged(event);
                    }
                }));


        // bucketId and bucketName feed onCreateLoader and getTitleText, so they are read before
        // initViews and loadData.
        bucketId = getIntent().getStringExtra("bucket_id");
        bucketName = getIntent().getStringExtra("bucket_name");
        bucketTag = getIntent().getStringExtra("bucket_tag");
        super.initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Flag received while the activity was stopped triggers one reload here through
        // onContentChanged. A later Flag with isEnabled false cancels a pending reload.
        if (shouldRefresh) {
            if (loader != null) {
                loader.onContentChanged();
            }
            shouldRefresh = false;
        }
    }

    private class VideoItemClickListener implements ItemClickListener {
        private List<MediaModel> models;

        public VideoItemClickListener(List<MediaModel> models) {
            this.models = models;
        }

        @Override
        public void onItemClick(int position) {
            // The position indexes the list captured when the listener was created.
            MediaModel model = models.get(position);
            FileActions.playMedia(VideoListActivity.this, new File(model.path));
        }
    }
}
