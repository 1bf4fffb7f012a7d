/*
 * Shows a progress dialog for deleting, copying or moving a list of netdisk entries and drives
 * that task on the server through to a final message. One task uuid ties the run together: the
 * entries are sent in slices of 500 on an io thread, and then the dialog queries the task on the
 * main thread, waiting 1000 ms after each unfinished reply, until the task is over, the server
 * returns a non-zero code or a request fails. An int status carries the flow through its states (0
 * waits for delete confirmation, 1 sends batches, 2 polls, 3 shows the result) and is saved with
 * the instance state, so onCreateDialog rebuilds the matching view and onStart resumes sending or
 * polling. Subclasses supply the operation type and the texts. When the int argument
 * "bundle_key_from" is 2, requests go through NetdiskFileApi with the id and keys from the passed
 * data bean instead of the default Retrofit client.
 */
package com.wellelia.cloud.dialog.netdisk;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.localdb.CloudFileHelper;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskFileOperationBean;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.FileOperation;
import com.wellelia.cloud.event.FileOperationStartEvent;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.file.request.PathCopyRequest;
import com.wellelia.cloud.retrofit.file.request.PathDeleteRequest;
import com.wellelia.cloud.retrofit.file.request.PathMoveRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Base dialog that subclasses give an operation type and the wording for progress, result and
 * destination labels. Callers set the file list, paths, an optional uuid and listeners before
 * showing it.
 */
public abstract class FileBaseOperationDialog extends BaseDialogFragment {

    /**
     * The running batch send, disposed in onStop; the Hide path in ButtonClickHandler clears this
     * reference.
     */
    private Disposable batchSubscription;
    /**
     * The latest status query, kept so onStop can dispose it.
     */
    private Disposable statusSubscription;

    /**
     * Notified when the user taps delete in the confirmation state, before the operation starts.
     */
    private OnDialogFragmentButtonClickListener dismissListener;
    /**
     * Built in onCreateDialog only for the delete confirmation state; its false return keeps the
     * dialog open while it switches to progress.
     */
    private OnDialogFragmentButtonClickListener deleteConfirmListener;
    private int fromType;//2:调用硬件接口
    /**
     * Read from the "dataBean" argument; only its first hardware entry is used, for the id and key
     * pair sent when fromType is 2.
     */
    private FileList.DataBean fileData;

    /**
     * Flow state: 0 waits for delete confirmation, 1 sends batches, 2 polls the task, 3 shows the
     * final message.
     */
    private int status = 1;
    /**
     * Set only by showInfo; restoreState uses it to pick the success or failure view after
     * recreation.
     */
    private boolean isSuccess = false;
    /**
     * Whether the detail panel with source, destination, remaining count and time is open; the
     * current-file row toggles it in state 2.
     */
    private boolean detailExpanded = false;

    private TextView titleTv;
    private TextView messageTv;
    private LinearLayout infoLayout;
    private TextView progressTv;
    private ProgressBar progressBar;
    private TextView speedTv;
    private TextView currentFileTv;
    private ImageView detailOpenImage;
    private RelativeLayout detailInfoLayout;
    private TextView srcTv;
    private TextView destTitleTv;
    private TextView destTv;
    private TextView countTv;
    private TextView timeTv;
    private TextView confirmBtn;
    private TextView cancelBtn;

    /**
     * Entries to operate on; each batch takes up to 500 consecutive items. It must be non-null
     * when sending starts, because its size is read without a check.
     */
    private List<GetFileList.CloudFileBean> fileList;
    private String srcPath;
    private String targetPath;
    /**
     * Task id shared by every batch, status query, cancel request and FileOperation event of one
     * run; a preset value makes the dialog start by polling that task.
     */
    private String uuid;

    /**
     * Latest task report from the server; it drives the progress and detail views and is kept in
     * the saved state.
     */
    private NetdiskFileOperationBean currentBean;

    /**
     * Gets confirm taps in the result state, where its return value decides whether the dialog
     * closes; it is also notified on Hide, where its result does not affect closing.
     */
    private OnDialogFragmentButtonClickListener confirmListener;
    private OnDialogFragmentButtonClickListener cancelListener;

    // 2: delete, 0 or 3: copy, otherwise: move
    public abstract int getOperationType();

    /**
     * Turns a whole-number percent string, such as "0" or "42", into the progress label text.
     */
    public abstract String formatPercent(String percent);

    /**
     * Base text of the final message; showInfo appends any server description on a second line.
     */
    public abstract String getSuccessMessage();

    /**
     * Base text of the failure message; showError appends the error text on a second line.
     */
    public abstract String getFailureMessage();

    /**
     * Label placed above the destination in the detail panel; deletes hide that row, so it is not
     * used for them.
     */
    public abstract String getDestTitle();

    public void setDismissListener(OnDialogFragmentButtonClickListener listener) {
        this.dismissListener = listener;
    }

    public void setFileList(List<GetFileList.CloudFileBean> fileList) {
        this.fileList = fileList;
    }

    public void setConfirmListener(OnDialogFragmentButtonClickListener listener) {
        this.confirmListener = listener;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public void setCancelListener(OnDialogFragmentButtonClickListener listener) {
        this.cancelListener = listener;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Releases and drops both listeners after the dialog is dismissed, so a later dismissal does
     * nothing more to them.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (confirmListener != null) {
            confirmListener.release();
            confirmListener = null;
        }
        if (cancelListener != null) {
            cancelListener.release();
            cancelListener = null;
        }
    }

    /**
     * Reads the fromType and data bean arguments on every creation, then either restores the saved
     * flow state or starts a fresh one, inflates the layout and shows the view that matches
     * status.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            fromType = getArguments().getInt("bundle_key_from", 0);
            fileData = getArguments().getParcelable("dataBean");
        }
        // After recreation all run state comes from the bundle, so the uuid and the last server
        // report survive and onStart carries on with the same task.
        if (savedInstanceState != null) {
            status = savedInstanceState.getInt("status");
            isSuccess = savedInstanceState.getBoolean("is_success");
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            srcPath = savedInstanceState.getString("src_path");
            targetPath = savedInstanceState.getString("target_path");
            uuid = savedInstanceState.getString("uuid");
            currentBean = savedInstanceState.getParcelable("current_bean");
            confirmListener = savedInstanceState.getParcelable("confirm_listener");
            cancelListener = savedInstanceState.getParcelable("cancel_listener");
        } else {
            // A fresh delete asks for confirmation first; copy and move begin sending as soon as
            // the dialog starts.
            if (getOperationType() == 2) {
                status = 0;
            } else {
                status = 1;
            }
            // Without a preset uuid, a new random one names this run. A preset uuid means the task
            // already exists on the server, so status jumps to 2 and only polling happens; a
            // delete then skips confirmation as well.
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
            } else {
                status = 2;
            }
            isSuccess = false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_netdisk_file_operation, null);
        view.findViewById(R.id.button_divider).setVisibility(View.VISIBLE);
        titleTv = view.findViewById(R.id.title_tv);
        messageTv = view.findViewById(R.id.message_tv);
        infoLayout = view.findViewById(R.id.info_layout);
        progressTv = view.findViewById(R.id.progress_tv);
        progressBar = view.findViewById(R.id.progress_bar);
        speedTv = view.findViewById(R.id.speed_tv);
        LinearLayout currentFileLayout = view.findViewById(R.id.current_file_layout);
        currentFileTv = view.findViewById(R.id.current_file_tv);
        detailOpenImage = view.findViewById(R.id.detail_info_open_image);
        detailInfoLayout = view.findViewById(R.id.detail_info_layout);
        srcTv = view.findViewById(R.id.src_tv);
        destTitleTv = view.findViewById(R.id.dest_title_tv);
        destTv = view.findViewById(R.id.dest_tv);
        countTv = view.findViewById(R.id.count_tv);
        timeTv = view.findViewById(R.id.time_tv);
        confirmBtn = view.findViewById(R.id.confirm_btn);
        cancelBtn = view.findViewById(R.id.cancel_btn);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        currentFileLayout.setOnClickListener(new ButtonClickHandler());
        messageTv.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmBtn.setVisibility(View.VISIBLE);
        confirmBtn.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmBtn.setOnClickListener(new ButtonClickHandler());
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        cancelBtn.setOnClickListener(new ButtonClickHandler());
        ViewUtil.setSelectableBackground(confirmBtn, cancelBtn, currentFileLayout);
        // State 0 turns the same layout into a confirmation prompt with a delete button.
        if (status == 0) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(R.string.tip);
            messageTv.setVisibility(View.VISIBLE);
            messageTv.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.text_black, null));
            messageTv.setText(R.string.confirm_to_delete);
            confirmBtn.setText(R.string.delete);
            // Tapping delete notifies dismissListener and starts the run in place. It returns
            // false so ButtonClickHandler keeps the dialog open.
            deleteConfirmListener = new OnDialogFragmentButtonClickListener() {
                @Override
                public boolean onButtonClick(View v) {
                    if (dismissListener != null) {
                        dismissListener.onButtonClick(v);
                    }
                    restartOperation();
                    return false;
                }
            };
            cancelBtn.setText(R.string.cancel);
        } else if (status == 1 || status == 2) {
            // States 1 and 2 open on the progress view: zeros for status 1, the restored report
            // for status 2.
            updateProgressView();
        } else {
            // State 3 after recreation shows the stored outcome again.
            restoreState();
        }
        return alertDialog;
    }

    /**
     * Saves every value that onCreateDialog reads back from savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("status", status);
        outState.putBoolean("is_success", isSuccess);
        // The cast requires setFileList to have been given an ArrayList or null; any other List
        // type throws here.
        outState.putParcelableArrayList("file_list", (ArrayList<? extends Parcelable>) fileList);
        if (srcPath != null) {
            outState.putString("src_path", srcPath);
        }
        outState.putString("target_path", targetPath);
        outState.putString("uuid", uuid);
        if (currentBean != null) {
            outState.putParcelable("current_bean", currentBean);
        }
        if (confirmListener != null) {
            outState.putParcelable("confirm_listener", confirmListener);
        }
        if (cancelListener != null) {
            outState.putParcelable("cancel_listener", cancelListener);
        }
    }

    /**
     * Runs each time the dialog starts: state 1 sends the batches, state 2 resumes polling, state
     * 0 waits for the delete tap and state 3 does nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (status == 0) {
            // 等待用户选择
        } else if (status == 1) {
            dispatchOperation();
        } else if (status == 2) {
            checkStatus();
        }
    }

    /**
     * Starts a run from the delete confirmation: posts FileOperationStartEvent, switches to state
     * 1 with its zeroed progress view, then sends.
     */
    private void restartOperation() {
        RxBus.getInstance().post(new FileOperationStartEvent());
        status = 1;
        updateProgressView();
        dispatchOperation();
    }

    /**
     * Sends through NetdiskFileApi when fromType is 2, otherwise through the default Retrofit
     * client.
     */
    private void dispatchOperation() {
        if (fromType == 2) {
            runBatchWithHardwareId();
        } else {
            runBatch();
        }
    }

    /**
     * Sends the list in batches of 500 through NetdiskFileApi, one request at a time on an io
     * thread, and then moves to polling on the main thread. Only the delete type builds and sends
     * a request here.
     */
    private void runBatchWithHardwareId() {
        final List<String> folderPaths = new ArrayList<>();
        // With no data bean nothing is sent and status stays 1.
        if (fileData == null) return;
        // The id and both keys come from the first hardware entry; an empty hardware list throws
        // here.
        String hardwareId = this.fileData.getHardware_id().get(0).getHardware_id();
        String prikey = this.fileData.getHardware_id().get(0).getPrikey();
        String pubkey = this.fileData.getHardware_id().get(0).getPubkey();
        batchSubscription = Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        // The semaphore starts with no permits, so each acquire below waits until
                        // a request callback releases one.
                        Semaphore semaphore = new Semaphore(0);
                        // The batch count is the size divided by 500, rounded up. For example,
                        // 1201 entries give ceil(2.402) = 3 batches, covering indexes 0..499,
                        // 500..999 and 1000..1200. An empty list gives 0 batches and goes straight
                        // to polling.
                        int totalBatch = (int) Math.ceil(fileList.size() * 1.0 / 500.0);
                        for (int currentBatch = 0; currentBatch < totalBatch; currentBatch++) {//分批操作
                            folderPaths.clear();
                            List<GetFileList.CloudFileBean> currentBatchList = new ArrayList<>();
                            // Copies indexes from currentBatch*500 up to the next multiple of 500
                            // or the end of the list, and also collects the full paths of folder
                            // entries.
                            for (int i = currentBatch * 500; i < (currentBatch + 1) * 500 && fileList.size() > i; i++) {//每批构建数据
                                if (MediaTypes.fromCategory(fileList.get(i).getCategory()) == MediaTypes.MediaType.folder) {
                                    folderPaths.add(fileList.get(i).getFullPath());
                                }
                                currentBatchList.add(fileList.get(i));
                            }
                            if (getOperationType() == 2) {
                                com.wellelia.cloud.retrofit.request2.DeleteRequest deleteRequest = new com.wellelia.cloud.retrofit.request2.DeleteRequest(hardwareId, pubkey, prikey, srcPath, currentBatchList, uuid, currentBatch, totalBatch);
                                // The session goes as a PHPSESSID cookie value. Each request
                                // carries the batch index and total, so all batches belong to the
                                // one uuid.
                                NetdiskFileApi.getInstance().operateFile("PHPSESSID=" + BackupPreferences.getInstance().getUserSession(), deleteRequest).subscribe(new Consumer<NetdiskFileOperationBean>() {
                                    @Override
                                    public void accept(NetdiskFileOperationBean fileOperationBean) throws Exception {
                                        if (getOperationType() != 0) {
                                            getOperationType();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    // Both the error and the completion callback release the
                                    // permit, so a failed batch does not block the next one.
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        semaphore.release();
                                    }
                                }, new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        semaphore.release();
                                    }
                                });
                            } else if (getOperationType() != 0) {
                                getOperationType();
                            }
                            Logger2.info("FileOperation: batch(" + currentBatch + ") total(" + totalBatch + ")");
                            // Waits for the release from the delete request's callback before
                            // building the next batch.
                            semaphore.acquire();
                        }
                        return true;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            // Once every batch has been sent, status becomes 2 and polling begins on the main
            // thread.
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                status = 2;
                checkStatus();
            }
        }, new Consumer<Throwable>() {
            // Any exception while sending cancels the task on the server and, if the fragment is
            // still attached, shows the failure message.
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                cancelOperation();
                if (!isAdded()) {
                    return;
                }
                showFailure();
            }
        });
    }

    /**
     * Uses the same batching as runBatchWithHardwareId, but through the default Retrofit client
     * and with the request type chosen from getOperationType.
     */
    private void runBatch() {
        final List<String> folderPaths = new ArrayList<>();
        batchSubscription = Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        Semaphore semaphore = new Semaphore(0);
                        int totalBatch = (int) Math.ceil(fileList.size() * 1.0 / 500.0);
                        for (int currentBatch = 0; currentBatch < totalBatch; currentBatch++) {//分批操作
                            folderPaths.clear();
                            List<GetFileList.CloudFileBean> currentBatchList = new ArrayList<>();
                            for (int i = currentBatch * 500; i < (currentBatch + 1) * 500 && fileList.size() > i; i++) {//每批构建数据
                                if (MediaTypes.fromCategory(fileList.get(i).getCategory()) == MediaTypes.MediaType.folder) {
                                    folderPaths.add(fileList.get(i).getFullPath());
                                }
                                currentBatchList.add(fileList.get(i));
                            }
                            // Type 2 sends a delete, 0 and 3 send a copy to targetPath, and any
                            // other value sends a move to targetPath.
                            DeviceRequest request;
                            if (getOperationType() == 2) {
                                request = new PathDeleteRequest(srcPath, currentBatchList, uuid, currentBatch, totalBatch);
                            } else if (getOperationType() != 0 && getOperationType() != 3) {
                                request = new PathMoveRequest(srcPath, targetPath, currentBatchList, uuid, currentBatch, totalBatch);
                            } else {
                                request = new PathCopyRequest(srcPath, targetPath, currentBatchList, uuid, currentBatch, totalBatch);
                            }
                            Logger2.info("FileOperation: batch(" + currentBatch + ") total(" + totalBatch + ")");
                            // onFinish releases the permit whatever the outcome, so the loop also
                            // moves on after a failed batch.
                            RetrofitClient.getDefault().execute(null, request, new BaseCallback() {
                                @Override
                                public void onFinish() {
                                    semaphore.release();
                                }

                                @Override
                                public void onSuccess(BaseResponse response) {
                                    // For every type except copy (0 or 3), a successful batch
                                    // removes the local records of its folder paths through
                                    // CloudFileHelper; this includes deletes. folderPaths still
                                    // holds this batch, because the next clear waits for the
                                    // permit.
                                    if (getOperationType() != 0 && getOperationType() != 3) {
                                        CloudFileHelper.deleteFiles(folderPaths);
                                    }
                                }
                            });
                            // Blocks until the callback's onFinish releases the permit. The next
                            // batch is built only after that.
                            semaphore.acquire();
                        }
                        return true;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            // As on the other path, finishing all batches switches to state 2 and starts polling.
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                status = 2;
                checkStatus();
            }
        }, new Consumer<Throwable>() {
            // A send failure cancels the task and shows the failure if the fragment is still
            // attached.
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                cancelOperation();
                if (!isAdded()) {
                    return;
                }
                showFailure();
            }
        });
    }

    /**
     * Makes one status query; each unfinished reply schedules the next call, which forms the
     * polling loop.
     */
    private void checkStatus() {
        if (fromType == 2) {
            queryStatusWithHardware();
        } else {
            queryStatus();
        }
    }

    /**
     * Queries the delete task through NetdiskFileApi, passing 1 as queryStatus does. Only the
     * delete type sends a query here.
     */
    private void queryStatusWithHardware() {
        if (fileData == null) return;
        String hardwareId = this.fileData.getHardware_id().get(0).getHardware_id();
        String prikey = this.fileData.getHardware_id().get(0).getPrikey();
        String pubkey = this.fileData.getHardware_id().get(0).getPubkey();
        if (getOperationType() == 2) {
            com.wellelia.cloud.retrofit.request2.DeleteRequest deleteRequest = new com.wellelia.cloud.retrofit.request2.DeleteRequest(hardwareId, pubkey, prikey, srcPath, uuid, 1);
            statusSubscription = NetdiskFileApi.getInstance().operateFile("PHPSESSID=" + BackupPreferences.getInstance().getUserSession(), deleteRequest)
                    .subscribe(new Consumer<NetdiskFileOperationBean>() {
                        @Override
                        public void accept(NetdiskFileOperationBean fileOperationBean) throws Exception {
                            // Replies that arrive after the fragment is detached are dropped.
                            if (!isAdded()) {
                                return;
                            }
                            currentBean = fileOperationBean;
                            // Code 0 means the reply carries progress; any other code ends the run
                            // with the server info shown as the error.
                            if (currentBean.getCode() == 0) {
                                if (currentBean.isOver()) {
                                    // A finished task whose description equals this fixed literal
                                    // shows the plain success message. Any other description is
                                    // appended to that message, and the run still counts as a
                                    // success.
                                    if ("成功".equals(currentBean.getDecription())) {
                                        showSuccess();
                                    } else {
                                        showInfo(currentBean.getDecription());
                                    }
                                } else {
                                    updateProgressView();
                                    // The task is not finished: redraw the progress and query
                                    // again after 1000 ms on the main thread.
                                    Flowable.empty().delay(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                            .doOnComplete(new Action() {
                                                @Override
                                                public void run() throws Exception {
                                                    checkStatus();
                                                }
                                            }).subscribe();
                                }
                            } else {
                                // The toast shows the info followed by the code in brackets; for
                                // example, info "busy" with code 3 gives "busy[3]".
                                UiUtil.showShortToast(currentBean.getInfo() + "[" + currentBean.getCode() + "]");
                                showError(currentBean.getInfo());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if (!isAdded()) {
                                return;
                            }
                            // A request error ends the run with the exception message under the
                            // failure text.
                            showError(throwable.getMessage());
                        }
                    });
        } else if (getOperationType() != 0) {
            getOperationType();
        }
    }

    /**
     * Queries through the default client with the batch request type, built from only the uuid and
     * 1. The reply is handled as in queryStatusWithHardware, except that the description is read
     * from the response rather than from the report.
     */
    private void queryStatus() {
        DeviceRequest statusRequest;
        if (getOperationType() == 2) {
            statusRequest = new PathDeleteRequest(uuid, 1);
        } else if (getOperationType() != 0 && getOperationType() != 3) {
            statusRequest = new PathMoveRequest(uuid, 1);
        } else {
            statusRequest = new PathCopyRequest(uuid, 1);
        }
        statusSubscription = RetrofitClient.getDefault().execute(null, statusRequest, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (!isAdded()) {
                    return;
                }
                // The response data is cast to the report type and kept for the progress and
                // detail views and the saved state.
                currentBean = (NetdiskFileOperationBean) response.getData();
                if (currentBean.getCode() == 0) {
                    if (currentBean.isOver()) {
                        if ("成功".equals(response.getDescription())) {
                            showSuccess();
                        } else {
                            showInfo(response.getDescription());
                        }
                    } else {
                        updateProgressView();
                        Flowable.empty().delay(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        checkStatus();
                                    }
                                }).subscribe();
                    }
                } else {
                    UiUtil.showShortToast(currentBean.getInfo() + "[" + currentBean.getCode() + "]");
                    showError(currentBean.getInfo());
                }
            }

            // Both server failures and exceptions end the run in state 3 with a failure message,
            // after the base callback's own handling.
            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                if (!isAdded()) {
                    return;
                }
                showError(message);
            }

            @Override
            public void onError(Throwable exception) {
                super.onError(exception);
                exception.printStackTrace();
                if (!isAdded()) {
                    return;
                }
                showError(exception.getMessage());
            }
        });
    }

    /**
     * Cancels by uuid through the same route used for sending.
     */
    private void cancelOperation() {
        if (fromType == 2) {
            cancelWithHardware();
        } else {
            sendCancelRequest();
        }
    }

    /**
     * Posts the removal event first, so it goes out even when there is no data bean to send the
     * cancel with.
     */
    private void cancelWithHardware() {
        removeTask();
        if (fileData == null) return;
        String hardwareId = this.fileData.getHardware_id().get(0).getHardware_id();
        String prikey = this.fileData.getHardware_id().get(0).getPrikey();
        String pubkey = this.fileData.getHardware_id().get(0).getPubkey();
        if (getOperationType() == 2) {
            // The cancel is the delete request built with the uuid and 2; its result is only
            // logged.
            com.wellelia.cloud.retrofit.request2.DeleteRequest deleteRequest = new com.wellelia.cloud.retrofit.request2.DeleteRequest(hardwareId, pubkey, prikey, srcPath, uuid, 2);
            String operation = (getOperationType() == 2) ? "delete" :
                    ((getOperationType() != 0 && getOperationType() != 3) ? "move" : "copy");
            NetdiskFileApi.getInstance().operateFile("PHPSESSID=" + BackupPreferences.getInstance().getUserSession(), deleteRequest)
                    .subscribe(new Consumer<NetdiskFileOperationBean>() {
                        @Override
                        public void accept(NetdiskFileOperationBean fileOperationBean) throws Exception {
                            Logger2.info(operation + " cancel \"" + uuid + "\" success");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Logger2.error(operation + " cancel \"" + uuid + "\" error: " + throwable.getMessage());
                        }
                    });
        } else if (getOperationType() != 0) {
            getOperationType();
        }
    }

    /**
     * Posts the removal event, then sends the request type that matches the operation with the
     * uuid and 2. The outcome is only logged, and the dialog state is not changed here.
     */
    private void sendCancelRequest() {
        removeTask();
        DeviceRequest cancelRequest;
        if (getOperationType() == 2) {
            cancelRequest = new PathDeleteRequest(uuid, 2);
        } else if (getOperationType() != 0 && getOperationType() != 3) {
            cancelRequest = new PathMoveRequest(uuid, 2);
        } else {
            cancelRequest = new PathCopyRequest(uuid, 2);
        }
        // Label for the log lines: delete for type 2, copy for 0 or 3, move otherwise.
        String operation = (getOperationType() == 2) ? "delete" :
                ((getOperationType() != 0 && getOperationType() != 3) ? "move" : "copy");
        RetrofitClient.getDefault().execute(null, cancelRequest, new BaseCallback() {
            @Override
            public void onFailure(int code, String message) {
                Logger2.error(operation + " cancel \"" + uuid + "\" error: [" + code + "]" + message);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                Logger2.info(operation + " cancel \"" + uuid + "\" success");
            }

            @Override
            public void onError(Throwable exception) {
                exception.printStackTrace();
                Logger2.error(operation + " cancel \"" + uuid + "\" error: " + exception.getMessage());
            }
        });

    }

    /**
     * Switches the dialog to its progress layout with Hide and Cancel buttons; state 1 shows
     * zeros, and other states fill in from currentBean.
     */
    private void updateProgressView() {
        titleTv.setVisibility(View.INVISIBLE);
        messageTv.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        confirmBtn.setText(R.string.hide);
        cancelBtn.setText(R.string.cancel);
        if (status == 1) {
            progressTv.setText(formatPercent("0"));
            speedTv.setText("0");
            currentFileTv.setText("");
            progressBar.setProgress(0);
        } else {
            String currentFileName = "";
            double percent = 0;
            double rate = 0;
            if (currentBean != null) {
                percent = currentBean.getPercent();
                rate = currentBean.getRate();
                String src = currentBean.getSrc();
                // A trailing slash is dropped so that a folder shows its own name: "/a/b/" becomes
                // "/a/b" and then "b". A path with no slash is shown whole, since lastIndexOf
                // gives -1 and the substring starts at 0.
                if (src.endsWith("/")) {
                    src = src.substring(0, src.length() - 1);
                }
                currentFileName = src.substring(src.lastIndexOf("/") + 1);
            }
            // The percent is truncated to an int for both the label and the bar, so 42.9 shows as
            // 42.
            progressTv.setText(formatPercent(String.valueOf((int) percent)));
            progressBar.setProgress((int) percent);
            speedTv.setText(FileSizeFormatter.formatSpeed(rate));
            currentFileTv.setText(currentFileName);
            // If the user expanded the detail panel, it stays open across refreshes and its values
            // update with each report.
            if (detailExpanded) {
                detailInfoLayout.setVisibility(View.VISIBLE);
                updateDetailInfo();
            } else {
                detailInfoLayout.setVisibility(View.GONE);
            }
        }
        // The arrow icon follows detailExpanded in every state.
        if (detailExpanded) {
            detailOpenImage.setImageResource(R.drawable.ic_close_blue);
        } else {
            detailOpenImage.setImageResource(R.drawable.ic_open_blue);
        }
    }

    /**
     * Fills the detail panel from currentBean, or with empty text and zeros when there is no
     * report yet.
     */
    private void updateDetailInfo() {
        String src = "";
        String dest = "";
        double surplusSize = 0;
        long surplusTime = 0;
        double rate = 0;
        long surplus = 0;
        if (currentBean != null) {
            src = currentBean.getSrc();
            if (getOperationType() != 2) {
                dest = currentBean.getDest();
            }
            surplus = currentBean.getSurplus();
            surplusSize = currentBean.getSurplus_size();
            surplusTime = (long) currentBean.getSurplus_time();
            rate = currentBean.getRate();
        }
        srcTv.setText(src);
        // Deletes have no destination, so its title and value are hidden.
        if (getOperationType() == 2) {
            destTitleTv.setVisibility(View.GONE);
            destTv.setVisibility(View.GONE);
        } else {
            destTitleTv.setVisibility(View.VISIBLE);
            destTitleTv.setText(getDestTitle());
            destTv.setVisibility(View.VISIBLE);
            destTv.setText(dest);
        }
        // Shows the remaining count and then the remaining size formatted in parentheses, for
        // example 12 followed by the formatted bytes.
        countTv.setText(surplus + " (" + FileSizeFormatter.formatBytes(surplusSize) + ")");
        // Without a positive rate, the remaining time is shown as still being calculated.
        if (rate <= 0) {
            timeTv.setText(R.string.surplus_time_calculating);
        } else {
            // Splits the whole seconds into parts: 3725 gives 1 hour, 2 minutes and 5 seconds in
            // the hour form; 125 gives 2 minutes and 5 seconds in the minute form; 45 gives the
            // seconds-only form.
            long seconds = surplusTime % 60;
            long minutes = (surplusTime / 60) % 60;
            long hours = surplusTime / 3600;
            String timeText;
            if (hours > 0) {
                timeText = getString(R.string.surplus_time_format_hh_mm_ss, hours, minutes, seconds);
            } else {
                if (minutes > 0) {
                    timeText = getString(R.string.surplus_time_format_mm_ss, minutes, seconds);
                } else {
                    timeText = getString(R.string.surplus_time_format_ss, seconds);
                }
            }
            timeTv.setText(timeText);
        }
    }

    /**
     * Used when the dialog is recreated in state 3.
     */
    private void restoreState() {
        if (isSuccess) {
            showSuccess();
        } else {
            showFailure();
        }
    }

    private void showSuccess() {
        showInfo("");
    }

    /**
     * Ends the run as a success. The message is the success text, plus the given text on a new
     * line when that text is non-empty, and then removeTask posts the removal event.
     */
    private void showInfo(String errorMsg) {
        String message;
        if ("".equalsIgnoreCase(errorMsg)) {
            message = getSuccessMessage();
        } else {
            message = getSuccessMessage() + "\n" + errorMsg;
        }
        // In state 3 the confirm button goes to confirmListener and the cancel button to
        // cancelListener.
        status = 3;
        // Saved with the state, so a recreated dialog shows the success again.
        isSuccess = true;
        infoLayout.setVisibility(View.GONE);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(R.string.tip);
        messageTv.setVisibility(View.VISIBLE);
        messageTv.setText(message);
        messageTv.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmBtn.setText(R.string.confirm);
        confirmBtn.setVisibility(View.VISIBLE);
        removeTask();
    }

    /**
     * Ends the run with the failure text, plus any given text on a new line. Unlike showInfo, it
     * leaves isSuccess unchanged and posts no removal event.
     */
    private void showError(String errorMsg) {
        String message;
        if ("".equalsIgnoreCase(errorMsg)) {
            message = getFailureMessage();
        } else {
            message = getFailureMessage() + "\n" + errorMsg;
        }
        status = 3;
        infoLayout.setVisibility(View.GONE);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(R.string.tip);
        messageTv.setVisibility(View.VISIBLE);
        messageTv.setText(message);
        // The colour comes from the application resources, not the dialog context.
        messageTv.setTextColor(ResourcesCompat.getColor(ArsCloudApplication.getInstance().getResources(), R.color.red, null));
        confirmBtn.setText(R.string.confirm);
        confirmBtn.setVisibility(View.VISIBLE);
    }

    private void showFailure() {
        showError("");
    }

    /**
     * Both subscriptions are disposed when the dialog stops, but for batches that a hide left
     * going. onStart picks the work up again from the saved status.
     */
    @Override
    public void onStop() {
        super.onStop();
        RxBus.getInstance().dispose(batchSubscription);
        RxBus.getInstance().dispose(statusSubscription);
    }

    /**
     * Posts a FileOperation event of the matching type for this uuid, with 0 and false; it is
     * called on success and on every cancel.
     */
    private void removeTask() {
        if (getOperationType() == 2) {
            RxBus.getInstance().post(new FileOperation(FileOperation.OperationType.DELETE, uuid, 0, false));
        } else if (getOperationType() != 0 && getOperationType() != 3) {
            RxBus.getInstance().post(new FileOperation(FileOperation.OperationType.MOVE, uuid, 0, false));
        } else {
            RxBus.getInstance().post(new FileOperation(FileOperation.OperationType.COPY, uuid, 0, false));
        }
    }

    /**
     * One handler serves both buttons and the current-file row. A case that returns keeps the
     * dialog open; a break falls through to dismiss.
     */
    private class ButtonClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm_btn: {
                    boolean dismissDialog = true;
                    // In state 0 the delete confirmation listener decides; it returns false, so
                    // the dialog stays open and turns into the progress view.
                    if (status == 0) {
                        if (deleteConfirmListener != null) {
                            dismissDialog = deleteConfirmListener.onButtonClick(v);
                        }
                    } else if (status == 3) {
                        // In state 3 the caller's listener decides whether the dialog closes.
                        if (confirmListener != null) {
                            dismissDialog = confirmListener.onButtonClick(v);
                        }
                    } else {
                        // In states 1 and 2 the button reads Hide: the caller is notified, its
                        // return value is ignored and the dialog is dismissed.
                        if (confirmListener != null) {
                            confirmListener.onButtonClick(v);
                        }
                        // Hiding leaves the batches still to send going, so onStop does not
                        // dispose them.
                        batchSubscription = null;
                    }
                    if (!dismissDialog) {
                        return;
                    }
                    break;
                }
                case R.id.cancel_btn: {
                    boolean dismissDialog = true;
                    // Cancel during sending or polling cancels the task on the server and closes
                    // the dialog; in other states the caller's listener decides.
                    if (status == 2 || status == 1) {
                        cancelOperation();
                    } else {
                        if (cancelListener != null) {
                            dismissDialog = cancelListener.onButtonClick(v);
                        }
                    }
                    if (!dismissDialog) {
                        return;
                    }
                    break;
                }
                case R.id.current_file_layout: {
                    // Details open only while polling, when a report can be shown.
                    if (status != 2) return;
                    if (detailExpanded) {
                        detailInfoLayout.setVisibility(View.GONE);
                    } else {
                        detailInfoLayout.setVisibility(View.VISIBLE);
                        updateDetailInfo();
                    }
                    detailExpanded = !detailExpanded;
                    return;
                }
                default:
                    return;
            }
            dismiss();
        }
    }
}
