/*
 * Lists unfinished download tasks and lets the user start, pause or delete a selection of them.
 * createContentView builds the list, a DownloadingAdapter and a MultiSelectCallback, and listens
 * for TransPageChangedEvent to end selection. onViewReady calls queryTasks(100) on an io thread
 * and, back on the main thread, fills the adapter or shows the empty view. confirmStart and
 * confirmPause open a SimpleAlertDialog whose type code comes back through onBind, where the
 * confirm button runs the bulk or per-item start or pause. deleteSelected goes through the host's
 * delete dialog instead, and each of these actions reloads the list through onViewReady once
 * BatchDeleter reports completion.
 */
package com.wellelia.cloud.fragment.sharecircle.trans;

import android.content.Context;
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
import com.wellelia.cloud.adapter.transfer.DownloadingAdapter;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.event.TransPageChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.ui.BatchDeleter;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public class DownloadingTasksFragment extends BaseFragment implements BaseAlarmDialog.OnBindListener {

    /**
     * Built in createContentView with this fragment passed in; confirmStart, confirmPause,
     * deleteSelected and the dialog buttons read its selection without a null check, so they need
     * the view to have been created.
     */
    DownloadingAdapter adapter;
    /**
     * Serves as the adapter's selection listener and as the support action mode callback; each
     * start, pause or delete action calls exitSelection on it once the action has been requested.
     */
    ShareCircleTransActivity.MultiSelectCallback actionCallback;
    private View emptyView;

    private void onTaskEvent(TransPageChangedEvent event) {
        if (actionCallback != null) {
            actionCallback.exitSelection();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Kept with addDisposables so that disposeAll in onDestroyView releases it; the
        // main-thread observeOn makes exitSelection run on the UI thread.
        addDisposables(RxBus.getInstance().observe(TransPageChangedEvent.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<TransPageChangedEvent>() {
            @Override
            public void accept(TransPageChangedEvent taskEvent) throws Exception {
                onTaskEvent(taskEvent);
            }
        }));
        FrameLayout root = new FrameLayout(getBaseActivity());
        emptyView = inflater.inflate(R.layout.frame_empty_trans, container, false);
        // Added before the RecyclerView, so the empty view lies beneath the list and onViewReady
        // only flips its visibility.
        root.addView(emptyView);

        RecyclerView recyclerView = new RecyclerView(getBaseActivity());
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        // Bottom padding of the tab_host_height dimension, with clipToPadding off, lets the last
        // rows scroll clear of that strip while rows still draw into it.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_host_height));
        root.addView(recyclerView);

        adapter = new DownloadingAdapter(this);
        recyclerView.setAdapter(adapter);

        // The same callback object later drives the action mode, so the adapter's selection
        // changes and the action mode share one selection state.
        actionCallback = new ShareCircleTransActivity.MultiSelectCallback((ShareCircleTransActivity) getHostActivity(), adapter);
        adapter.setSelectionListener(actionCallback);
        return root;
    }

    public void enterEditMode() {
        // Before createContentView this does nothing; otherwise the adapter enters selection mode
        // first and then the action mode starts with the same callback.
        if (adapter != null) {
            adapter.setSelectionMode(true);
            ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionCallback);
        }
    }

    /**
     * Called for dialogs created with setListener(this, code). getType returns 2024 from
     * confirmStart or 2025 from confirmPause. Any other type wires no buttons, because
     * cancelListener stays null.
     */
    @Override
    public void onBind(AlarmViewHelper holder, final BaseAlarmDialog dialog) {
        // Stays null unless the type matches one of the two codes below, which decides whether the
        // cancel button gets wired at all.
        View.OnClickListener cancelListener = null;
        switch (dialog.getType()) {
            // start the selected tasks
            case 2024:
                // Confirm for the code set by confirmStart.
                holder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = getBaseActivity();
                        // without Wi-Fi, ask first unless the user allowed it
                        boolean wifiConnected = NetworkUtils.isWifiConnected(context) ||
                                AccountPreferences.getInstance().isTransWithoutWifi();
                        if (wifiConnected) {
                            startTasks();
                        } else {
                            // Tasks start only from onContinue. The confirm dialog is dismissed
                            // only inside startTasks, so it stays open while this dialog is up.
                            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                                @Override
                                public void onContinue() {
                                    startTasks();
                                }
                            }).showIn(getFragmentManager());
                        }
                    }

                    // Shared by the direct path and the continue callback, so both run the same
                    // toast, the same start calls, the same selection exit and the same dismiss.
                    void startTasks() {
                        UiUtil.showShortToast("正在开始任务...");
                        // With the all-selected flag set, startAllDownloads is used without an
                        // item list; otherwise a copy of the selection goes to
                        // startSelectedDownloads.
                        if (adapter.isAllSelected()) {
                            BatchDeleter.startAllDownloads((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        } else {
                            // Copied before exitSelection runs, so the list handed to the deleter
                            // stays apart from the adapter's selection.
                            ArrayList<TaskInfo> selectedItems = new ArrayList<>(adapter.getSelectedItems());
                            ArrayList<TaskInfo> wrapItems = new ArrayList<>();
                            wrapItems.addAll(selectedItems);
                            BatchDeleter.startSelectedDownloads((FragmentActivity) getHostActivity(), wrapItems, new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        }
                        // Selection ends and the dialog closes right after the start is requested,
                        // while the refresh comes later through onComplete;
                        // dismissAllowingStateLoss avoids an exception if the state has already
                        // been saved.
                        actionCallback.exitSelection();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                // Cancel only closes the dialog and leaves the current selection as it is.
                cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            // pause the selected tasks
            case 2025:
                // Confirm for the code set by confirmPause; it follows the start branch but has no
                // Wi-Fi check.
                holder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtil.showShortToast("正在暂停任务...");
                        // The bulk pause runs when everything is selected, and the per-item pause
                        // runs on a copy of the selection otherwise.
                        if (adapter.isAllSelected()) {
                            BatchDeleter.pauseAllRecordItems((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        } else {
                            // A separate copy, so the exitSelection below cannot change the list
                            // the deleter receives.
                            ArrayList<TaskInfo> selectedItems = new ArrayList<>(adapter.getSelectedItems());
                            ArrayList<TaskInfo> wrapItems = new ArrayList<>();
                            wrapItems.addAll(selectedItems);
                            BatchDeleter.pauseSelectedRecordItems((FragmentActivity) getHostActivity(), wrapItems, new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        }
                        // As in the start branch, selection ends and the dialog closes without
                        // waiting for onComplete.
                        actionCallback.exitSelection();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
        }
        // For any type other than 2024 or 2025 the cancel button is left without a listener.
        if (cancelListener != null)
            holder.setOnClickListener(R.id.cancel_btn, cancelListener);
    }

    /**
     * Proceeds when the all-selected flag is on or at least one item is marked; setListener(this,
     * 2024) makes onBind receive this dialog with type 2024, and it is shown in the child fragment
     * manager under its tag.
     */
    public void confirmStart() {
        if (adapter.isAllSelected() || !adapter.getSelectedItems().isEmpty()) {
            SimpleAlertDialog.newInstance()
                    .setMessage("确定要开始这些任务吗")
                    .setConfirmText(R.string.confirm)
                    .setCancelText(R.string.cancel)
                    .setListener(this, 2024)
                    .show(getChildFragmentManager(), "dialog_start_trans_task");
        } else {
            UiUtil.showShortToast("请选中要开始的任务");
        }
    }

    /**
     * Same guard as confirmStart, with code 2025 so that onBind wires the pause branch.
     */
    public void confirmPause() {
        if (adapter.isAllSelected() || !adapter.getSelectedItems().isEmpty()) {
            SimpleAlertDialog.newInstance()
                    .setMessage("确定要暂停这些任务吗")
                    .setConfirmText(R.string.confirm)
                    .setCancelText(R.string.cancel)
                    .setListener(this, 2025)
                    .show(getChildFragmentManager(), "dialog_pause_trans_task");
        } else {
            UiUtil.showShortToast("请选中要暂停的任务");
        }
    }

    /**
     * Uses the same empty-selection guard as the confirm methods, written in its negated form, and
     * passes true as showDeleteDialog's first argument.
     */
    public void deleteSelected() {
        if (!adapter.isAllSelected() && adapter.getSelectedItems().isEmpty()) {
            UiUtil.showShortToast("请选中要删除的任务");
            return;
        }
        ((ShareCircleTransActivity)getHostActivity()).showDeleteDialog(true, new TransTaskDeleteDialog.OnDeleteListener() {
            @Override
            public void onDelete(boolean syncDelete) {
                // The syncDelete flag reported by the host's dialog goes to both the bulk delete
                // and the per-item delete.
                if (adapter.isAllSelected()) {
                    BatchDeleter.deleteAllDownloadItems((FragmentActivity) getHostActivity(), syncDelete, new BatchDeleter.Callback2() {
                        @Override
                        public void onComplete() {
                            onViewReady();
                        }
                    });
                } else {
                    // The copy is taken before exitSelection, so the deleter's list does not
                    // depend on the adapter's selection afterwards.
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
                // Runs right after the delete is requested, so selection mode ends before
                // onComplete triggers the reload.
                actionCallback.exitSelection();
            }
        });
    }

    @Override
    public void onViewReady() {
        // just(0) only starts the chain: queryTasks runs in map on an io thread, the result
        // returns to the main thread, and bindLifecycle ends the subscription with the fragment's
        // lifecycle.
        Flowable.just(0)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, PagedResult<TaskInfo>>() {
                    @Override
                    public PagedResult<TaskInfo> apply(Integer integer) throws Exception {
                        return DownloadManager.getInstance().queryTasks(100);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<PagedResult<TaskInfo>>() {
                    @Override
                    public void accept(PagedResult<TaskInfo> taskInfoPagedResult) throws Exception {
                        // Example: a total of 0 shows the empty view and clears the adapter, while
                        // a total of 3 hides it and sets 3 as the downloading count before the
                        // items are set.
                        if (taskInfoPagedResult.total == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            adapter.clear();
                        } else {
                            emptyView.setVisibility(View.GONE);
                            adapter.setDownloadingCount(taskInfoPagedResult.total);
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
            // Guarded because the adapter exists only once createContentView has run.
            adapter.unregister();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the TransPageChangedEvent subscription before the view goes away.
        disposeAll();
        super.onDestroyView();
    }
}
