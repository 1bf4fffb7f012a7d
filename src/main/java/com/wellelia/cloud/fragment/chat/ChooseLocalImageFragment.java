/*
 * Lists the device's local image albums from the media index and lets one be opened to pick
 * images. onViewReady sets up the list and adapter, then starts loadLocalImages, which reads the
 * album buckets off the main thread and hands them to the adapter on the main thread. Tapping an
 * album opens the image detail screen under request code 1. An OK result from that screen becomes
 * the host activity's result, and the host then finishes.
 */
package com.wellelia.cloud.fragment.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ChooseImageDetailActivity;
import com.wellelia.cloud.adapter.chat.LocalAlbumAdapter;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.view.DividerItemDecoration;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.List;

public class ChooseLocalImageFragment extends BaseFragment implements LocalAlbumAdapter.OnAlbumClickListener {

    private RecyclerView recyclerView;
    private LocalAlbumAdapter adapter;

    /**
     * subscribeOn and the first observeOn both place the bucket query on the io scheduler. The
     * second observeOn brings the list back to the main thread before the adapter is touched.
     */
    private void loadLocalImages() {
        Flowable.just(0L)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Long, List<AlbumModel>>() {
                    @Override
                    public List<AlbumModel> apply(Long aLong) throws Exception {
                        return new MediaIndex().getBuckets(15);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<AlbumModel>>() {
                    @Override
                    public void accept(List<AlbumModel> albumModels) throws Exception {
                        // Replaces the adapter's albums with whatever buckets the index returned.
                        adapter.setAlbums(albumModels);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The album list stays empty when the media index cannot be read.
                    }
                });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat_choose_local_image, container, false);
    }

    @Override
    public void onViewReady() {
        recyclerView = (RecyclerView) findView(R.id.chat_choose_local_image_list);

        adapter = new LocalAlbumAdapter(getHostActivity());
        // Each album row keeps a fixed item id, which RecyclerView uses across updates, and the
        // list's size does not follow its contents.
        adapter.setHasStableIds(true);
        adapter.setClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        loadLocalImages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAlbumClick(View sharedImage, AlbumModel albumModel) {
        Intent intent = new Intent(getBaseActivity(), ChooseImageDetailActivity.class);
        // The source here is "local", whereas the cloud album fragments send "cloud". The tapped
        // album's bucket id and name go along with it.
        intent.putExtra("from", "local");
        intent.putExtra("bucket_id", albumModel.bucketId);
        intent.putExtra("bucket_name", albumModel.displayName);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the picked data only for request code 1 with an OK result. Otherwise this
        // screen stays open.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            getHostActivity().setResult(Activity.RESULT_OK, data);
            getHostActivity().finish();
        }
    }
}
