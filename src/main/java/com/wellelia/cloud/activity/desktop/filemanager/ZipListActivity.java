/*
 * Lists zip archives on top of DefaultMedialModelListActivity, from a local or cloud loader chosen
 * by fromType, and opens a tapped archive in an external app. An RxBus ClearSelectionEvent clears
 * the selection, and a Flag marks the list for a reload on the next onStart. Searching opens
 * ZipListSearchResultActivity with the same extras plus the keyword.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Context;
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

public class ZipListActivity extends DefaultMedialModelListActivity {
    /**
     * Set from Flag events, then consumed and reset in onStart.
     */
    private boolean shouldRefresh = false;
    private Loader<List<MediaModel>> loader;

    private void onFlagChanged(Flag event) {
        shouldRefresh = event.isEnabled();
    }

    private void onReservedEvent(ClearSelectionEvent v) {
        clearSelection();
    }

    @Override
    public Loader<List<MediaModel>> onCreateLoader(int id, Bundle args) {
        // fromType 0x6051 selects the local loader with no bucket filter (null) and type 14; other
        // values select the cloud loader for type 14. The loader is stored for getLoader and
        // onStart.
        if (fromType == 0x6051) {
            loader = new MediaModelLoader(asFragmentActivity(), null, 14);
        } else {
            loader = new CloudMediaModelLoader(asFragmentActivity(), 14);
        }
        return loader;
    }

    @Override
    protected ItemClickListener createAdapter(List<MediaModel> mediaModels) {
        return new ZipItemClickListener(mediaModels);
    }

    @Override
    protected void onSearch(String query) {
        Intent intent = new Intent(this, ZipListSearchResultActivity.class);
        Bundle args = getIntent().getExtras();
        // The extras, including media_type, are copied so the search subclass loads the same type,
        // with the keyword added.
        args.putString("keyword", query);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.upload_type_zip);
    }

    @Override
    protected Loader<List<MediaModel>> getLoader() {
        return loader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before initViews and loadData, so it is on the intent for
        // the rest of setup and for onSearch.
        getIntent().putExtra("media_type", MediaTypes.MediaType.zip);
        setContentView(R.layout.activity_zip_list);

        // The subscriptions deliver on the main thread and are released in onDestroy through
        // clearDisposables.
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
        // Runs one reload per pending Flag. A later Flag with isEnabled false cancels the reload
        // before onStart runs.
        if (shouldRefresh) {
            if (loader != null) {
                loader.onContentChanged();
            }
            shouldRefresh = false;
        }
    }

    private class ZipItemClickListener implements ItemClickListener {
        private List<MediaModel> models;

        public ZipItemClickListener(List<MediaModel> models) {
            this.models = models;
        }

        @Override
        public void onItemClick(int position) {
            MediaModel model = models.get(position);
            // Unlike the video list, the archive is handed to FileActions.openFileExternally
            // rather than played.
            FileActions.openFileExternally((Context) ZipListActivity.this, new File(model.path));
        }
    }
}
