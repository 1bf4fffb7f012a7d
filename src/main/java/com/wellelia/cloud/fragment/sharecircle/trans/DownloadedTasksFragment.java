/*
 * Shows finished download tasks in a list and lets the user delete a selection of them.
 * createContentView builds the views, a CompletedAdapter and a MultiSelectCallback, and subscribes
 * to TransPageChangedEvent so that a page change ends selection. onViewReady calls
 * queryFinishedTasks(100) on an io thread, then on the main thread either fills the adapter or
 * shows the empty view. deleteSelected confirms through the host activity's delete dialog, runs
 * the bulk or per-item delete, and reloads the list through onViewReady when the deleter reports
 * completion. enterEditMode and deleteSelected both rely on createContentView having run first.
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
import com.wellelia.cloud.adapter.transfer.CompletedAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.event.TransPageChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.ui.BatchDeleter;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public class DownloadedTasksFragment extends BaseFragment implements BaseAlarmDialog.OnBindListener {

    private CompletedAdapter adapter;
    private View emptyView;
    /**
     * Used both as the adapter's selection listener and as the support action mode callback; the
     * event handler and deleteSelected each leave selection mode by calling exitSelection on it.
     */
    private ShareCircleTransActivity.MultiSelectCallback actionCallback;

    private void onTaskEvent(TransPageChangedEvent event) {
        if (actionCallback != null) {
            actionCallback.exitSelection();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The subscription is handed to addDisposables so that disposeAll in onDestroyView
        // releases it, and observing on the main thread makes exitSelection run there.
        addDisposables(RxBus.getInstance().observe(TransPageChangedEvent.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<TransPageChangedEvent>() {
            @Override
            public void accept(TransPageChangedEvent taskEvent) throws Exception {
                onTaskEvent(taskEvent);
            }
        }));
        FrameLayout root = new FrameLayout(getBaseActivity());
        emptyView = inflater.inflate(R.layout.frame_empty_trans, container, false);
        // The empty view is added before the RecyclerView, so it sits beneath the list in the
        // FrameLayout, and onViewReady toggles its visibility.
        root.addView(emptyView);

        RecyclerView recyclerView = new RecyclerView(getBaseActivity());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        // A bottom padding of the tab_host_height dimension, with clipToPadding off, lets the last
        // rows scroll up past that strip while rows still draw inside the padding.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_host_height));
        root.addView(recyclerView);

        adapter = new CompletedAdapter();
        recyclerView.setAdapter(adapter);
        // The callback is bound to the adapter here, which is why enterEditMode checks adapter for
        // null and deleteSelected expects it to exist.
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
        // Stops with a toast when nothing is marked, meaning the all-selected flag is off and the
        // selected list is empty.
        if (!adapter.isAllSelected() && adapter.getSelectedItems().isEmpty()) {
            UiUtil.showShortToast("请选中要删除的任务");
            return;
        }
        ((ShareCircleTransActivity)getHostActivity()).showDeleteDialog(true, new TransTaskDeleteDialog.OnDeleteListener() {
            @Override
            public void onDelete(boolean syncDelete) {
                // When the all-selected flag is set, the bulk delete is used and no item list is
                // passed.
                if (adapter.isAllSelected()) {
                    BatchDeleter.deleteAllDownloads((FragmentActivity) getHostActivity(), syncDelete, new BatchDeleter.Callback2() {
                        @Override
                        public void onComplete() {
                            onViewReady();
                        }
                    });
                } else {
                    // The selection is copied into a separate list before the call, so the
                    // exitSelection below cannot alter what the deleter holds.
                    ArrayList<TaskInfo> selectedItems = new ArrayList<>(adapter.getSelectedItems());
                    List<TaskInfo> wrapItems = new ArrayList<>();
                    wrapItems.addAll(selectedItems);
                    BatchDeleter.deleteSelectedDownloadItems((FragmentActivity) getHostActivity(), syncDelete, wrapItems, new BatchDeleter.Callback2() {
                        @Override
                        public void onComplete() {
                            onViewReady();
                        }
                    });
                }
                // Selection ends as soon as the delete is started, not when it finishes; the list
                // refresh arrives later from onComplete.
                actionCallback.exitSelection();
            }
        });
    }

    @Override
    public void onViewReady() {
        // just(0) only seeds the chain: the first observeOn runs the query in map on an io thread,
        // the second brings the result back to the main thread, and bindLifecycle ties the
        // subscription to the fragment's lifecycle.
        Flowable.just(0)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, PagedResult<TaskInfo>>() {
                    @Override
                    public PagedResult<TaskInfo> apply(Integer integer) throws Exception {
                        return DownloadManager.getInstance().queryFinishedTasks(100);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<PagedResult<TaskInfo>>() {
                    @Override
                    public void accept(PagedResult<TaskInfo> taskInfoPagedResult) throws Exception {
                        // Example: a total of 0 shows the empty view and clears the adapter, while
                        // a total of 5 hides it and passes 5 as the completed count along with the
                        // items.
                        if (taskInfoPagedResult.total == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            adapter.clear();
                        } else {
                            emptyView.setVisibility(View.GONE);
                            adapter.setCompletedCount(taskInfoPagedResult.total);
                            adapter.setItems(taskInfoPagedResult.items);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // The null check covers a fragment whose content view was never created, so the
            // adapter was never built.
            adapter.unregister();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposes the page-change subscription made in createContentView before the base class
        // tears the view down.
        disposeAll();
        super.onDestroyView();
    }
}
