/*
 * Shows transfer records loaded from the transmitter's local store and drives bulk start, pause
 * and delete of the selected rows. startSelectedTasks and pauseSelectedTasks open a
 * SimpleAlertDialog with this fragment as listener and type 2024 or 2025, and onBind then attaches
 * confirm and cancel handlers for that type. deleteSelectedTasks goes through the host's delete
 * dialog instead. Every action passes the selection to BatchDeleter, exits selection at once, and
 * reloads through onViewReady when the BatchDeleter callback completes. The fields set in
 * createContentView are needed by the other methods, and the event subscription ends in
 * onDestroyView.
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
import com.wellelia.cloud.adapter.netdisk.transfer.DownloadingAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.event.PageChangedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.PagedResult;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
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
     * Placeholder for an empty store; it sits beneath the RecyclerView in the same FrameLayout and
     * is toggled by onViewReady from the reported total.
     */
    private View emptyView;

    /**
     * Shared by the adapter, as its selection listener, and by the support action mode; every
     * batch action and every PageChangedEvent calls its exitSelection.
     */
    TransmissionActivity.SelectionActionCallback actionModeCallback;
    /**
     * Null until createContentView; only enterActionMode and onDestroy guard against that, so the
     * start, pause and delete methods must not run earlier.
     */
    DownloadingAdapter adapter;

    /**
     * Reacts to PageChangedEvent. actionModeCallback is assigned later in createContentView than
     * the subscription, which is why null is checked.
     */
    private void onRefreshEvent(PageChangedEvent event) {
        if (actionModeCallback != null) {
            actionModeCallback.exitSelection();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {

        // Kept in the fragment's disposables so that onDestroyView can dispose it; events are
        // delivered on the main thread.
        addDisposables(RxBus.getInstance().observe(PageChangedEvent.class)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PageChangedEvent>() {
                    @Override
                    public void accept(PageChangedEvent event) throws Exception {
                        onRefreshEvent(event);
                    }
                }));

        FrameLayout rootView = new FrameLayout(getBaseActivity());
        // Not attached by the inflater; it is added to rootView first, so the RecyclerView added
        // afterwards is drawn above it.
        emptyView = inflater.inflate(R.layout.frame_empty_trans, container, false);
        rootView.addView(emptyView);

        RecyclerView recyclerView = new RecyclerView(getBaseActivity());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        // Reserves space for the tab host at the bottom; with clipToPadding off, rows still draw
        // into that space while scrolling but the last row can rise above it.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_host_height));
        rootView.addView(recyclerView);

        adapter = new DownloadingAdapter();
        recyclerView.setAdapter(adapter);

        // Casts the host to TransmissionActivity, which throws ClassCastException under any other
        // activity.
        actionModeCallback = new TransmissionActivity.SelectionActionCallback((TransmissionActivity) getHostActivity(), adapter);
        adapter.setSelectionListener(actionModeCallback);

        return rootView;
    }

    /**
     * No-op while the adapter is null; otherwise it switches the adapter to selection mode and
     * opens the action mode driven by actionModeCallback.
     */
    public void enterActionMode() {
        if (adapter != null) {
            adapter.setSelectionMode(true);
            ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
        }
    }

    @Override
    public void onBind(AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        // Type 2024 comes from startSelectedTasks and 2025 from pauseSelectedTasks; any other type
        // falls through without binding buttons.
        switch (dialog.getType()) {
            case 2024:
                viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wi-Fi or the account's no-Wi-Fi permission starts at once. Otherwise the
                        // start waits for TransWithoutWifiDialog's continue, and the confirm
                        // dialog remains shown since it is dismissed only inside startTasks.
                        if (NetworkUtils.isWifiConnected(getBaseActivity())
                                || AccountPreferences.getInstance().isTransWithoutWifi()) {
                            startTasks();
                        } else {
                            new TransWithoutWifiDialog()
                                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                                        @Override
                                        public void onContinue() {
                                            startTasks();
                                        }
                                    })
                                    .showIn(getFragmentManager());
                        }
                    }

                    // Sends the selection to BatchDeleter.startAllTasks or startSelectedTasks.
                    // The list reloads only from onComplete.
                    void startTasks() {
                        UiUtil.showShortToast("正在开始任务...");

                        // The all-selected flag wins over the item list; in the other branch the
                        // selected items are copied into a fresh list, so later selection changes
                        // do not alter what BatchDeleter was given.
                        if (adapter.isAllSelected()) {
                            BatchDeleter.startAllTasks((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        } else {
                            List<RemoteFileItem> selectedItems = new ArrayList<>();
                            selectedItems.addAll(adapter.getSelectedItems());
                            BatchDeleter.startSelectedTasks((FragmentActivity) getHostActivity(), selectedItems, new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        }

                        // Selection ends and the dialog is dismissed without waiting for
                        // BatchDeleter; the reload happens later in onComplete.
                        actionModeCallback.exitSelection();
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
            // Confirming a pause skips the Wi-Fi check and otherwise mirrors the start branch.
            case 2025:
                viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtil.showShortToast("正在暂停任务...");

                        if (adapter.isAllSelected()) {
                            BatchDeleter.pauseAllRecords((FragmentActivity) getHostActivity(), new BatchDeleter.Callback2() {
                                @Override
                                public void onComplete() {
                                    onViewReady();
                                }
                            });
                        } else {
                            List<RemoteFileItem> selectedItems = new ArrayList<>();
                            selectedItems.addAll(adapter.getSelectedItems());
                            BatchDeleter.pauseSelectedRecords((FragmentActivity) getHostActivity(), selectedItems, new BatchDeleter.Callback2() {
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
                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    public void startSelectedTasks() {
        // Nothing selected, and not all selected, means only a toast is shown and no dialog opens.
        if (!adapter.isAllSelected() && adapter.getSelectedItems().isEmpty()) {
            UiUtil.showShortToast("请选中要开始的任务");
            return;
        }

        // Shown in the child fragment manager with this fragment as listener and type 2024, so
        // onBind supplies the start handler.
        SimpleAlertDialog.newInstance()
                .setMessage("确定要开始这些任务吗")
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setListener(this, 2024)
                .show(getChildFragmentManager(), "dialog_start_trans_task");
    }

    public void pauseSelectedTasks() {
        if (!adapter.isAllSelected() && adapter.getSelectedItems().isEmpty()) {
            UiUtil.showShortToast("请选中要暂停的任务");
            return;
        }

        // Same guard and dialog as startSelectedTasks, but with type 2025, so onBind binds the
        // pause handler.
        SimpleAlertDialog.newInstance()
                .setMessage("确定要暂停这些任务吗")
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setListener(this, 2025)
                .show(getChildFragmentManager(), "dialog_pause_trans_task");
    }

    /**
     * After the same selection guard, it asks the host to show its delete dialog; the chosen
     * includeRemoteFile flag is passed through to the BatchDeleter call.
     */
    public void deleteSelectedTasks() {
        if (!adapter.isAllSelected() && adapter.getSelectedItems().isEmpty()) {
            UiUtil.showShortToast("请选中要删除的任务");
            return;
        }

        ((TransmissionActivity) getHostActivity()).showDeleteDialog(true, new TransTaskDeleteDialog.OnDeleteListener() {
            @Override
            public void onDelete(boolean includeRemoteFile) {
                if (adapter.isAllSelected()) {
                    BatchDeleter.deleteAllItems((FragmentActivity) getHostActivity(), includeRemoteFile, new BatchDeleter.Callback2() {
                        @Override
                        public void onComplete() {
                            onViewReady();
                        }
                    });
                } else {
                    List<RemoteFileItem> selectedItems = new ArrayList<>();
                    selectedItems.addAll(adapter.getSelectedItems());
                    BatchDeleter.deleteSelectedItems((FragmentActivity) getHostActivity(), includeRemoteFile, selectedItems, new BatchDeleter.Callback2() {
                        @Override
                        public void onComplete() {
                            onViewReady();
                        }
                    });
                }

                // Leaves selection mode as soon as the delete is dispatched; the list refresh
                // follows in onComplete.
                actionModeCallback.exitSelection();
            }
        });
    }

    /**
     * Loads through loadPage(100) on an io thread and applies the result on the main thread; the
     * emitted 0 only starts the chain.
     */
    @Override
    public void onViewReady() {

        Flowable.just(0).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, PagedResult<RemoteFileItem>>() {
                    @Override
                    public PagedResult<RemoteFileItem> apply(Integer nouseInt) throws Exception {
                        return Transmitter.getInstance().getLocalStore().loadPage(100);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PagedResult<RemoteFileItem>>() {
                    @Override
                    public void accept(PagedResult<RemoteFileItem> pagedResult) throws Exception {
                        // With a total of zero the adapter is cleared and the empty view is shown.
                        // Otherwise the view is hidden, and the total and the items are set before
                        // a full notifyDataSetChanged.
                        if (pagedResult.total == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            adapter.clear();
                            return;
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                        adapter.setTotalCount(pagedResult.total);
                        adapter.setItems(pagedResult.items);
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed load leaves the list as it is.
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against the adapter never having been created when the view was not built.
        if (adapter != null) {
            adapter.unregisterListener();
        }
    }

    @Override
    public void onDestroyView() {
        // Ends the PageChangedEvent subscription before the view is torn down.
        disposeAll();
        super.onDestroyView();
    }
}
