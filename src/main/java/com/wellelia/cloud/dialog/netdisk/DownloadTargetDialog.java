/*
 * Lets the user pick a local folder and then queues the given cloud files for download into it.
 * The folder shown comes from saved state, or else from the account's default download path. It
 * changes whenever a Text event arrives on the RxBus. Confirming checks Wi-Fi and the
 * transfer-without-Wi-Fi preference, and may ask through another dialog first. enqueueDownloads
 * then sums file sizes, checks free space on an io thread and adds the items to the transfer
 * store. It toasts the outcome on the main thread.
 */
package com.wellelia.cloud.dialog.netdisk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.FolderChooseActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.event.DownloadAddEvent;
import com.wellelia.cloud.event.Text;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadTargetDialog extends BaseDialogFragment {

    private TextView folderNameView;
    /**
     * Cloud files to queue; onSaveInstanceState casts it to ArrayList, so it must be one when
     * state is saved.
     */
    private List<GetFileList.CloudFileBean> fileList;
    /**
     * Chosen local folder, kept equal to the name view's text and tag.
     */
    private String path;
    /**
     * Bus subscription made in onCreate and disposed in onDestroy.
     */
    private Disposable subscription;

    /**
     * The target folder is read from the name view's tag, which onCreateDialog and onFolderChanged
     * keep equal to path.
     */
    private void confirmDownload() {
        final BaseActivity activity = (BaseActivity)getHostActivity();
        boolean isWifiConnected = NetworkUtils.isWifiConnected(getContext());
        // Goes ahead at once when on Wi-Fi or when transfers without Wi-Fi are allowed; otherwise
        // the warning dialog decides.
        boolean tooltip = isWifiConnected || AccountPreferences.getInstance().isTransWithoutWifi();

        if (!tooltip) {
            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    // Can run after this dialog is dismissed, which is why the activity is
                    // captured in a final local beforehand.
                    enqueueDownloads(activity, (String)folderNameView.getTag(), fileList);
                }
            }).showIn(getFragmentManager());
        } else {
            enqueueDownloads(activity, (String)folderNameView.getTag(), fileList);
        }

        // Closes in both branches; queuing then goes on under a loading dialog shown on the
        // activity's fragment manager.
        dismiss();
    }

    /**
     * Updates path together with the view's text and tag, so the saved value and the download
     * target stay the same.
     */
    private void onFolderChanged(Text event) {
        path = event.getText();
        folderNameView.setText(path);
        folderNameView.setTag(path);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes for the fragment's whole life, not just while the dialog is visible; events
        // are handled on the main thread because they touch views.
        subscription = RxBus.getInstance().observe(Text.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Text>() {
                    @Override
                    public void accept(Text event) throws Exception {
                        onFolderChanged(event);
                    }
                });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the folder and file list written by onSaveInstanceState.
        if (null != savedInstanceState) {
            this.path = savedInstanceState.getString("path");
            this.fileList = savedInstanceState.getParcelableArrayList("file_list");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_download_target, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.title_tv);
        tvTitle.setText(R.string.download_to);

        TextView tvConfirm = (TextView) view.findViewById(R.id.confirm_btn);
        tvConfirm.setText(R.string.download_confirm);
        tvConfirm.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        tvConfirm.setOnClickListener(new DownloadButtonListener());

        TextView tvCancel = (TextView) view.findViewById(R.id.cancel_btn);
        tvCancel.setText(R.string.cancel);
        tvCancel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        tvCancel.setOnClickListener(new DownloadButtonListener());

        View folderLayout = view.findViewById(R.id.select_folder_layout);
        folderLayout.setOnClickListener(new DownloadButtonListener());

        ViewUtil.setSelectableBackground(tvConfirm, tvCancel, folderLayout);

        this.folderNameView = (TextView) view.findViewById(R.id.folder_name_tv);
        // Falls back to the account's default download folder when nothing was restored.
        if (TextUtils.isEmpty(path)) {
            path = AccountPreferences.getInstance().getPathDownload();
        }
        folderNameView.setText(path);
        folderNameView.setTag(path);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().dispose(subscription);
    }

    private class DownloadButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    dismiss();
                    break;
                case R.id.confirm_btn:
                    confirmDownload();
                    break;
                // Opens the folder chooser with a title and the isDownload flag; startActivity is
                // used, so no activity result comes back here.
                case R.id.select_folder_layout:
                    Intent intent = new Intent(getContext(), FolderChooseActivity.class);
                    intent.putExtra("title", "选择下载目录");
                    intent.putExtra("isDownload", true);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Returns free bytes at path and creates the folder first if it is missing. A failed mkdirs
     * toasts and returns 0, so any download with a positive total size is then reported as lacking
     * space.
     */
    private static long getAvailableSpace(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            if (!result) {
                UiUtil.showShortToast("创建路径失败，无法下载");
                return 0;
            }
        }
        StatFs statFs = new StatFs(path);
        // From API 18 getAvailableBytes is used. Older releases multiply free blocks by block size
        // as longs: 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is beyond int range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBytes();
        } else {
            long blockSizeLong = statFs.getBlockSize();
            long availableBlocksLong = statFs.getAvailableBlocks();
            return (availableBlocksLong * blockSizeLong);
        }
    }

    /**
     * Posts a DownloadAddEvent before any checks, then covers the screen with a non-cancelable
     * loading dialog until the background step ends.
     */
    private static void enqueueDownloads(BaseActivity activity, final String destPath, final List<GetFileList.CloudFileBean> fileList) {
        RxBus.getInstance().post(new DownloadAddEvent());

        final ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        // Result codes: 0 added, -1 add failed, -99 not enough storage
        Flowable.just(fileList)
                .observeOn(Schedulers.io())
                .map(new Function<List<GetFileList.CloudFileBean>, Integer>() {
                    // Builds one RemoteFileItem per file and totals their sizes. Returns -99 when
                    // the total exceeds free space at destPath; otherwise returns 0 or -1 from
                    // adding all items to the local store.
                    @Override public Integer apply(List<GetFileList.CloudFileBean> fileBeens) throws Exception {
                        long needSpace = 0;
                        List<RemoteFileItem> transFileItems = new ArrayList<RemoteFileItem>();
                        for (GetFileList.CloudFileBean fileBean : fileBeens) {
                            RemoteFileItem remoteFileItem = new RemoteFileItem(fileBean.getFullPath(), fileBean.getName(), fileBean.getMtime(), destPath, fileBean.getSize());
                            // Example: files of 3,000 and 5,000 bytes need 8,000; with 6,000 bytes
                            // free the result is -99 and nothing is queued.
                            needSpace += remoteFileItem.getSize();
                            transFileItems.add(remoteFileItem);
                        }

                        if (needSpace > getAvailableSpace(destPath)) {
                            return -99;
                        } else {
                            boolean result = Transmitter.getInstance().getLocalStore().addAll(transFileItems);
                            // Transfers are resumed only when the add succeeded, through the
                            // manager returned by getUploadManager.
                            if(result) {
                                Transmitter.getInstance().getUploadManager().resumeAll();
                            }
                            return (result ? 0 : -1);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    // Dismisses the loading dialog first; a code other than 0, -1 or -99 returns
                    // without a toast.
                    @Override public void accept(Integer result) throws Exception {
                        dialog.dismiss();

                        String message = null;
                        switch (result) {
                            case 0:
                                message = "添加下载任务成功";
                                break;
                            case -1:
                                message = "添加下载任务失败";
                                break;
                            case -99:
                                message = "储存空间不足，无法下载";
                                break;
                            default:
                                return;
                        }
                        UiUtil.showShortToast(message);
                    }
                }, new Consumer<Throwable>() {
                    // An exception in the background step only dismisses the loading dialog; no
                    // message is shown.
                    @Override public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("path", path);
        // The cast requires fileList to be an ArrayList; a null list is stored as null.
        outState.putParcelableArrayList("file_list", (ArrayList<GetFileList.CloudFileBean>)fileList);
    }
}
