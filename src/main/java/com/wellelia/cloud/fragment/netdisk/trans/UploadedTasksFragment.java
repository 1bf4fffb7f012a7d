/*
 * Shows the completed-upload task list of the transfer screen and handles starting, pausing and
 * deleting the tasks the user selects in it. createContentView builds the layout, links a
 * CompletedUploadAdapter with a TransmissionActivity.SelectionActionCallback, and subscribes to
 * PageChangedEvent so that page changes end selection mode. Each batch action goes through
 * BatchDeleter, and its completion callback calls onViewReady. onViewReady reloads the list from
 * the transfer task store on an IO thread and applies it on the main thread. The adapter and
 * callback exist only after createContentView, and deleteTasks and the dialog handlers use them
 * without a null check.
 */
package com.wellelia.cloud.fragment.netdisk.trans;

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
import com.wellelia.cloud.activity.netdisk.TransmissionActivity;
import com.wellelia.cloud.adapter.netdisk.transfer.CompletedUploadAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.event.PageChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.ui.BatchDeleter;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

public class UploadedTasksFragment extends BaseFragment {
    /**
     * Placeholder shown when the store reports zero tasks; it lies beneath the RecyclerView in the
     * same FrameLayout.
     */
    private View emptyView;
    /**
     * The adapter holds the selection state that every batch action reads; the callback receives
     * its selection changes and ends selection once an action has been issued.
     */
    CompletedUploadAdapter adapter;
    TransmissionActivity.SelectionActionCallback actionModeCallback;

    /**
     * Registers the PageChangedEvent subscription through addDisposables, so onDestroyView can
     * drop it, then builds the view tree and the selection wiring.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        addDisposables(RxBus.getInstance().observe(PageChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PageChangedEvent>() {
                    @Override
                    public void accept(PageChangedEvent taskEvent) throws Exception {
                        onTaskEvent(taskEvent);
                    }
                }));
        // The empty view is added first, so the RecyclerView draws above it; onViewReady switches
        // only the empty view's visibility.
        FrameLayout root = new FrameLayout(getBaseActivity());
        emptyView = inflater.inflate(R.layout.frame_empty_trans, parent, false);
        root.addView(emptyView);
        // Change animations are turned off so that item change notifications rebind rows in place
        // instead of cross-fading the old and new content.
        RecyclerView contentView = new RecyclerView(getBaseActivity());
        ((SimpleItemAnimator) contentView.getItemAnimator()).setSupportsChangeAnimations(false);
        contentView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        contentView.setHasFixedSize(true);
        // With clipping off, the bottom padding, equal to the tab host height, lets the last row
        // scroll clear of the tab bar while rows still draw into the padded area.
        contentView.setClipToPadding(false);
        contentView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_host_height));
        root.addView(contentView);

        adapter = new CompletedUploadAdapter();
        contentView.setAdapter(adapter);
        // The host must be a TransmissionActivity or this cast throws. The callback is given the
        // adapter and is also registered as the adapter's selection listener, so the two are
        // linked both ways.
        actionModeCallback = new TransmissionActivity.SelectionActionCallback((TransmissionActivity) getHostActivity(), adapter);
        adapter.setSelectionListener(actionModeCallback);
        return root;
    }

    /**
     * Enters multi-select by turning on the adapter's selection mode and starting a support action
     * mode driven by the same callback. It does nothing before the view exists, and the host must
     * be an AppCompatActivity.
     */
    public void startActionMode() {
        if (adapter != null) {
            adapter.setSelectionMode(true);
            ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
        }
    }

    /**
     * Binds the buttons of a BaseAlarmDialog that has this fragment as its listener. On type 2024,
     * confirm starts the selected tasks; on type 2025, it pauses them. Any other type leaves the
     * buttons unbound. In both cases the cancel button only dismisses the dialog.
     */
    @Override
    public void onBind(AlarmViewHelper holder, BaseAlarmDialog dialog) {
        switch (dialog.getType()) {
            case 2024: {
                holder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starting proceeds at once on Wi-Fi, or when the account preference
                        // allows transfers without Wi-Fi. Otherwise a TransWithoutWifiDialog asks
                        // first, and this dialog stays open until its continue callback runs
                        // startSelected, which dismisses it. If the user never continues, nothing
                        // starts.
                        boolean continueTask = NetworkUtils.isWifiConnected(getBaseActivity()) || AccountPreferences.getInstance().isTransWithoutWifi();
                        if (continueTask) {
                            startSelected();
                        } else {
                            new TransWithoutWifiDialog()
                                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                                        @Override
                                        public void onContinue() {
                                            startSelected();
                                        }
                                    }).showIn(getFragmentManager());
                        }
                    }

                    // Reached from both the direct path and the Wi-Fi prompt. When everything is
                    // selected, one call covers all uploads. Otherwise the current selection is
                    // copied into a new list for BatchDeleter. Selection ends and the dialog
                    // closes as soon as the request is issued, without waiting for onComplete.
                    private void startSelected() {
                        UiUtil.showShortToast("正在开始任务...");
                        if (adapter.isAllSelected()) {
                            BatchDeleter.startAllUploads((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        } else {
                            ArrayList taskIds = new ArrayList<>();
                            taskIds.addAll(adapter.getSelectedItems());
                            BatchDeleter.startSelectedUploads((FragmentActivity) getHostActivity(), taskIds, new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        }
                        actionModeCallback.exitSelection();
                        // dismissAllowingStateLoss avoids the IllegalStateException a plain
                        // dismiss throws if the click lands after the host has saved its state.
                        dialog.dismissAllowingStateLoss();
                    }
                });
                holder.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            }
            case 2025: {
                holder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same all-or-selected split as starting, but there is no Wi-Fi check
                        // before pausing.
                        UiUtil.showShortToast("正在暂停任务...");
                        if (adapter.isAllSelected()) {
                            BatchDeleter.pauseAllMedia((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        } else {
                            ArrayList taskIds = new ArrayList<>();
                            taskIds.addAll(adapter.getSelectedItems());
                            BatchDeleter.pauseSelectedMedia((FragmentActivity) getHostActivity(), taskIds, new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        }
                        actionModeCallback.exitSelection();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                holder.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            }
        }
    }

    /**
     * 删除任务
     */
    public void deleteTasks() {
        // Proceeds if everything is selected or at least one item is; with nothing selected, only
        // a toast appears. onDelete picks the all or selected batch delete, reloads the list on
        // completion, and ends selection right after issuing it.
        if (adapter.isAllSelected() || !adapter.getSelectedItems().isEmpty()) {
            ((TransmissionActivity) getHostActivity()).showDeleteDialog(false, new TransTaskDeleteDialog.OnDeleteListener() {
                @Override
                public void onDelete(boolean deleteRemote) {
                    if (adapter.isAllSelected()) {
                        BatchDeleter.deleteAllUploadItems((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                            @Override
                            public void onComplete() {
                                onViewReady();
                            }
                        });
                    } else {
                        ArrayList taskIds = new ArrayList<>();
                        taskIds.addAll(adapter.getSelectedItems());
                        BatchDeleter.deleteSelectedUploadItems((FragmentActivity) getHostActivity(), taskIds, new BatchDeleter.Callback2() {
                            @Override
                            public void onComplete() {
                                onViewReady();
                            }
                        });
                    }
                    actionModeCallback.exitSelection();
                }
            });
        } else {
            UiUtil.showShortToast("请选中要删除的任务");
        }
    }

    @Override
    public void onViewReady() {
        Logger2.log("传输页面", "准备查询");
        // The value 0 only triggers the chain and is ignored. The store query runs on an IO
        // thread, and the result is delivered on the main thread because the views and adapter
        // must be touched there.
        Flowable.just(Integer.valueOf(0))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, PagedResult<LocalFileItem>>() {
                    @Override
                    public PagedResult<LocalFileItem> apply(Integer integer) throws Exception {
                        return Transmitter.getInstance().getTaskStore()
                                .loadPage(100);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PagedResult<LocalFileItem>>() {
                    @Override
                    public void accept(PagedResult<LocalFileItem> result) throws Exception {
                        // A total of zero shows the empty view and clears the adapter. Otherwise
                        // the empty view is hidden, the adapter receives the total count and the
                        // item list separately, and then it rebinds every row.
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

    /**
     * Any PageChangedEvent event ends selection mode. The null check covers an event arriving before
     * createContentView() assigns the callback.
     */
    private void onTaskEvent(PageChangedEvent taskEvent) {
        if (actionModeCallback != null) {
            actionModeCallback.exitSelection();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the adapter's listener. The null check covers a fragment destroyed before
        // createContentView ever ran.
        super.onDestroy();
        if (adapter != null) {
            adapter.unregisterListener();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing before the superclass call stops bus events from reaching onTaskEvent once the
        // view is torn down, and pairs with the addDisposables call in createContentView.
        disposeAll();
        super.onDestroyView();
    }
}
