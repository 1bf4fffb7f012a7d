/*
 * Shows finished uploads as MediaItem rows and lets the user delete a selection of them.
 * createContentView builds the list with an UploadingAdapter and a MultiSelectCallback, and ends
 * selection on TransPageChangedEvent. onViewReady reads listFinishedPage(100) from the upload DAO
 * on an io thread, then on the main thread updates the adapter or the empty view and logs before
 * and after. deleteSelected confirms through the host's delete dialog, runs the bulk or per-item
 * delete, and reloads through onViewReady when the deleter completes.
 */
package com.wellelia.cloud.fragment.sharecircle.trans;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.sharecircle.ShareCircleTransActivity;
import com.wellelia.cloud.adapter.transfer.UploadingAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.event.TransPageChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.ui.BatchDeleter;
import com.wellelia.cloud.upload.cache.UploadDbManager;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;

public class UploadedTasksFragment extends BaseFragment {

    private UploadingAdapter adapter;
    private View emptyView;
    /**
     * Acts as the adapter's selection listener and as the action mode callback; exitSelection on
     * it is how the event handler and deleteSelected leave selection mode.
     */
    private ShareCircleTransActivity.MultiSelectCallback actionCallback;

    private void onTaskEvent(TransPageChangedEvent event) {
        if (actionCallback != null) {
            actionCallback.exitSelection();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Stored with addDisposables so that disposeAll in onDestroyView releases it; observed on
        // the main thread so that exitSelection runs on the UI thread.
        addDisposables(RxBus.getInstance().observe(TransPageChangedEvent.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<TransPageChangedEvent>() {
            @Override
            public void accept(TransPageChangedEvent taskEvent) throws Exception {
                onTaskEvent(taskEvent);
            }
        }));
        FrameLayout root = new FrameLayout(getBaseActivity());
        emptyView = inflater.inflate(R.layout.frame_empty_trans, container, false);
        // Added before the RecyclerView so it lies beneath the list; onViewReady switches it
        // between visible and gone.
        root.addView(emptyView);

        RecyclerView recyclerView = new RecyclerView(getBaseActivity());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        // Bottom padding of the tab_host_height dimension, with clipToPadding off, lets the last
        // row scroll up past that strip.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_host_height));
        root.addView(recyclerView);

        adapter = new UploadingAdapter();
        recyclerView.setAdapter(adapter);
        // The callback is wired to the adapter here, so enterEditMode and deleteSelected depend on
        // createContentView having run.
        actionCallback = new ShareCircleTransActivity.MultiSelectCallback((ShareCircleTransActivity) getHostActivity(), adapter);
        adapter.setSelectionListener(actionCallback);
        return root;
    }

    public void enterEditMode() {
        if (adapter != null) {
            adapter.setSelectionMode(true);
            ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionCallback);
        }
    }

    public void deleteSelected() {
        // Shows a toast and stops when neither the all-selected flag nor any single item is set.
        if (!adapter.isAllSelected() && adapter.getSelectedItems().isEmpty()) {
            UiUtil.showShortToast("请选中要删除的任务");
            return;
        }
        ((ShareCircleTransActivity)getHostActivity()).showDeleteDialog(false, new TransTaskDeleteDialog.OnDeleteListener() {
            @Override
            public void onDelete(boolean syncDelete) {
                if (adapter.isAllSelected()) {
                    // With everything selected, deleteAllRemaining runs and takes no item list.
                    BatchDeleter.deleteAllRemaining((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                        @Override
                        public void onComplete() {
                            onViewReady();
                        }
                    });
                } else {
                    // The selection is copied first, so the exitSelection call below cannot change
                    // the list that deleteSelectedPending holds.
                    ArrayList<MediaItem> selectedItems = new ArrayList<>(adapter.getSelectedItems());
                    ArrayList<MediaItem> wrapItems = new ArrayList<>();
                    wrapItems.addAll(selectedItems);
                    BatchDeleter.deleteSelectedPending((FragmentActivity) getHostActivity(), wrapItems, new BatchDeleter.Callback2() {
                        @Override
                        public void onComplete() {
                            onViewReady();
                        }
                    });
                }
                // Selection ends as soon as the delete is requested; the list is refreshed later
                // through onComplete.
                actionCallback.exitSelection();
            }
        });
    }

    @Override
    public void onViewReady() {
        Logger2.log("传输页面", "准备查询");
        // subscribeOn(io) makes just(0) emit on an io thread and observeOn(io) keeps the DAO query
        // in map there; the result then moves to the main thread, and bindLifecycle limits the
        // subscription to the fragment's lifecycle.
        Flowable.just(0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, PagedResult<MediaItem>>() {
                    @Override
                    public PagedResult<MediaItem> apply(Integer integer) throws Exception {
                        return UploadDbManager.getInstance().getUploadDao().listFinishedPage(100);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<PagedResult<MediaItem>>() {
                    @Override
                    public void accept(PagedResult<MediaItem> result) throws Exception {
                        // Example: a total of 0 shows the empty view and clears the adapter, while
                        // a total of 4 hides it and sets 4 as the total count before setting the
                        // items.
                        if (result.total == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            adapter.clear();
                        } else {
                            emptyView.setVisibility(View.GONE);
                            adapter.setTotalCount(result.total);
                            adapter.setItems(result.items);
                            adapter.notifyDataSetChanged();
                        }
                        // Logged after either branch, so it marks the end of every completed
                        // refresh.
                        Logger2.log("传输页面", "查询并更新页面完毕");
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // The null check covers a fragment whose view was never created.
            adapter.unregister();
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the page-change subscription before the base class destroys the view.
        disposeAll();
        super.onDestroyView();
    }
}
