/*
 * Lists the folders saved as file-type backups and lets the user remove some of them. Rows come
 * from BackupRepository on an io thread at every onStart and reach BackupAdapter on the main
 * thread. The adapter keeps the selection as a set of bucket paths and reports every change of
 * count to EditModeListener, which flips editMode, shows or hides the bottom bar and switches the
 * right nav button between add and cancel. That button either opens FolderChooseActivity or clears
 * the selection, and the remove button deletes the chosen backups from the store and from the
 * list.
 */
package com.wellelia.cloud.activity.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;
import com.rey.material.widget.CheckBox;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import io.reactivex.schedulers.Schedulers;

public class FolderListActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private BackupAdapter adapter;
    /**
     * True while at least one row is selected; only EditModeListener sets it.
     */
    private boolean editMode = false;
    private TextView removeButton;
    private LinearLayout bottomLayout;

    private BackupRepository backupStore;

    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(asFragmentActivity()));

        //外部Check状态的管理
        adapter = new BackupAdapter(new EditModeListener());
        // Stable ids come from getItemId, the hash of each row's bucket path.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        PtrClassicFrameLayout frameLayout = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
        // checkCanDoRefresh always returns false, so the pull frame never starts a refresh and
        // onRefreshBegin has nothing to do.
        frameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout sender) {
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout sender, View content, View header) {
                return false;
            }
        });

        removeButton = (TextView) findView(R.id.remove_btn);
        removeButton.setOnClickListener(this);
        ViewUtil.setSelectableBackground(removeButton);

        bottomLayout = (LinearLayout) findView(R.id.bottom_layout);
    }

    /**
     * Reads the file-type backups and hands them to the adapter. setItems is called on the main
     * thread. This runs on every onStart, so folders added in FolderChooseActivity
     * show up on return.
     */
    private void loadBackups() {
        // Both subscribeOn and observeOn use io, so the repository read and the consumer both run
        // off the main thread; that is why the result is posted to the main handler.
        Flowable.just("").subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<String, List<BackupBean>>() {
            @Override
            public List<BackupBean> apply(String s) throws Exception {
                return backupStore.getBackups(BackupRepository.BackupType.file);
            }
        }).subscribe(new Consumer<List<BackupBean>>() {
            @Override
            public void accept(final List<BackupBean> backupBeen) throws Exception {
                ArsCloudApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(backupBeen);
                    }
                });
            }
        });
    }

    /**
     * Holds the rows and a selection kept by bucket path rather than by position, so setItems
     * leaves the selection in place. Every change to the selection ends in notifySelectionChanged.
     */
    private class BackupAdapter extends RecyclerView.Adapter {
        private List<BackupBean> items;
        private Set<String> selectedPaths;

        private SelectionListener selectionListener;

        BackupAdapter(SelectionListener listener) {
            selectionListener = listener;
            selectedPaths = new HashSet<>();
        }

        /**
         * Flips the row's current state: a path already in the set is removed, and any other path
         * is added.
         */
        private void toggleSelection(int position) {
            BackupBean info = items.get(position);
            boolean selected = selectedPaths.contains(info.getBucket_path());
            setItemSelected(position, !selected);
        }

        private void setItemSelected(int position, boolean selected) {
            BackupBean info = items.get(position);
            String path = info.getBucket_path();
            if (!selected) {
                selectedPaths.remove(path);
            } else {
                selectedPaths.add(path);
            }
            // The row is redrawn so its check box matches, and then the listener hears the new
            // count.
            notifyItemChanged(position);
            notifySelectionChanged();
        }

        private void refreshAll() {
            // Redraws at once when already on the main looper; from any other thread the call is
            // posted to the main handler.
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

        private void notifySelectionChanged() {
            if (selectionListener != null) {
                // The count is the size of the set, so two selected rows report 2 whatever their
                // positions.
                int count = selectedPaths.size();
                selectionListener.onSelectedCountChanged(count);
            }
        }

        /**
         * 获取当前选中的备份项.
         */
        public List<BackupBean> getSelectedItems() {
            List<BackupBean> result = new ArrayList<>();
            // Walks items in list order, so the result follows the displayed order; a selected
            // path with no row left in items is not returned.
            for (BackupBean item : items) {
                if (selectedPaths.contains(item.getBucket_path())) {
                    result.add(item);
                }
            }
            return result;
        }

        class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView nameView;
            TextView timeView;
            CheckBox checkBox;

            ItemHolder(View itemView) {
                super(itemView);
                ((ImageView) itemView.findViewById(R.id.local_file_file_icon)).setImageResource(R.drawable.ic_folder);
                nameView = (TextView) itemView.findViewById(R.id.local_file_file_name);
                timeView = (TextView) itemView.findViewById(R.id.local_file_file_time);
                checkBox = (CheckBox) itemView.findViewById(R.id.local_file_file_check_box);
                itemView.setOnClickListener(this);
                View rippleView = itemView.findViewById(R.id.local_file_ripple_view);
                if (rippleView != null) {
                    ViewUtil.setSelectableBackground(rippleView);
                }
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so the toggle hits the row's current
                // position.
                toggleSelection(getAdapterPosition());
            }
        }

        class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
            /**
             * Position captured when the row was bound; bindItemHolder installs a fresh listener
             * on each bind.
             */
            private int position;

            ItemCheckListener(int position) {
                this.position = position;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setItemSelected(position, isChecked);
            }
        }

        public ItemHolder createItemHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            return new ItemHolder(inflater.inflate(R.layout.item_local_file_linear_file, viewGroup, false));
        }

        public void bindItemHolder(ItemHolder holder, int position) {
            BackupBean backupBean = items.get(position);
            File file = new File(backupBean.getBucket_path());
            holder.nameView.setText(file.getName());
            // Shows the folder's last-modified time on disk; File.lastModified gives 0 for a path
            // that no longer exists.
            holder.timeView.setText(DateUtils2.formatTime(file.lastModified()));

            // The listener is detached before the check state is set from selectedPaths and
            // attached again afterwards, so restoring a recycled row's check does not call
            // setItemSelected and notify again.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setCheckedImmediately(selectedPaths.contains(backupBean.getBucket_path()));
            holder.checkBox.setOnCheckedChangeListener(new ItemCheckListener(position));
        }


        public void setItems(List<BackupBean> list) {
            // The first call keeps the given list as items; later calls copy the new rows into it,
            // and selectedPaths is left as it is.
            if (items == null) {
                items = list;
            } else {
                items.clear();
                items.addAll(list);
            }
            refreshAll();
        }

        public void clearSelection() {
            selectedPaths.clear();
            refreshAll();
            notifySelectionChanged();
        }

        public void removeSelected() {
            // Iterates over a copy because items is changed inside the loop; removing from the
            // list being walked would throw ConcurrentModificationException.
            List<BackupBean> temp = new ArrayList<>(items);
            for (BackupBean backupBean : temp) {
                if (selectedPaths.contains(backupBean.getBucket_path())) {
                    items.remove(backupBean);
                }
            }
            // The selection is emptied and the listener hears a count of 0, which ends edit mode.
            selectedPaths.clear();
            refreshAll();
            notifySelectionChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getBucket_path().hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }

    private class EditModeListener implements SelectionListener {
        @Override
        public void onSelectedCountChanged(int count) {
            // Only the edges act: the first selection enters edit mode and the last deselection
            // leaves it. Going from 1 to 2 selected rows, for example, returns early and leaves
            // the views untouched.
            if (count == 0) {
                if (!editMode) {
                    return;
                }
                editMode = false;
                bottomLayout.setVisibility(View.GONE);
                getNavigationBar().setRightTextValue(R.string.add);
            } else {
                if (editMode) {
                    return;
                }
                editMode = true;
                bottomLayout.setVisibility(View.VISIBLE);
                getNavigationBar().setRightTextValue(R.string.cancel);
            }
        }
    }

    interface SelectionListener {
        void onSelectedCountChanged(int count);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back clears the selection instead of leaving the screen, and the resulting
        // count of 0 ends edit mode.
        if (editMode) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_filelist);

        backupStore = new BackupRepository();
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle(R.string.backup_auto_file_list);
        getNavigationBar().setRightTextButton(R.string.add, this);
        initViews();

    }

    @Override
    protected void onStart() {
        super.onStart();
        loadBackups();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTvBtn:
                // In edit mode the right button cancels the selection; otherwise it opens
                // FolderChooseActivity to add a folder.
                if (editMode) {
                    adapter.clearSelection();
                } else {
                    Intent intent = new Intent(asFragmentActivity(), FolderChooseActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.remove_btn:
                // The selection is read for deletion before removeSelected empties it; swapping
                // these two calls would delete nothing from the store.
                backupStore.deleteBackups(adapter.getSelectedItems());
                adapter.removeSelected();
                RxBus.getInstance().post(new RetryPolicy(1, false));
                break;
        }
    }
}
