/*
 * Shows a dialog for renaming a netdisk file or folder, checks the new name, and sends the rename
 * request. There are two ways to send it: if the arguments hold a "dataBean", it goes through
 * NetdiskFileApi with keys taken from that bean; otherwise it goes through the local secure
 * Retrofit client. onCreateDialog splits the old name into an editable base name and an extension
 * that is kept. onStop copies the typed text back into fileName, and onSaveInstanceState with
 * onCreateDialog carry the fields across recreation. Confirm runs submit, which builds both paths
 * and calls rename. Results go to the OnRenameListener, and dismiss releases it. setOldFileName
 * and setPath must be called before the dialog is first shown, because onCreateDialog and submit
 * read them.
 */
package com.wellelia.cloud.dialog.netdisk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.RenameConfirmEvent;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.file.request.PathRenameRequest;
import com.wellelia.cloud.retrofit.request2.RenameRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.functions.Consumer;

/**
 * <p>跨域接收者 {@link OnRenameListener}</p>
 */

public class FileRenameDialog extends BaseDialogFragment {
    private int fileCategory; // 媒体类型
    private String oldFileName; // 老的文件名称
    /**
     * Editable base name, without the extension. It holds the user's text across stop and
     * recreation, and the trimmed input once submit runs.
     */
    private String fileName;
    /**
     * Extension including its dot, for example ".pdf". It is empty for folders and for names with
     * no dot, and submit always appends it again, so the user edits only the base name.
     */
    private String fileExtension;
    private String path; // 文件在网盘的位置
    private EditText renameEditText;// 重命名编辑控件

    /**
     * Created lazily in rename and reused for later attempts.
     */
    private ArsLoadingDialog loadingDialog; // 数据处理返回前Loading提示

    /**
     * The arguments may carry a Parcelable FileList.DataBean under "dataBean". Its presence makes
     * rename use the NetdiskFileApi request.
     */
    public static FileRenameDialog newInstance(Bundle bundle) {
        FileRenameDialog fileRenameDialog = new FileRenameDialog();
        fileRenameDialog.setArguments(bundle);
        return fileRenameDialog;
    }

    /**
     * Runs the checks in this order: empty input, name length, legal characters, and finally the
     * length of the full destination path. The first check that fails shows a toast and returns
     * without sending any request.
     */
    private void submit() {
        // 验证用户输入
        fileName = renameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(fileName)) {
            UiUtil.showShortToast("请输入文件名");
            return;
        }

        if (!FileNameValidator.isNameLengthValid(fileName)) {
            UiUtil.showShortToastRes(R.string.message_file_name_length_too_long);
            return;
        }

        if (!FileNameValidator.isNameLegal(fileName)) {
            UiUtil.showShortToastRes(R.string.message_file_name_illegal);
            return;
        }

        // 不论是文件还是文件夹一律提交到服务器都约定改名
        String originPath = (path.endsWith("/") ? path : (path + "/")) + oldFileName;
        String destPath = (path.endsWith("/") ? path : (path + "/")) + fileName + fileExtension;
        // 验证改名后文件路径长度
        if (!FileNameValidator.isPathLengthValid(destPath)) {
            UiUtil.showShortToastRes(R.string.message_file_name_length_too_long);
            return;
        }
        // 重命名
        rename(originPath, destPath);
    }

    /**
     * Shows the loading dialog, then picks the request type. With a dataBean, a RenameRequest
     * built from the first hardware entry's id and keys goes through NetdiskFileApi. Without one,
     * a PathRenameRequest goes through the local secure client.
     */
    private void rename(final String originPath, String destPath) {
        // 加载数据dialog
        if (loadingDialog == null) {
            loadingDialog = new ArsLoadingDialog();
        }
        loadingDialog.showLoading(getFragmentManager());

        if (getArguments() != null && getArguments().getParcelable("dataBean") != null) {
            FileList.DataBean dataBean = getArguments().getParcelable("dataBean");
            // Only the first entry of the hardware list is read, so the list must not be empty.
            String tf = dataBean.getHardware_id().get(0).getHardware_id();
            String prikey = dataBean.getHardware_id().get(0).getPrikey();
            String pubkey = dataBean.getHardware_id().get(0).getPubkey();
            RenameRequest renameRequest = new RenameRequest(tf, pubkey, prikey, originPath, destPath);
            // Both the success and error handlers notify the listener before calling dismiss,
            // because dismiss releases the listener and clears the field.
            NetdiskFileApi.getInstance().getCloudFileBean(renameRequest).as(bindLifecycle()).subscribe(new Consumer<GetFileList.CloudFileBean>() {
                @Override
                public void accept(GetFileList.CloudFileBean cloudFileBean) throws Exception {
                    UiUtil.showShortToastRes(R.string.rename_succeed);
                    if (listener != null) {
                        listener.onRenamed(cloudFileBean.getName());
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    dismiss();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (listener != null) {
                        listener.onFailure();
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    dismiss();
                }
            });
        } else {
            PathRenameRequest renameRequest = new PathRenameRequest(originPath, destPath);
            // In this branch only onFinish closes the dialog. onSuccess and onError just notify
            // the listener, and onFailure also hides the loading dialog but leaves the rename
            // dialog open.
            RetrofitClient.getLocalSecure().enqueue(this, renameRequest, new BaseCallback() {
                @Override
                public void onFinish() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    dismiss();
                }

                @Override
                public void onFailure(int code, String message) {
                    super.onFailure(code, message);
                    if (listener != null) {
                        listener.onFailure();
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(BaseResponse baseResponse) {
                    UiUtil.showShortToastRes(R.string.rename_succeed);
                    if (listener != null) {
                        // The response data is cast to CloudFileBean so the listener receives the
                        // name the server reports for the renamed item.
                        GetFileList.CloudFileBean cloudFileBean = (GetFileList.CloudFileBean) baseResponse.getData();
                        listener.onRenamed(cloudFileBean.getName());
                    }
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            });
        }
    }

    public void setFileCategory(int fileCategory) {
        this.fileCategory = fileCategory;
    }

    public void setListener(OnRenameListener listener) {
        this.listener = listener;
    }

    public void setOldFileName(String oldFileName) {
        this.oldFileName = oldFileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Clears OnRenameListener.current so the static slot no longer holds this listener after the
     * dialog closes. It also nulls the field so later callbacks skip notifying.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.release();
            listener = null;
        }
    }

    /**
     * On recreation the saved fields, including the typed name, are restored before the views are
     * built. The listener comes back through OnRenameListener.CREATOR.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fileCategory = savedInstanceState.getInt("file_category");
            oldFileName = savedInstanceState.getString("old_file_name");
            path = savedInstanceState.getString("path");
            fileName = savedInstanceState.getString("name");
            fileExtension = savedInstanceState.getString("ext");
            listener = savedInstanceState.getParcelable("listener");
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rename, null);
        // 标题
        TextView titleTextView = (TextView) contentView.findViewById(R.id.title_tv);
        titleTextView.setText(R.string.rename);

        // 确认按钮
        TextView confirmTextView = (TextView) contentView.findViewById(R.id.confirm_btn);
        confirmTextView.setText(R.string.confirm);
        confirmTextView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmTextView.setOnClickListener(new FileRenameButtonListener());

        // 取消按钮
        TextView cancelTextView = (TextView) contentView.findViewById(R.id.cancel_btn);
        cancelTextView.setText(R.string.cancel);
        cancelTextView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        cancelTextView.setOnClickListener(new FileRenameButtonListener());

        ViewUtil.setSelectableBackground(confirmTextView, cancelTextView);

        renameEditText = (EditText) contentView.findViewById(R.id.et_rename);

        // 尚无文件名时，从原文件名中拆分出名称与后缀（文件夹不拆分）
        if (TextUtils.isEmpty(fileName)) {
            int extIndex = oldFileName.lastIndexOf(".");
            boolean hasExt = MediaTypes.fromCategory(fileCategory) != MediaTypes.MediaType.folder && extIndex != -1;
            fileName = hasExt ? oldFileName.substring(0, extIndex) : oldFileName;
            fileExtension = hasExt ? oldFileName.substring(extIndex) : "";
        }
        renameEditText.setText(fileName);
        // Selecting all the text lets the user type a new base name straight over the old one.
        Selection.selectAll(renameEditText.getText());

        renameEditText.setFocusable(true);
        renameEditText.setFocusableInTouchMode(true);
        dialogBuilder.setView(contentView);
        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog.
        outState.putInt("file_category", fileCategory);
        outState.putString("old_file_name", oldFileName);
        outState.putString("path", path);
        outState.putString("name", fileName);
        outState.putString("ext", fileExtension);
        if (listener != null) {
            outState.putParcelable("listener", listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 监听取消事件
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getDialog() == null || getDialog().getWindow() == null) {
                    return;
                }
                // 关闭输入法
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        // Focuses the field and asks for the keyboard each time the dialog starts.
        renameEditText.requestFocus();
        // 自动弹出输入法
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The untrimmed text is kept so a restart or recreation shows exactly what was typed.
        // Because fileName is then not empty, onCreateDialog skips the name split.
        fileName = renameEditText.getText().toString();
        // 关闭输入法
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * 文件重命名按钮监听事件
     */
    private class FileRenameButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    dismiss();
                    break;
                // RenameConfirmEvent is posted on every confirm tap, before submit and whether or
                // not its checks pass.
                case R.id.confirm_btn:
                    // 发送确认重命名事件
                    RxBus.getInstance().post(new RenameConfirmEvent());
                    submit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Base class the caller subclasses, overriding onRenamed and onFailure, which do nothing here.
     * It is Parcelable only so it can be put in the saved state, and it writes no data.
     */
    public static class OnRenameListener implements Parcelable {
        // 仅保留一个当前监听接收者
        private static OnRenameListener current;

        /**
         * Each new instance becomes the single current receiver and replaces any earlier one.
         */
        public OnRenameListener() {
            current = this;
        }

        protected OnRenameListener(Parcel in) {
        }

        public static final Creator<OnRenameListener> CREATOR = new Creator<OnRenameListener>() {
            @Override
            public OnRenameListener createFromParcel(Parcel source) {
                // Within the same process this hands back the live listener instead of a copy, so
                // a restored dialog still calls the caller's subclass. When there is no current
                // listener, it returns a plain base instance whose callbacks do nothing.
                if (current != null) {
                    // 当前监听者不为空则直接使用该接收者
                    return current;
                } else {
                    return new OnRenameListener(source);
                }
            }

            @Override
            public OnRenameListener[] newArray(int size) {
                return new OnRenameListener[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @SuppressWarnings({"WeakerAccess", "unused"})
        public void onRenamed(String fileName) {

        }

        @SuppressWarnings({"WeakerAccess", "unused"})
        public void onFailure() {

        }

        /**
         * Called from dismiss to empty the static slot.
         */
        final void release() {
            current = null;
        }
    }

    /**
     * Set by setListener or restored in onCreateDialog, and null after dismiss.
     */
    private OnRenameListener listener;
}
