/*
 * Lets the user pick which photo albums to back up. On open, it reads the saved photo backup list
 * on an io thread, then reads the device's albums and shows them, marking those already saved with
 * a check. Tapping a row toggles that album in the saved list the adapter holds. The confirm
 * button writes that list back through BackupRepository, may start BackupAlbumService, posts a
 * RetryPolicy event on RxBus and closes.
 */
package com.wellelia.cloud.activity.backup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.service.BackupAlbumService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AlbumChooseActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private TextView confirmButton;

    /**
     * Holds the saved photo backups once loadBackups finishes; it is handed to the adapter, which
     * adds to and removes from this same list.
     */
    private List<BackupBean> selectedBackups;
    private BackupRepository backupRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_choose);

        backupRepository = new BackupRepository();

        getNavigationBar().applyContentStyle();
        getNavigationBar().showBackButton();
        getNavigationBar().setTitleRes(R.string.backup_album_choose);

        initViews();
    }

    private void initViews() {
        recyclerView = findView(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(asFragmentActivity()));
        adapter = new AlbumAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        PtrClassicFrameLayout refreshLayout = findView(R.id.ptr_frame);
        // Pull-to-refresh is switched off: checkCanDoRefresh always returns false, so the frame is
        // never allowed to begin a refresh.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

            }
        });

        confirmButton = findView(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        ViewUtil.setSelectableBackground(confirmButton);

        loadBackups();
    }

    private void loadBackups() {
        // The emitted value is ignored and only starts the chain. Both the read and the subscriber
        // run on io threads. loadAlbums is called from the subscriber, so albums are always
        // matched against a backup list that has already loaded. No error consumer is given, so a
        // failed read never reaches loadAlbums and the list stays empty.
        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(new Function<String, List<BackupBean>>() {
                    @Override
                    public List<BackupBean> apply(String s) throws Exception {
                        return backupRepository.getBackups(BackupRepository.BackupType.photo);
                    }
                })
                .subscribe(new Consumer<List<BackupBean>>() {
                    @Override
                    public void accept(List<BackupBean> backups) throws Exception {
                        selectedBackups = backups;
                        loadAlbums();
                    }
                });
    }

    private void loadAlbums() {
        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(new Function<String, List<AlbumModel>>() {
                    @Override
                    public List<AlbumModel> apply(String s) throws Exception {
                        MediaIndex mediaIndex = new MediaIndex();
                        return mediaIndex.getBuckets(15);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<AlbumModel>>() {
                    @Override
                    public void accept(List<AlbumModel> albumModels) throws Exception {
                        adapter.setData(albumModels, selectedBackups);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The list stays empty when the media index cannot be read.
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // This is the same list the adapter edited on item taps, not a copy; it is null
                // until the albums have loaded, and confirm does nothing before then.
                List<BackupBean> backupBeans = adapter.selectedBackups;
                if (backupBeans == null) {
                    return;
                }
                backupRepository.replaceBackups(backupBeans, BackupRepository.BackupType.photo);
                // The service starts only with at least one album selected, a logged-in user and a
                // PCS id. Once the albums have loaded, the RetryPolicy event and finish() happen in
                // every case.
                if (!backupBeans.isEmpty()) {
                    if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
                        Intent serviceIntent = new Intent(getApplicationContext(), BackupAlbumService.class);
                        serviceIntent.putExtra("extra_hardware_id",
                                BackupPreferences.getInstance().getHardwareId());
                        startService(serviceIntent);
                    }
                }
                RxBus.getInstance().post(new RetryPolicy(1, false));
                finish();
                break;
        }
    }

    /**
     * Keeps the selected bucket ids in a list alongside selectedBackups, so binding and toggling
     * can test membership by id. Both lists must change together, as the row click handler does.
     */
    private class AlbumAdapter extends RecyclerView.Adapter {
        private List<AlbumModel> albums;
        private List<BackupBean> selectedBackups;

        private List<String> selectedBucketIds;

        public void setData(List<AlbumModel> data, List<BackupBean> selectedBackups) {
            this.albums = data;
            this.selectedBackups = selectedBackups;
            // The id list is rebuilt from the backups on each setData call, so it matches the list
            // it was given.
            selectedBucketIds = new ArrayList<>();
            for (BackupBean backupBean : selectedBackups) {
                selectedBucketIds.add(backupBean.getBucket_id());
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return albums == null ? 0 : albums.size();
        }

        /**
         * Ids come from the bucket id string's hashCode widened to long. With
         * setHasStableIds(true), an album keeps its id across notifyDataSetChanged.
         */
        @Override
        public long getItemId(int position) {
            return albums.get(position).bucketId.hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
            bindHolder(albumViewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAlbumHolder(parent, viewType);
        }

        public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewId) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_album, parent, false);
            return new AlbumViewHolder(view);
        }

        public void bindHolder(AlbumViewHolder holder, int position) {
            AlbumModel album = albums.get(position);
            ImageLoader.getInstance().loadCached(holder.icon.getContext(), album.coverPath, holder.icon);
            holder.nameView.setText(album.displayName);
            holder.countView.setText(album.count + "张照片");

            // The check mark follows selectedBucketIds rather than selectedBackups, which is why
            // the two lists must stay in step.
            holder.checkIcon.setVisibility(selectedBucketIds.contains(album.bucketId) ? View.VISIBLE : View.GONE);
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView icon;
            TextView nameView;
            TextView countView;
            ImageView checkIcon;

            AlbumViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.album_icon);
                nameView = itemView.findViewById(R.id.name_tv);
                countView = itemView.findViewById(R.id.count_tv);
                checkIcon = itemView.findViewById(R.id.check_icon);
                itemView.setOnClickListener(this);

                View ripple = itemView.findViewById(R.id.ripple_view);
                if (ripple != null) {
                    ViewUtil.setSelectableBackground(ripple);
                }
            }

            @Override
            public void onClick(View view) {
                AlbumModel album = albums.get(getAdapterPosition());
                if (!selectedBucketIds.contains(album.bucketId)) {
                    selectedBucketIds.add(album.bucketId);
                    // A new entry carries the album's id, cover and name with type "photo" and
                    // four zero numeric fields.
                    selectedBackups.add(new BackupBean(album.bucketId, album.coverPath,
                            album.displayName, "photo", 0, 0, 0, 0));
                } else {
                    // bucketId is a String, so this calls List.remove(Object) and drops the first
                    // matching id.
                    selectedBucketIds.remove(album.bucketId);
                    // Removal passes a freshly built BackupBean, so it finds the saved entry only
                    // through BackupBean.equals. List.remove(Object) removes the first equal
                    // element and leaves the list unchanged when none matches.
                    selectedBackups.remove(new BackupBean(album.bucketId, album.coverPath,
                            album.displayName, "photo", 0, 0, 0, 0));
                }
                // Redraws every row, which updates the check mark on the tapped one.
                notifyDataSetChanged();
            }
        }
    }
}
