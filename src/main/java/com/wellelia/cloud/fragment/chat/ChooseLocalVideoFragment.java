/*
 * Lists the local media albums, opens a detail screen for the album the user taps, and passes that
 * screen's OK result on to the hosting activity. onViewReady builds the RecyclerView and its
 * adapter, registers this fragment as the album click listener, and then calls loadLocalVideos.
 * loadLocalVideos reads the albums from MediaIndex on an io thread and hands them to the adapter
 * on the main thread. onAlbumClick starts ChooseVideoDetailActivity with request code 1. When that
 * request returns RESULT_OK, onActivityResult sets the same result on the host activity and
 * finishes it.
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
import com.wellelia.cloud.activity.chat.ChooseVideoDetailActivity;
import com.wellelia.cloud.adapter.chat.LocalAlbumAdapter;
import com.wellelia.cloud.adapter.chat.VideoAlbumAdapter;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.view.DividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;

import java.util.List;

public class ChooseLocalVideoFragment extends BaseFragment implements LocalAlbumAdapter.OnAlbumClickListener {


    private RecyclerView videoRecyclerView;
    /**
     * Set in onViewReady before loadLocalVideos runs, because the load's subscriber writes into
     * it.
     */
    private VideoAlbumAdapter videoAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadLocalVideos(){

        // The single 0L emission only starts the chain, and its value is ignored. The database
        // read runs on the io scheduler, so the query does not block the UI.
        Flowable.just(0L).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).map(new io.reactivex.functions.Function<Long, List<AlbumModel>>() {
            @Override
            public List<AlbumModel> apply(Long aLong) throws Exception {
                return new MediaIndex().getBuckets(17);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<List<AlbumModel>>() {
            @Override
            public void accept(List<AlbumModel> albumModels) throws Exception {
                videoAdapter.setAlbums(albumModels);
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A failed query is only printed, so the list keeps whatever it showed before.
                throwable.printStackTrace();
            }
        });
    }
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate( R.layout.fragment_chat_choose_local_video,parent,false);
    }

    @Override
    public void onAlbumClick(View view, AlbumModel model) {
        Intent chooseIntent = new Intent(getBaseActivity(), ChooseVideoDetailActivity.class);
        chooseIntent.putExtra("from","local");
        // The detail screen gets the bucket id and display name of the tapped album.
        chooseIntent.putExtra("bucket_id",model.bucketId);
        chooseIntent.putExtra("bucket_name",model.displayName);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // under request code 1.
        startActivityForResult(chooseIntent,1);
    }


    @Override
    public void onViewReady() {

        videoRecyclerView = findView(R.id.chat_choose_local_video_list);
        videoAdapter = new VideoAlbumAdapter(getActivity());
        videoAdapter.setHasStableIds(true);
        videoAdapter.setClickListener(this);
        videoRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        videoRecyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity()));
        videoRecyclerView.setAdapter(videoAdapter);
        // Tells the RecyclerView that adapter changes do not change its own size, which lets it
        // skip full relayouts.
        videoRecyclerView.setHasFixedSize(true);

        loadLocalVideos();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK and 1 is the request code from onAlbumClick. A cancelled pick
        // leaves this screen open so the user can choose another album.
        if(resultCode==-1&&requestCode== 1){
            getActivity().setResult(Activity.RESULT_OK,data);
            getActivity().finish();
        }
    }
}
