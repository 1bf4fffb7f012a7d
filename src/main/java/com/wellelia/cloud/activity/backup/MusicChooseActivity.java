/*
 * Lets the user pick which audio folders are backed up. initViews starts a chain: loadBackups
 * reads the saved audio backups on an io thread, then loadFolders reads the media buckets and
 * hands both lists to FolderAdapter on the main thread. Tapping a row adds or removes that bucket
 * in the adapter's lists. Confirm writes the adapter's selectedBackups back to BackupRepository,
 * may start BackupAudioService and closes the screen.
 */
package com.wellelia.cloud.activity.backup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.service.BackupAudioService;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.ViewUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MusicChooseActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    /**
     * Saved audio backups read by loadBackups, held until loadFolders passes them to the adapter,
     * which then edits this same list in place.
     */
    private List<BackupBean> selectedBackups;
    private FolderAdapter folderAdapter;
    private TextView confirmButton;

    private BackupRepository backupStore;

    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        folderAdapter = new FolderAdapter();
        folderAdapter.setHasStableIds(true);
        recyclerView.setAdapter(folderAdapter);

        PtrClassicFrameLayout frameLayout = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
        // checkCanDoRefresh always returns false, so pulling never starts a refresh.
        frameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout sender) {
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout sender, View content, View header) {
                return false;
            }
        });

        confirmButton = (TextView) findView(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        ViewUtil.setSelectableBackground(confirmButton);

        // Loading starts only after folderAdapter exists, since the chain ends in setData on it.
        loadBackups();
    }

    private void loadBackups() {
        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<String, List<BackupBean>>() {
            @Override
            public List<BackupBean> apply(String s) throws Exception {
                return backupStore.getBackups(BackupRepository.BackupType.audio);
            }
        }).subscribe(new Consumer<List<BackupBean>>() {
            @Override
            public void accept(List<BackupBean> backupBeen) throws Exception {
                selectedBackups = backupBeen;
                // Folders are requested from inside this consumer, so they load only after the
                // saved backups are known, and setData receives both.
                loadFolders();
            }
        });
    }

    private void loadFolders() {
        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<String, List<AlbumModel>>() {
            @Override
            public List<AlbumModel> apply(String s) throws Exception {
                return new MediaIndex().getBuckets(16);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AlbumModel>>() {
            @Override
            public void accept(List<AlbumModel> backupBeen) throws Exception {
                folderAdapter.setData(backupBeen, selectedBackups);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // The list stays empty when the media index cannot be read.
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                // The current selection is saved even when it is empty. The service starts only
                // for a non-empty selection with a logged-in account that has a pcs id. The event
                // is posted either way, then the screen closes. Before the folders have loaded
                // there is no selection yet, and confirm does nothing.
                if (folderAdapter.selectedBackups == null) {
                    return;
                }
                backupStore.replaceBackups(folderAdapter.selectedBackups, BackupRepository.BackupType.audio);
                if (!folderAdapter.selectedBackups.isEmpty() && AppPreferences.getInstance().isLoggedIn() && AccountPreferences
                        .getInstance().hasPcsId()) {
                    Intent intent = new Intent(getApplicationContext(), BackupAudioService.class);
                    intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
                    startService(intent);
                }
                RxBus.getInstance().post(new RetryPolicy(1, false));
                finish();
                break;
        }
    }

    private class FolderAdapter extends RecyclerView.Adapter {
        /**
         * One AlbumModel per row; null until setData, so getItemCount reports 0 before loading.
         */
        private List<AlbumModel> folders;
        /**
         * Bucket ids of selectedBackups, kept beside it so binding and clicks can test membership
         * by id.
         */
        private List<String> selectedBucketIds;
        /**
         * The list passed into setData, not a copy; clicks add beans to it and remove them, and
         * confirm saves it.
         */
        private List<BackupBean> selectedBackups;

        public FolderHolder createItemHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            return new FolderHolder(inflater.inflate(R.layout.item_local_audio_folder, viewGroup, false));
        }

        public void bindItemHolder(FolderHolder holder, int position) {
            AlbumModel albumModel = folders.get(position);
            File file = new File(albumModel.coverPath);
            holder.nameView.setText(albumModel.displayName);
            // The time comes from the cover file's last-modified value; File.lastModified gives 0
            // if the file is gone.
            holder.timeView.setText(DateUtils2.formatTime(file.lastModified()));
            // The check icon shows only for buckets whose id is in selectedBucketIds.
            holder.checkIcon.setVisibility(selectedBucketIds.contains(albumModel.bucketId) ? View.VISIBLE : View.GONE);
        }

        public void setData(List<AlbumModel> folders, List<BackupBean> selectedBackups) {
            this.folders = folders;
            this.selectedBackups = selectedBackups;
            // The ids are rebuilt from the saved backups on each call, so folders saved earlier
            // appear checked when the list first shows.
            selectedBucketIds = new ArrayList<>();
            for (BackupBean backup : selectedBackups) {
                selectedBucketIds.add(backup.getBucket_id());
            }
            FolderAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (folders == null)
                return 0;
            return folders.size();
        }

        @Override
        public long getItemId(int position) {
            AlbumModel albumModel = folders.get(position);
            // Stable ids are the hash of bucketId, to match setHasStableIds in initViews.
            return albumModel.bucketId.hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((FolderHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView nameView;
            TextView timeView;
            ImageView checkIcon;

            FolderHolder(View itemView) {
                super(itemView);
                ((ImageView) itemView.findViewById(R.id.local_file_file_icon)).setImageResource(R.drawable.ic_folder);
                nameView = (TextView) itemView.findViewById(R.id.local_file_file_name);
                timeView = (TextView) itemView.findViewById(R.id.local_file_file_time);
                checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
                itemView.setOnClickListener(this);
                View rippleView = itemView.findViewById(R.id.local_file_ripple_view);
                if (rippleView != null) {
                    ViewUtil.setSelectableBackground(rippleView);
                }
            }

            @Override
            public void onClick(View v) {
                AlbumModel folder = folders.get(getAdapterPosition());
                // A tap keeps both lists in step: an unselected bucket gains its id and a new
                // audio BackupBean with zero numeric fields, and a selected bucket loses both.
                if (!selectedBucketIds.contains(folder.bucketId)) {
                    selectedBucketIds.add(folder.bucketId);
                    selectedBackups.add(new BackupBean(folder.bucketId, folder.coverPath, folder.displayName, "audio",
                            0L, 0L, 0L, 0));
                } else {
                    selectedBucketIds.remove(folder.bucketId);
                    // List.remove finds the stored entry through BackupBean.equals against this
                    // newly built bean, so removal depends on how equals compares these fields.
                    selectedBackups.remove(new BackupBean(folder.bucketId, folder.coverPath, folder.displayName, "audio",
                            0L, 0L, 0L, 0));
                }
                // The whole list is redrawn so the tapped row's check icon updates.
                notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_music_choose);

        backupStore = new BackupRepository();
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle(R.string.backup_music_choose);
        // initViews also starts loading, and the io chain reads backupStore, so backupStore must
        // be set first.
        initViews();

    }
}
