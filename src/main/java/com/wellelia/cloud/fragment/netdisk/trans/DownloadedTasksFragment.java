/*
 * Lists transfer records read from the transmitter's local store and lets the user select rows and
 * start, pause or delete them in bulk. createContentView builds the layout, creates the adapter
 * and the SelectionActionCallback, and subscribes to PageChangedEvent. It must run before
 * enterActionMode, onBind or deleteSelectedTasks, which use those fields. Each batch action hands
 * the selection to BatchDeleter, leaves selection mode at once, and calls onViewReady from the
 * completion callback to reload the list. disposeAll in onDestroyView ends the event subscription,
 * and onDestroy unregisters the adapter's listener.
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
import com.wellelia.cloud.adapter.netdisk.transfer.CompletedAdapter;
import com.wellelia.cloud.bus.RxBus;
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

public class DownloadedTasksFragment extends BaseFragment implements BaseAlarmDialog.OnBindListener {

    /**
     * Empty-state view that shares the root FrameLayout with the list; onViewReady makes it
     * visible when the store reports a total of zero and hides it otherwise.
     */
    private View emptyView;

    /**
     * Serves both as the adapter's selection listener and as the action-mode callback;
     * exitSelection is called after every batch action and on each PageChangedEvent. It stays null
     * until createContentView runs.
     */
    TransmissionActivity.SelectionActionCallback actionModeCallback;
    /**
     * Assigned in createContentView; enterActionMode and onDestroy check it for null, while the
     * dialog handlers and deleteSelectedTasks assume it is already set.
     */
    CompletedAdapter adapter;

    /**
     * Runs for each PageChangedEvent. The subscription is made before actionModeCallback is
     * assigned in createContentView, so the field can still be null here.
     */
    private void onRefreshEvent(PageChangedEvent event) {
        if (actionModeCallback != null) {
            actionModeCallback.exitSelection();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {

        // Registered through addDisposables so that disposeAll in onDestroyView ends it; observeOn
        // moves delivery to the main thread, so onRefreshEvent runs there whatever thread posts
        // the event.
        addDisposables(RxBus.getInstance().observe(PageChangedEvent.class)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PageChangedEvent>() {
                    @Override
                    public void accept(PageChangedEvent event) throws Exception {
                        onRefreshEvent(event);
                    }
                }));

        FrameLayout rootView = new FrameLayout(getBaseActivity());
        // Inflated with attachToRoot false and added by hand; because it is added before the
        // RecyclerView, the list is drawn on top of it inside the FrameLayout.
        emptyView = inflater.inflate(R.layout.frame_empty_trans, container, false);
        rootView.addView(emptyView);

        RecyclerView recyclerView = new RecyclerView(getBaseActivity());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        // Bottom padding equal to the tab host height, together with clipToPadding false above,
        // lets the last rows scroll up clear of the tabs while rows still draw inside the padded
        // strip.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_host_height));
        rootView.addView(recyclerView);

        adapter = new CompletedAdapter();
        recyclerView.setAdapter(adapter);

        // The host must be a TransmissionActivity, or this cast throws ClassCastException.
        actionModeCallback = new TransmissionActivity.SelectionActionCallback((TransmissionActivity) getHostActivity(), adapter);
        adapter.setSelectionListener(actionModeCallback);

        return rootView;
    }

    /**
     * Turns on the adapter's selection mode and starts the support action mode with the shared
     * callback; before createContentView the adapter is null and the call does nothing.
     */
    public void enterActionMode() {
        if (adapter != null) {
            adapter.setSelectionMode(true);
            ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
        }
    }

    @Override
    public void onBind(AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        // Wires the dialog's buttons by type: 2024 starts the selection, 2025 pauses it, and any
        // other type gets no listeners at all.
        switch (dialog.getType()) {
            case 2024:
                viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts at once on Wi-Fi or when the account allows transfers without it.
                        // Otherwise startTasks runs only if the user continues in
                        // TransWithoutWifiDialog, and this dialog stays open until then because
                        // only startTasks dismisses it.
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

                    // Passes the selection to BatchDeleter.startAllTasks or startSelectedTasks,
                    // then refreshes the list from onComplete.
                    void startTasks() {
                        UiUtil.showShortToast("正在开始任务...");

                        // When everything is selected, the All variant is used instead of the item
                        // list; otherwise the selection is copied into a new list before
                        // exitSelection below runs.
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

                        // Selection mode ends and the dialog closes right away; only the list
                        // reload waits for onComplete.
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
            // Pause follows the same pattern as start but has no Wi-Fi check.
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

    /**
     * Shows only a toast when neither all nor any item is selected. Otherwise the host's delete
     * dialog reports whether to include the remote file, and the matching BatchDeleter call runs.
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

                // Runs right after the delete is handed to BatchDeleter, before onComplete reloads
                // the list.
                actionModeCallback.exitSelection();
            }
        });
    }

    /**
     * Reads a page from the local store through peekPage(100) on an io thread and applies it on
     * the main thread; the 0 emitted by just only triggers the chain and is ignored.
     */
    @Override
    public void onViewReady() {

        Flowable.just(0).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Integer, PagedResult<RemoteFileItem>>() {
                    @Override
                    public PagedResult<RemoteFileItem> apply(Integer nouseInt) throws Exception {
                        return Transmitter.getInstance().getLocalStore().peekPage(100);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PagedResult<RemoteFileItem>>() {
                    @Override
                    public void accept(PagedResult<RemoteFileItem> pagedResult) throws Exception {
                        // A total of zero clears the adapter and shows the empty view. Otherwise
                        // the empty view is hidden, and total and items are set separately before
                        // notifyDataSetChanged redraws every row.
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
        // The adapter is null if createContentView never ran, so the listener is unregistered only
        // when the adapter exists.
        if (adapter != null) {
            adapter.unregisterListener();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing first ends the PageChangedEvent subscription before the view is torn down.
        disposeAll();
        super.onDestroyView();
    }
}
