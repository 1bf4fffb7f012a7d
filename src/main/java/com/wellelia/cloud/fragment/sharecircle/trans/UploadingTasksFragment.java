/*
 * Shows the upload tasks that have not finished and lets the user start, pause or delete them in
 * bulk. createContentView builds the list and the multi-select action-mode callback; onViewReady
 * reloads the list from the upload database off the main thread. The activity calls
 * startMultiSelect and the confirm* methods. Start and pause open a dialog whose buttons onBind
 * wires, and delete uses the activity's delete dialog. Each bulk action reloads the list through
 * onViewReady when BatchDeleter reports completion. Any TransPageChangedEvent on the RxBus ends
 * selection mode.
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
import com.wellelia.cloud.adapter.transfer.UploadingTasksAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.event.TransPageChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.upload.cache.UploadDbManager;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.ui.BatchDeleter;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class UploadingTasksFragment extends BaseFragment {
    private View emptyView;
    /**
     * Built in createContentView, so it is null until the view exists. startMultiSelect and
     * onDestroy check for that, but the confirm* methods and the dialog handlers do not.
     */
    UploadingTasksAdapter adapter;
    /**
     * Receives selection changes from the adapter and drives the support action mode.
     * exitSelection is called after every bulk action and on page changes.
     */
    ShareCircleTransActivity.MultiSelectCallback multiSelectCallback;

    /**
     * The event's content is not read. Any page change simply leaves selection mode if the
     * callback has been built.
     */
    private void onTransEvent(TransPageChangedEvent event) {
        if (multiSelectCallback != null) {
            multiSelectCallback.exitSelection();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, final ViewGroup container) {
        // This subscription is made each time the view is created and is released by disposeAll in
        // onDestroyView, so recreated views do not pile up duplicate handlers.
        addDisposables(RxBus.getInstance().observe(TransPageChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TransPageChangedEvent>() {
                    @Override
                    public void accept(TransPageChangedEvent event) throws Exception {
                        onTransEvent(event);
                    }
                }));

        // The empty view is added before the RecyclerView, so the list draws on top of it. Which
        // one the user sees depends on the visibility that onViewReady gives the empty view.
        FrameLayout rootView = new FrameLayout(getBaseActivity());

        emptyView = inflater.inflate(R.layout.frame_empty_trans, container, false);
        rootView.addView(emptyView);

        final RecyclerView recyclerView = new RecyclerView(getBaseActivity());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        // Bottom padding of the tab host height, with clipToPadding off, lets the last rows scroll
        // up past the area that the tab bar covers.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_host_height));
        rootView.addView(recyclerView);

        adapter = new UploadingTasksAdapter(this);
        recyclerView.setAdapter(adapter);

        // The host must be a ShareCircleTransActivity, or this cast throws. The same callback
        // instance serves as the adapter's selection listener and as the action-mode callback.
        multiSelectCallback = new ShareCircleTransActivity.MultiSelectCallback(((ShareCircleTransActivity) getHostActivity()), adapter);
        adapter.setSelectionListener(multiSelectCallback);

        return rootView;
    }

    /**
     * Does nothing before the view is built. It switches the adapter into selection mode first,
     * then starts the action mode with the callback that already listens to the adapter.
     */
    public void startMultiSelect() {
        if (adapter != null) {
            adapter.setSelectionMode(true);
            ((AppCompatActivity) getHostActivity()).startSupportActionMode(multiSelectCallback);
        }
    }

    @Override
    public void onBind(final AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        // The type is the code that confirmStartTasks or confirmPauseTasks passed to setListener.
        // Dialogs of any other type get no button listeners.
        switch (dialog.getType()) {
            case 2024:
                viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without Wi-Fi, ask first unless transfers over mobile data are allowed
                        if (!NetworkUtils.isWifiConnected(getBaseActivity()) && !AccountPreferences.getInstance().isTransWithoutWifi()) {
                            new TransWithoutWifiDialog()
                                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                                        @Override
                                        public void onContinue() {
                                            startTasks();
                                        }
                                    })
                                    .showIn(getFragmentManager());
                        } else {
                            startTasks();
                        }
                    }

                    // When everything is selected, startAllCache is used instead of passing each
                    // selected item. Otherwise the selection is copied into a new list before the
                    // call.
                    private void startTasks() {
                        UiUtil.showShortToast("正在开始任务...");

                        if (adapter.isAllSelected()) {
                            BatchDeleter.startAllCache((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    // Reloads the list once the batch has been applied, so the
                                    // rows show their new state.
                                    UploadingTasksFragment.this.onViewReady();
                                }
                            });
                        } else {
                            ArrayList<MediaItem> cacheItems = new ArrayList<>();
                            cacheItems.addAll(adapter.getSelectedItems());
                            BatchDeleter.startSelectedCache((FragmentActivity) getHostActivity(), cacheItems, new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    UploadingTasksFragment.this.onViewReady();
                                }
                            });
                        }

                        // Selection mode ends and the dialog closes right away, before onComplete
                        // fires, so the reload happens later and is not tied to the click.
                        multiSelectCallback.exitSelection();

                        dialog.dismissAllowingStateLoss();
                    }
                });

                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            case 2025:
                viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtil.showShortToast("正在暂停任务...");

                        // Follows the same pattern as start: all-selected uses the bulk call, and
                        // a partial selection is copied into its own list.
                        if (adapter.isAllSelected()) {
                            BatchDeleter.pauseAllSyncItems((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    UploadingTasksFragment.this.onViewReady();
                                }
                            });
                        } else {
                            ArrayList<MediaItem> pendingItems = new ArrayList<>();
                            pendingItems.addAll(adapter.getSelectedItems());
                            BatchDeleter.pauseSelectedSyncItems((FragmentActivity) getHostActivity(), pendingItems, new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    UploadingTasksFragment.this.onViewReady();
                                }
                            });
                        }

                        multiSelectCallback.exitSelection();

                        dialog.dismissAllowingStateLoss();
                    }
                });

                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    public void confirmStartTasks() {
        // A dialog opens only when something is selected. Checking isAllSelected as well as the
        // selected items lets the all-selected state count even if getSelectedItems comes back
        // empty in that state.
        if (adapter.isAllSelected() || !adapter.getSelectedItems().isEmpty()) {
            SimpleAlertDialog.newInstance()
                    .setMessage("确定要开始这些任务吗")
                    .setConfirmText(R.string.confirm)
                    .setCancelText(R.string.cancel)
                    .setListener(this, 2024)
                    .show(getChildFragmentManager(), "dialog_pause_trans_task");
        } else {
            UiUtil.showShortToast("请选中要开始的任务");
        }
    }

    public void confirmPauseTasks() {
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

    public void confirmDeleteTasks() {
        if (adapter.isAllSelected() || !adapter.getSelectedItems().isEmpty()) {
            ((ShareCircleTransActivity) getHostActivity()).showDeleteDialog(false,
                    new TransTaskDeleteDialog.OnDeleteListener() {
                        @Override
                        public void onDelete(boolean deleteDesc) {
                            // The deleteDesc flag from the dialog is not read here. The choice
                            // between deleting all pending items and deleting only the selected
                            // ones rests only on isAllSelected.
                            if (adapter.isAllSelected()) {
                                BatchDeleter.deleteAllPending((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                    @Override
                                    public void onComplete() {
                                        UploadingTasksFragment.this.onViewReady();
                                    }
                                });
                            } else {
                                ArrayList<MediaItem> pendingItems = new ArrayList<>();
                                pendingItems.addAll(adapter.getSelectedItems());
                                BatchDeleter.deleteSelectedPending((FragmentActivity) getHostActivity(), pendingItems, new BatchDeleter.Callback2() {
                                    @Override
                                    public void onComplete() {
                                        UploadingTasksFragment.this.onViewReady();
                                    }
                                });
                            }

                            // Runs as soon as the delete is handed off, not in onComplete.
                            multiSelectCallback.exitSelection();
                        }
                    });

        } else {
            UiUtil.showShortToast("请选中要删除的任务");
        }
    }

    @Override
    public void onViewReady() {
        Logger2.log("传输页面", "准备查询");

        // The just(0) value is not used. It only seeds the chain so the database query runs on an
        // IO thread, and the result is handled on the main thread.
        Flowable.just(0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, PagedResult<MediaItem>>() {
                    @Override
                    public PagedResult<MediaItem> apply(Integer integer) throws Exception {
                        return UploadDbManager.getInstance()
                                .getUploadDao()
                                .listUnfinishedPage(100);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PagedResult<MediaItem>>() {
                    @Override
                    public void accept(PagedResult<MediaItem> result) throws Exception {
                        // The choice rests on result.total, not on the size of result.items. With
                        // zero, the adapter is cleared and the empty view shows; otherwise the
                        // total is passed to the adapter separately from the loaded items.
                        if (result.total == 0) {
                            emptyView.setVisibility(View.VISIBLE);

                            adapter.clear();
                        } else {
                            emptyView.setVisibility(View.GONE);

                            adapter.setTotalCount(result.total);
                            adapter.setItems(result.items);
                            adapter.notifyDataSetChanged();
                        }

                        Logger2.log("传输页面", "查询并更新页面完毕");
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if the view was never created.
        if (adapter != null) {
            adapter.unregister();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposal comes before super.onDestroyView, so the bus handler stops before the view is
        // torn down and cannot call exitSelection on a destroyed view.
        disposeAll();
        super.onDestroyView();
    }
}
