/*
 * Shows audio rows in the shared media list screen and plays a row when it is tapped. onCreate
 * first stamps the intent's media type as audio and then inflates the layout, because the base
 * class reads that extra while inflating to choose the bottom actions. It then subscribes to two
 * RxBus events, builds the views and starts the loader. A Flag event arms a reload that the next
 * onStart carries out by marking the loader's content as changed. An ExitActionModeEvent ends the
 * current selection. Searching opens the search result screen with this screen's extras plus the
 * keyword.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.wellelia.cloud.R;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.ExitActionModeEvent;
import com.wellelia.cloud.event.Flag;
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

public class AudioListActivity extends DefaultMedialModelListActivity {
    /**
     * Set from the latest Flag event and consumed by onStart; a disabled Flag disarms a reload
     * that is still pending.
     */
    private boolean reloadOnStart = false;
    /**
     * Kept so that onStart and getLoader reach the same loader instance that onCreateLoader handed
     * to the LoaderManager.
     */
    private Loader<List<MediaModel>> loader;

    private void onRefreshEvent(Flag event) {
        reloadOnStart = event.isEnabled();
    }

    private void onReloadEvent(ExitActionModeEvent event) {
        clearSelection();
    }

    @Override
    public Loader<List<MediaModel>> onCreateLoader(int id, Bundle bundle) {
        // fromType defaults to 24657 when the intent lacks the extra, and in that case rows come
        // from MediaModelLoader; any other value uses CloudMediaModelLoader. Both loaders are
        // built with 16.
        loader = fromType == 24657 ?
                new MediaModelLoader(getContext(), null, 16) :
                new CloudMediaModelLoader(getContext(), 16);
        return loader;
    }

    @Override
    protected SelectableRecyclerAdapter.ItemClickListener createAdapter(final List<MediaModel> list) {
        return new ItemClickAdapter(list);
    }

    @Override
    protected void onSearch(String keyword) {
        Intent intent = new Intent(this,AudioListSearchResultActivity.class);
        // The extras are reused rather than rebuilt, so the result screen gets the same source
        // type and media type and therefore the same loader, plus the keyword that it filters by.
        Bundle bundle = getIntent().getExtras();
        bundle.putString("keyword", keyword);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.upload_type_music);
    }

    @Override
    protected Loader<List<MediaModel>> getLoader() {
        return loader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, which reads "media_type" to pick the action set;
        // without it the type falls back to other.
        getIntent().putExtra("media_type", MediaTypes.MediaType.audio);
        setContentView(R.layout.activity_audio_list);

        // subscribe to bus events
        addDisposables(RxBus.getInstance().observe(ExitActionModeEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ExitActionModeEvent>() {
                    @Override
                    public void accept(ExitActionModeEvent event) throws Exception {
                        onReloadEvent(event);
                    }
                }), RxBus.getInstance().observe(Flag.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override
                    public void accept(Flag event) throws Exception {
                        onRefreshEvent(event);
                    }
                }));

        // Views must exist before loadData, because onLoadFinished fills the recycler view and
        // filters by the keyword that initViews reads.
        super.initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Drops both bus subscriptions before the activity is torn down, so that no later event
        // reaches a destroyed screen.
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(reloadOnStart) {
            if(loader!=null)
                loader.onContentChanged();
            // Only this screen's flag is cleared, so screens in the back stack still reload when
            // they start; the branch runs once for each enabled Flag.
            reloadOnStart = false;
        }
    }

    /**
     * Receives the same items list that the base class keeps and refills in place, so a position
     * always indexes the rows on screen.
     */
    private class ItemClickAdapter implements SelectableRecyclerAdapter.ItemClickListener {
        private List<MediaModel> items;

        public ItemClickAdapter(List<MediaModel> list) {
            this.items = list;
        }

        @Override
        public void onItemClick(int position) {
            MediaModel model = items.get(position);
            // The playback flag is 16 for the default source 24657 and 512 for any other source,
            // with an empty string as the last argument.
            FileActions.playAudioSimple(AudioListActivity.this, new File(model.path),
                    fromType == 24657 ? 16 : 512, "");
        }
    }
}
