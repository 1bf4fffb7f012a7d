/*
 * Lists the user's cloud video albums and lets one be opened to pick videos. onViewReady sets up
 * the list with a thumbnail album adapter, then loadCloudAlbums fetches the video buckets and
 * converts each one into an AlbumModel. Tapping an album opens the video detail screen for a
 * result under request code 1. When that screen returns OK, its data becomes the host activity's
 * result and the host finishes, which closes the whole picker with the chosen video.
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
import com.wellelia.cloud.adapter.chat.ThumbAlbumAdapter;
import com.wellelia.cloud.domain.chat.GetCloudBucket;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.album.VideoAlbumRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ChooseCloudVideoFragment extends BaseFragment implements LocalAlbumAdapter.OnAlbumClickListener {

    private RecyclerView recyclerView;
    private ThumbAlbumAdapter adapter;

    /**
     * Fetches the video album list and replaces the adapter's albums. If the response, its data or
     * the list is null, nothing changes on screen.
     */
    private void loadCloudAlbums() {
        RetrofitClient.getDefault().execute(ChooseCloudVideoFragment.this, new VideoAlbumRequest(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (response != null) {
                    GetCloudBucket data = (GetCloudBucket) response.getData();
                    if (data != null) {
                        List<GetCloudBucket.CloudAlbum> list = data.getList();
                        if (list != null) {
                            List<AlbumModel> albums = new ArrayList<>();
                            for (GetCloudBucket.CloudAlbum album : list) {
                                AlbumModel albumModel = new AlbumModel();
                                albumModel.count = album.getFile_num();
                                albumModel.coverPath = album.getFile();
                                // An empty name at the root path marks the top-level album, which
                                // gets a fixed label and bucket id "/".
                                if ("".equals(album.getName()) && "/".equals(album.getPath())) {
                                    albumModel.displayName = "云盘";
                                    albumModel.bucketId = album.getPath();
                                }else if("*public*".equals(album.getName())&&"/".equals(album.getPath())){
                                    albumModel.displayName = "家庭圈";
                                    albumModel.bucketId = album.getPath() + album.getName()+"/";
                                } else {
                                    albumModel.displayName = album.getName();
                                    albumModel.bucketId = album.getPath() + album.getName();
                                }
                                albums.add(albumModel);
                            }
                            adapter.setAlbums(albums);
                        }
                    }
                }
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat_choose_cloud_video, container, false);
    }

    @Override
    public void onViewReady() {
        recyclerView = (RecyclerView) findView(R.id.chat_choose_cloud_video_list);

        adapter = new ThumbAlbumAdapter(getBaseActivity());
        // Lets RecyclerView rely on each album's item id staying the same between list updates.
        adapter.setHasStableIds(true);
        adapter.setClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity()));
        recyclerView.setAdapter(adapter);
        // The list's own dimensions are fixed regardless of how many albums the adapter holds.
        recyclerView.setHasFixedSize(true);

        loadCloudAlbums();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 1 with an OK result. Any other outcome keeps this fragment and
        // its host on screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            getHostActivity().setResult(Activity.RESULT_OK, data);
            getHostActivity().finish();
        }
    }

    @Override
    public void onAlbumClick(View sharedImage, AlbumModel albumModel) {
        Intent intent = new Intent(getBaseActivity(), ChooseVideoDetailActivity.class);
        // Marks the source as "cloud" and passes the tapped album's bucket id and name to the
        // video detail screen.
        intent.putExtra("from", "cloud");
        intent.putExtra("bucket_id", albumModel.bucketId);
        intent.putExtra("bucket_name", albumModel.displayName);
        startActivityForResult(intent, 1);
    }
}
