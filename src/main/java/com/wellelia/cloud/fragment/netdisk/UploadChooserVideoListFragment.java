/*
 * Lets the user pick videos to upload from a list of video albums, and narrows that list to
 * matching videos when a keyword arrives on the event bus. A loader supplies the albums, and each
 * album fetches its videos from the media index the first time it is expanded. A keyword starts a
 * background thread that copies matching videos into new album entries and posts them one at a
 * time to a main-thread handler, which fills a second list and swaps it into view. The album list,
 * the result list and the keyword are shared between the UI thread and that worker. onCreate must
 * run before onViewReady, which creates the handler and the name list that searches and adapters
 * rely on.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.VideoChooserAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.event.NamedItem;
import com.wellelia.cloud.loader.BucketLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.widget.expandable.ExpandableListAdapterWrapper;
import com.wellelia.cloud.widget.expandable.FloatingGroupExpandableListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UploadChooserVideoListFragment extends UploadChooserBaseFragment implements LoaderManager.LoaderCallbacks<List<AlbumModel>> {

    /**
     * Albums from the loader; null until onLoadFinished, and no search runs while it is null.
     */
    private List<AlbumModel> buckets;
    private FloatingGroupExpandableListView groupList;
    private FloatingGroupExpandableListView resultList;
    private View loadingLayout;
    private VideoChooserAdapter groupAdapter;
    private VideoChooserAdapter resultAdapter;
    /**
     * Current search text, written on the main thread and read by the search thread; the empty
     * string means no search, and the album list is shown.
     */
    private String filterKeyword = "";
    /**
     * Albums built by the latest search; created on the first search and then cleared in place, so
     * the result adapter, which holds this same list, stays attached to it.
     */
    private List<AlbumModel> resultBuckets;
    /**
     * One list instance handed to both adapters and returned by getSelectedPaths.
     */
    private List<String> bucketNames;
    /**
     * Held by each filter task for its whole run, so two searches never walk the albums at the
     * same time.
     */
    private final Object lock = new Object();
    private VideoListHandler handler;
    private MediaIndex thumbnailLoader;

    /**
     * Runs on the looper of the thread that creates it, and holds the fragment weakly so a queued
     * message does not keep the fragment reachable.
     */
    private static class VideoListHandler extends Handler {

        private WeakReference<UploadChooserVideoListFragment> fragmentRef;

        public VideoListHandler(UploadChooserVideoListFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef.get() == null) return;
            // What 1 carries one matching album in obj, or nothing when the search thread has
            // finished; while a keyword is set, either kind brings the result list into view, so a
            // search with no matches still hides the album list.
            switch (msg.what) {
                case 1: {
                    // With no keyword the album list stays shown.
                    if ("".equals(fragmentRef.get().filterKeyword)) {
                        break;
                    }
                    if (msg.obj != null) {
                        fragmentRef.get().resultBuckets.add((AlbumModel) msg.obj);
                    }
                    // The result adapter and its expand listener are made once, on the first
                    // result, and bound to resultBuckets; later messages only refresh it.
                    if (fragmentRef.get().resultAdapter == null) {
                        fragmentRef.get().resultAdapter = new VideoChooserAdapter(fragmentRef.get(), fragmentRef.get().resultBuckets, fragmentRef.get().bucketNames);
                        fragmentRef.get().resultList.setAdapter(new ExpandableListAdapterWrapper(fragmentRef.get().resultAdapter));
                        fragmentRef.get().resultList.setOnGroupExpandListener(fragmentRef.get().new BucketExpandListener(fragmentRef.get().resultAdapter, fragmentRef.get().resultBuckets));
                    } else {
                        fragmentRef.get().resultAdapter.notifyDataSetChanged();
                    }
                    fragmentRef.get().loadingLayout.setVisibility(View.GONE);
                    fragmentRef.get().groupList.setVisibility(View.GONE);
                    fragmentRef.get().resultList.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Filters on a worker thread; keyword is the text at the start, so the task can notice when a
     * newer search has replaced it.
     */
    private class BucketFilterTask implements Runnable {

        private String keyword;

        public BucketFilterTask(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public void run() {
            synchronized (lock) {
                // Albums with a null or empty video list are passed over, so videos not yet
                // fetched for an album are not searched.
                for (AlbumModel bucket : buckets) {
                    List<MediaModel> mediaList = bucket.mediaList;
                    if (mediaList != null && !mediaList.isEmpty()) {
                        AlbumModel resultBucket = new AlbumModel(String.valueOf(0), bucket.displayName, bucket.coverPath);
                        List<MediaModel> resultMediaList = new ArrayList<>();
                        for (MediaModel mediaModel : mediaList) {
                            // Videos without a name are skipped before the match test; matches go
                            // into a fresh copy of the album, so the source album's list is left
                            // as it was.
                            if (mediaModel.displayName != null && TextUtil.containsIgnoreCase(mediaModel.displayName, keyword)) {
                                resultMediaList.add(mediaModel);
                            }
                        }
                        if (resultMediaList.isEmpty()) {
                            continue;
                        }
                        resultBucket.setMediaList(resultMediaList);
                        // the keyword changed meanwhile, stop filtering
                        if (!keyword.equals(filterKeyword)) {
                            break;
                        }
                        // Each matching album is posted as soon as it is built, so results appear
                        // album by album while the scan goes on.
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = resultBucket;
                        msg.sendToTarget();
                    }

                }
                // The closing empty message lets the handler show the result list even when
                // nothing matched or the scan stopped early.
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<List<AlbumModel>> loader, List<AlbumModel> data) {
        buckets = data;
        showBucketList();
    }

    /**
     * Called on the main thread by the bus subscription; before the albums arrive it only stores
     * the keyword, which showBucketList applies later.
     */
    private void onFilterChanged(NamedItem event) {
        filterKeyword = event.getName();
        if (buckets != null) {
            searchMedia();
        }
    }

    /**
     * Fills an album's videos the first time it is expanded; both lists use it, each with its own
     * adapter and album list.
     */
    private class BucketExpandListener implements ExpandableListView.OnGroupExpandListener {

        private VideoChooserAdapter adapter;
        private List<AlbumModel> buckets;

        public BucketExpandListener(VideoChooserAdapter adapter, List<AlbumModel> buckets) {
            this.adapter = adapter;
            this.buckets = buckets;
        }

        @Override
        public void onGroupExpand(int groupPosition) {
            AlbumModel album = buckets.get(groupPosition);
            if (album.mediaList == null) {
                // The query runs on the thread that delivers the expand event, and the album keeps
                // the result, so later expansions and searches reuse it.
                List<MediaModel> mediaList = thumbnailLoader.queryMediaByBucket(album.bucketId, 17);
                album.setMediaList(mediaList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a new album adapter around the loaded albums each time data arrives from the loader.
     */
    private void showBucketList() {
        groupAdapter = new VideoChooserAdapter(this, buckets, bucketNames);
        groupList.setAdapter(new ExpandableListAdapterWrapper(groupAdapter));
        groupList.setOnGroupExpandListener(new BucketExpandListener(groupAdapter, buckets));
        if ("".equals(filterKeyword)) {
            loadingLayout.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        } else {
            searchMedia();
        }
    }

    private void searchMedia() {
        if (buckets == null) return;
        // Drops results still queued from an earlier search, so they are not added after the list
        // is cleared below.
        handler.removeMessages(1);
        if ("".equals(filterKeyword)) {
            loadingLayout.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
            return;
        }
        if (resultBuckets == null) {
            resultBuckets = new ArrayList<>();
        } else {
            resultBuckets.clear();
        }
        // A new thread for each keyword; an older task stops when it sees the keyword has changed,
        // and the lock makes this one wait until it does.
        new Thread(new BucketFilterTask(filterKeyword)).start();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_upload_chooser_video, container, false);
    }

    @Override
    public void onViewReady() {
        groupList = (FloatingGroupExpandableListView) findView(R.id.list);
        resultList = (FloatingGroupExpandableListView) findView(R.id.result_list);
        loadingLayout = findView(R.id.loading_layout);
        bucketNames = new ArrayList<>();
        handler = new VideoListHandler(this);
        LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with this id and its data instead of starting over;
        // onCreateLoader asks for video albums, and onLoadFinished receives them.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<List<AlbumModel>> loader) {
    }

    @Override
    public List<String> getSelectedPaths() {
        return bucketNames;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The subscription is made before super.onCreate and kept with the other disposables,
        // which onDestroy releases.
        addDisposables(RxBus.getInstance()
                .observe(NamedItem.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NamedItem>() {
                    @Override
                    public void accept(NamedItem event) throws Exception {
                        onFilterChanged(event);
                    }
                }));
        // Created here, before the view exists, because expanding an album queries it.
        thumbnailLoader = new MediaIndex();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<AlbumModel>> onCreateLoader(int id, Bundle args) {
        return new BucketLoader(getHostActivity(), MediaTypes.MediaType.video);
    }

    @Override
    public void onDestroy() {
        disposeAll();
        super.onDestroy();
    }
}
