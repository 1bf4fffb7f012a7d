/*
 * Lists the subfolders of one directory with checkboxes, for choosing backup sources or, in
 * download mode, a single target folder. Tapping a row opens a new instance of this fragment for
 * that folder in FolderChooseActivity, so the back stack mirrors the folder path. Confirm in
 * download mode posts the one chosen path on RxBus. Otherwise it saves the checked folders as
 * BackupBean records, starts BackupFileService when a user is logged in and has a PCS id, and
 * posts a RetryPolicy event. Either way the activity then finishes. The adapter is created in
 * onCreate and survives view recreation, so the listed items persist across back-stack returns.
 */
package com.wellelia.cloud.fragment.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.FolderChooseActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.event.Text;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.loader.FileManagerFileListLoader;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.service.BackupFileService;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.Md5Util;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;
import com.rey.material.widget.CheckBox;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackupFileChooseFolderFragment extends BaseFragment implements View.OnClickListener {
    private String rootDir;
    private String rootTitle;
    private boolean isDownload;

    private RecyclerView recyclerView;
    private FolderAdapter adapter;
    private TextView confirmButton;

    /**
     * Set when the view is destroyed, so a view rebuilt from the back stack skips loading and
     * shows the adapter's earlier items.
     */
    private boolean loaded;

    /**
     * Arguments travel in the bundle so the fragment can be recreated by the system. onCreate
     * reads them back with the same keys.
     */
    public static BackupFileChooseFolderFragment newInstance(String rootDir, String rootTitle,
            boolean isDownloadFolderChooser) {
        BackupFileChooseFolderFragment fragment = new BackupFileChooseFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_key_root_dir", rootDir);
        bundle.putString("bundle_key_file_manager_file_list_root_title", rootTitle);
        bundle.putBoolean("isDownload", isDownloadFolderChooser);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadFolders() {
        // The empty string is only a trigger. Listing and filtering run on the io scheduler, and
        // only the adapter update runs on the main thread.
        Flowable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<String, List<File>>() {
                    @Override
                    public List<File> apply(String s) throws Exception {
                        List<File> res = new ArrayList<>();
                        // Only directories are kept, so plain files in rootDir never appear in the
                        // list.
                        for (File f : FileManagerFileListLoader.listFiles(rootDir)) {
                            if (f.isDirectory()) {
                                res.add(f);
                            }
                        }
                        return res;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<File>>() {
                    @Override
                    public void accept(List<File> files) throws Exception {
                        adapter.setItems(files);
                    }
                });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_backup_file_choose_folder, container, false);
    }

    @Override
    public void onViewReady() {
        getNavigationBar().setTitle((CharSequence) rootTitle);
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();

        // The adapter was created in onCreate and may hold checks from an earlier view. Those are
        // cleared every time the view is built.
        adapter.clearSelection();

        recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity()));
        recyclerView.setAdapter(adapter);

        PtrClassicFrameLayout ptrFrameLayout = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
        // checkCanDoRefresh always returns false, so the pull-to-refresh frame never starts a
        // refresh here.
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // do nothing
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                return false;
            }
        });

        confirmButton = (TextView) findView(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        ViewUtil.setSelectableBackground(confirmButton);

        if (!loaded) {
            loadFolders();
            loaded = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                if (isDownload) {
                    List<File> files = adapter.getSelectedFiles();
                    // Download mode needs exactly one folder. With none checked the click is
                    // ignored and the activity stays open.
                    if (files.size() != 1) {
                        return;
                    }

                    File file = files.get(0);
                    RxBus.getInstance().post(new Text(file.getAbsolutePath()));
                } else {
                    List<File> files = adapter.getSelectedFiles();
                    // With nothing checked in backup mode the click is ignored, so no empty batch
                    // is saved.
                    if (files.isEmpty()) {
                        return;
                    }

                    BackupRepository repository = new BackupRepository();
                    List<BackupBean> backups = new ArrayList<>();
                    for (File file : files) {
                        // Each record's id is the MD5 of the absolute path, so the same folder
                        // always gets the same id. The type is "file" and the four numeric fields
                        // start at 0.
                        backups.add(new BackupBean(Md5Util.getMd5(file.getAbsolutePath()), file.getAbsolutePath(),
                                file.getName(), "file", 0, 0, 0, 0));
                    }
                    repository.saveBackups(backups);

                    // Records are saved in any case. The service is started only for a logged-in
                    // user with a PCS id.
                    if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
                        Intent intent = new Intent(getHostActivity(), BackupFileService.class);
                        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
                        getHostActivity().startService(intent);
                    }

                    RxBus.getInstance().post(new RetryPolicy(1, false));
                }
                getHostActivity().finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes creation through newInstance. Otherwise there is no bundle to read.
        Bundle bundle = getArguments();
        rootDir = bundle.getString("bundle_key_root_dir");
        rootTitle = bundle.getString("bundle_key_file_manager_file_list_root_title");
        isDownload = bundle.getBoolean("isDownload", false);
        // Built here rather than in onViewReady so the items and the selection outlive the view.
        adapter = new FolderAdapter(isDownload);
        adapter.setHasStableIds(true);
    }

    @Override
    public void onDestroyView() {
        loaded = true;

        super.onDestroyView();
    }

    private class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        private List<File> items;
        /**
         * Selection is kept by absolute path, not position, so it follows a folder when the list
         * is reloaded.
         */
        private Set<String> selectedPaths;
        private final boolean isDownload;

        FolderAdapter(boolean isDownload) {
            this.isDownload = isDownload;
            this.selectedPaths = new HashSet<>();
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            return new FolderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_local_file_linear_file, parent, false));
        }

        /**
         * Returns files in list order, and only those still in items. A stored path whose folder
         * is no longer listed is left out.
         */
        public List<File> getSelectedFiles() {
            List<File> selectedItems = new ArrayList<>();
            if (items != null) {
                for (File file : items) {
                    if (selectedPaths.contains(file.getAbsolutePath())) {
                        selectedItems.add(file);
                    }
                }
            }

            return selectedItems;
        }

        /**
         * The first call keeps the given list. Later calls copy into that same list, so the list
         * passed first is the one that gets updated.
         */
        public void setItems(List<File> items) {
            if (this.items == null) {
                this.items = items;
            } else {
                this.items.clear();
                this.items.addAll(items);
            }
            notifyDataChanged();
        }

        public void clearSelection() {
            selectedPaths.clear();
            notifyDataChanged();
        }

        @Override
        public void onBindViewHolder(final FolderViewHolder holder, int position) {
            File item = items.get(position);
            holder.nameView.setText(item.getName());
            holder.timeView.setText(DateUtils2.formatTime(item.lastModified()));

            // The listener is removed before setting the state. Otherwise a recycled holder's old
            // listener would fire for its old position while the row is rebound.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setCheckedImmediately(selectedPaths.contains(item.getAbsolutePath()));
            holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(position));
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        /**
         * Ids come from the path's hash, so with stable ids they follow the folder rather than the
         * row position.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).getAbsolutePath().hashCode();
        }

        /**
         * In download mode, checking a row clears the set first, so at most one path stays
         * selected. Example: with A checked, checking B leaves only B, and the full refresh
         * rebinds A unchecked. Unchecking, and any check in backup mode, refreshes only that row.
         */
        private void updateSelection(int position, boolean isChecked) {
            String absolutePath = items.get(position).getAbsolutePath();
            if (!isChecked) {
                selectedPaths.remove(absolutePath);
            } else {
                if (isDownload) {
                    selectedPaths.clear();
                }
                selectedPaths.add(absolutePath);
                if (isDownload) {
                    notifyDataSetChanged();
                    return;
                }
            }

            notifyItemChanged(position);
        }

        /**
         * RecyclerView notifications must happen on the main thread. From any other thread the
         * refresh is posted to the app's main handler and runs later.
         */
        private void notifyDataChanged() {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                notifyDataSetChanged();
            } else {
                ArsCloudApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView nameView;
            TextView timeView;
            CheckBox checkBox;

            FolderViewHolder(View itemView) {
                super(itemView);
                ImageView iconView = (ImageView) itemView.findViewById(R.id.local_file_file_icon);
                iconView.setImageResource(R.drawable.ic_folder);
                nameView = (TextView) itemView.findViewById(R.id.local_file_file_name);
                timeView = (TextView) itemView.findViewById(R.id.local_file_file_time);
                checkBox = (CheckBox) itemView.findViewById(R.id.local_file_file_check_box);

                // A tap on the row opens the folder. Selection changes only through the checkbox
                // listener.
                itemView.setOnClickListener(this);

                View rippleView = itemView.findViewById(R.id.local_file_ripple_view);
                if (rippleView != null) {
                    ViewUtil.setSelectableBackground(rippleView);
                }
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the holder's current position, so a tap after the list
                // changed still opens the right folder.
                File file = items.get(getAdapterPosition());
                String rootDir = file.getAbsolutePath();
                BackupFileChooseFolderFragment fragment = BackupFileChooseFolderFragment
                        .newInstance(rootDir, file.getName(), BackupFileChooseFolderFragment.this.isDownload);

                FolderChooseActivity activity = (FolderChooseActivity) getBaseActivity();
                activity.addFragment(fragment, null, rootDir, true);
            }
        }

        class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
            /**
             * The position is fixed when the row is bound, and onBindViewHolder replaces the
             * listener on each rebind.
             */
            private int position;

            CheckedChangeListener(int position) {
                this.position = position;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSelection(position, isChecked);
            }
        }
    }
}
