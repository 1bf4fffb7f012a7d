/*
 * Lists audio files from a MediaModelLoader and lets the user tick them for upload, keeping the
 * picked paths in selectedPaths, which both list adapters and getSelectedPaths share. Keyword
 * events from RxBus set the filter; filterAudio scans allAudio on a new thread, and matches reach
 * MediaHandler as message 2 on its looper, which fills resultAudio and switches to the result
 * list. A keyword that arrives before loading ends is stored and applied once onLoadFinished calls
 * showAudioList. Selecting or deselecting in either list also reports the path to the host
 * activity, which must implement PcsActions.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.AudioChooserAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.callback.PcsActions;
import com.wellelia.cloud.event.NamedItem;
import com.wellelia.cloud.loader.MediaModelLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UploadChooserAudioListFragment extends UploadChooserBaseFragment implements LoaderManager.LoaderCallbacks<List<MediaModel>> {

    private ListView audioListView;
    private ListView resultListView;

    private View loadingView;

    private AudioChooserAdapter audioAdapter;
    private AudioChooserAdapter resultAdapter;
    /**
     * Full loader result; null until onLoadFinished, which is why keyword changes before then only
     * store the keyword.
     */
    private List<MediaModel> allAudio;
    /**
     * Matches for the current keyword, appended one by one by MediaHandler and shared with
     * resultAdapter.
     */
    private List<MediaModel> resultAudio;

    /**
     * Selected paths shared with both adapters and returned by getSelectedPaths; the click
     * listeners add and remove entries.
     */
    private List<String> selectedPaths;

    private MediaHandler mediaHandler;

    /**
     * Current filter text; the empty string means no filter and shows the full list.
     */
    private String keyword = "";

    /**
     * Held by each MediaSearchTask for its whole scan, so searches run one after another rather
     * than together.
     */
    private final Object lock = new Object();

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_upload_chooser_audio, container, false);
    }

    @Override
    public void onViewReady() {
        audioListView = (ListView) findView(R.id.list);
        resultListView = (ListView) findView(R.id.result_list);
        loadingView = findView(R.id.loading_layout);
        selectedPaths = new ArrayList<>();

        // A Handler built without a looper binds to the looper of the creating thread; it holds
        // the fragment only weakly.
        mediaHandler = new MediaHandler(UploadChooserAudioListFragment.this);
        // Loader id 0; its result arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public List<String> getSelectedPaths() {
        // Returns the list itself, so callers see later selection changes.
        return selectedPaths;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribed before super.onCreate and disposed in onDestroy; events are handled on the
        // main thread.
        addDisposables(RxBus.getInstance().observe(NamedItem.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<NamedItem>() {
            @Override
            public void accept(NamedItem namedItem) throws Exception {
                onKeywordChanged(namedItem);
            }
        }));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        disposeAll();
        super.onDestroy();
    }

    private void onKeywordChanged(NamedItem namedItem) {
        this.keyword = namedItem.getName();
        // Before the loader delivers, only the keyword is stored.
        if (allAudio != null) {
            filterAudio();
        }
    }

    private void showAudioList() {
        // A keyword that arrived before the data goes straight to the filtered list. The full-list
        // adapter and click listeners are set up in either case.
        audioAdapter = new AudioChooserAdapter(UploadChooserAudioListFragment.this, allAudio, selectedPaths);
        audioListView.setAdapter(audioAdapter);

        audioListView.setOnItemClickListener(new AudioSelectClickListener());
        resultListView.setOnItemClickListener(new AudioItemClickListener());
        if (!"".equals(keyword)) {
            filterAudio();
        } else {
            loadingView.setVisibility(View.GONE);
            audioListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 按关键字过滤音频文件，关键字为空时显示全部列表
     */
    private void filterAudio() {
        if (allAudio == null) {
            return;
        }
        // Drops match messages still queued from an earlier search before the results are cleared
        // or a new search starts.
        mediaHandler.removeMessages(2);
        if ("".equals(keyword)) {
            loadingView.setVisibility(View.GONE);
            audioListView.setVisibility(View.VISIBLE);
            resultListView.setVisibility(View.GONE);
            return;
        }
        // resultAudio is reused rather than replaced, since resultAdapter holds this same list.
        if (resultAudio == null) {
            resultAudio = new ArrayList<>();
        } else {
            resultAudio.clear();
        }
        // Each call starts a fresh thread carrying the keyword as it is at this moment.
        new Thread(new MediaSearchTask(keyword)).start();
    }

    @Override
    public Loader<List<MediaModel>> onCreateLoader(int id, Bundle args) {
        return new MediaModelLoader(getHostActivity(), null, 16);
    }

    @Override
    public void onLoadFinished(Loader<List<MediaModel>> loader, List<MediaModel> data) {
        this.allAudio = data;
        showAudioList();
    }

    @Override
    public void onLoaderReset(Loader<List<MediaModel>> loader) {

    }

    /**
     * 选择音频文件
     */
    private class AudioSelectClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PcsActions callback = (PcsActions) getHostActivity();
            // Limits apply only when the host's getCount() returns 1; otherwise any item can be
            // toggled.
            boolean shouldLimit = callback.getCount() == 1;
            // Position indexes allAudio, the full list shown in audioListView.
            MediaModel mediaModel = allAudio.get(position);
            if (selectedPaths.contains(mediaModel.path)) {  // 取消已选择的文件
                callback.setPcsId(mediaModel.path);
                selectedPaths.remove(mediaModel.path);
            } else {  // 选择新的文件
                if (shouldLimit && 10485760L < mediaModel.dateAdded) {  // 每个文件最大10M
                    UiUtil.showShortToastRes(R.string.file_size_exceeds);
                    return;
                } else if (shouldLimit && callback.getPosition() >= 10) {  // 最多上传10个文件
                    UiUtil.showShortToastRes(R.string.file_count_exceeds);
                    return;
                }
                // Selecting reports the path through setHardwareId, deselecting through setPcsId;
                // both branches then call reset() and refresh the list.
                callback.setHardwareId(mediaModel.path);
                selectedPaths.add(mediaModel.path);
            }
            callback.reset();
            audioAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 选择过滤后的音频文件
     */
    private class AudioItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PcsActions callback = (PcsActions) getHostActivity();
            boolean shouldLimit = callback.getCount() == 1;
            // Position indexes resultAudio, since this listener sits on the result list.
            MediaModel mediaModel = resultAudio.get(position);
            if (selectedPaths.contains(mediaModel.path)) {
                callback.setPcsId(mediaModel.path);
                selectedPaths.remove(mediaModel.path);
            } else {
                if (shouldLimit && 10485760L < mediaModel.dateAdded) {
                    UiUtil.showShortToastRes(R.string.file_size_exceeds);
                    return;
                } else if (shouldLimit && callback.getPosition() >= 10) {  // 最多上传10个文件
                    UiUtil.showShortToastRes(R.string.file_count_exceeds);
                    return;
                }
                callback.setHardwareId(mediaModel.path);
                selectedPaths.add(mediaModel.path);
            }
            callback.reset();
            audioAdapter.notifyDataSetChanged();
            // Both adapters read selectedPaths, so both are refreshed after a toggle.
            resultAdapter.notifyDataSetChanged();
        }

    }

    private static class MediaHandler extends Handler {

        private WeakReference<UploadChooserAudioListFragment> fragmentRef;

        public MediaHandler(UploadChooserAudioListFragment fragment) {
            // The weak reference lets the fragment be collected while messages are queued;
            // handleMessage ignores messages once it is gone.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    // With no keyword the full list stays shown.
                    if ("".equals(fragmentRef.get().keyword)) {
                        break;
                    }
                    if (msg.obj != null) {
                        // A null obj, as in the message sent at the end of each scan, adds nothing
                        // and only refreshes the view state.
                        fragmentRef.get().resultAudio.add((MediaModel) msg.obj);
                    }
                    // The result adapter is made on the first message and wraps resultAudio, so
                    // later messages only need notifyDataSetChanged.
                    if (fragmentRef.get().resultAdapter == null) {
                        fragmentRef.get().resultAdapter = new AudioChooserAdapter(fragmentRef.get(), fragmentRef.get().resultAudio, fragmentRef.get().selectedPaths);
                        fragmentRef.get().resultListView.setAdapter(fragmentRef.get().resultAdapter);
                    } else {
                        fragmentRef.get().resultAdapter.notifyDataSetChanged();
                    }
                    // While a keyword is set, every message switches to the result view, so zero
                    // matches still shows an empty result list.
                    fragmentRef.get().loadingView.setVisibility(View.GONE);
                    fragmentRef.get().audioListView.setVisibility(View.GONE);
                    fragmentRef.get().resultListView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    private class MediaSearchTask implements Runnable {

        private String keyword;

        public MediaSearchTask(String keyword) {
            // The keyword is fixed at creation and compared with the fragment's current keyword at
            // each match.
            this.keyword = keyword;
        }

        @Override
        public void run() {
            synchronized (lock) {
                for (MediaModel mediaModel : allAudio) {
                    if (null != mediaModel.displayName && TextUtil.containsIgnoreCase(mediaModel.displayName, keyword)) {
                        // When the keyword has changed, the scan stops at this match; for example
                        // a search for a that the user replaced by ab stops posting at its next
                        // match.
                        if (keyword.equals(UploadChooserAudioListFragment.this.keyword)) {
                            // 如果过滤文字一致才更新UI
                            Message message = mediaHandler.obtainMessage();
                            message.what = 2;
                            message.obj = mediaModel;
                            message.sendToTarget();
                        } else {
                            break;
                        }
                    }
                }
                // Sent after every scan, including one stopped early, with no item attached.
                mediaHandler.sendEmptyMessage(2);
            }
        }

    }

}
