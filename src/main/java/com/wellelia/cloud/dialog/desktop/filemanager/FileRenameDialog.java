/*
 * Asks for a new name for one local file or folder and renames it on disk. The caller sets oldName
 * and parentPath before showing the dialog. onCreateDialog splits oldName into an editable base
 * name and a kept extension, and the confirm button runs confirmRename, which validates the input
 * and hands off to performRename. A successful rename updates the MediaIndex entries. The result
 * goes to the host activity and the parent fragment when either implements RenameListener. The
 * names, extension and path go through the saved-state Bundle.
 */
package com.wellelia.cloud.dialog.desktop.filemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.event.RenameConfirmEvent;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

import java.io.File;

/**
 * 重命名对话框
 * Dialog Fragment responsibility:
 * 1. init UI
 * 2. handle operations within fragment scope.
 */
public class FileRenameDialog extends BaseDialogFragment {

    /**
     * Restored from the Bundle; when true, oldName is edited whole with no extension split off.
     */
    private boolean isDirectory;
    private String oldName;
    private String parentPath;


    /**
     * Base name shown in the field; the extension is appended unchanged on confirm, so it can't be
     * edited here.
     */
    private String name;//文件名
    private String extension;//文件扩展名

    private EditText nameInput;

    private void confirmRename() {
        // name takes the trimmed input before validation, so a rejected entry is still what gets
        // saved and restored.
        String input = nameInput.getText().toString().trim();
        name = input;
        if (TextUtils.isEmpty(name)) {
            UiUtil.showShortToastRes(R.string.message_file_name_cannot_empty);
            return;
        }
        // Rejects any of / \ : * ? " < > | anywhere in the name.
        if (input.matches(".*[/\\\\:*?\"<>|].*")) {
            UiUtil.showShortToast("不能包含字符/\\:*?\"<>|");
            return;
        }
        // Compares the trimmed base name plus its extension with oldName. An unchanged name closes
        // the dialog without touching the file.
        if ((name + extension).equals(oldName)) {
            //文件名未变化，直接退出。
            dismiss();
            return;
        }
        performRename();
    }

    private void notifyListener(boolean success, File file) {

        // Both hosts are checked independently; when the activity and the parent fragment both
        // implement RenameListener, both get the result.
        boolean success1 = getHostActivity() instanceof RenameListener;
        boolean success2 = getParentFragment() instanceof RenameListener;

        boolean hasListener = success1 || success2;

        if (hasListener) {

            if (getHostActivity() instanceof RenameListener) {
                if (success) {
                    ((RenameListener) getHostActivity()).onRenamed(file);
                } else {
                    ((RenameListener) getHostActivity()).onRenameFailed();
                }
            }

            if (getParentFragment() instanceof RenameListener) {
                if (success) {
                    ((RenameListener) getParentFragment()).onRenamed(file);
                } else {
                    ((RenameListener) getParentFragment()).onRenameFailed();
                }
            }
        }
    }

    /**
     * 执行重命名操作。
     */
    private void performRename() {
        // Paths are joined with a single slash. For example parentPath "/sdcard/Download", oldName
        // "a.txt", name "b" and extension ".txt" give "/sdcard/Download/a.txt" and
        // "/sdcard/Download/b.txt".
        String realParentPath = parentPath;
        String oldPath = (realParentPath.endsWith("/") ? realParentPath : realParentPath + "/") + oldName;
        String destPath = (realParentPath.endsWith("/") ? realParentPath : realParentPath + "/") + name + extension;
        File targetFile = new File(destPath);
        // An existing target only shows a toast; no listener is told, and the dialog still closes
        // below.
        if (targetFile.exists()) {
            UiUtil.showShortToastRes(R.string.message_file_name_already_exists);
        } else {
            File oldFile = new File(oldPath);
            boolean success = oldFile.renameTo(targetFile);
            if (success) {
                // The index drops the old path and records the new one only after renameTo reports
                // success.
                MediaIndex mediaIndex = new MediaIndex();
                mediaIndex.deleteFile(oldFile);
                mediaIndex.saveFile(targetFile);
            }
            notifyListener(success, targetFile);
        }
        // Reached from both branches, including the name-exists case.
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Implemented by the host activity or parent fragment to hear the outcome of performRename.
     */
    public interface RenameListener {
        void onRenamed(File file);

        void onRenameFailed();
    }

    public void setListener(RenameListener listener) {
        // Throws unless the listener is an Activity or a Fragment, the two kinds that
        // notifyListener looks up.
        if (listener instanceof Activity || listener instanceof Fragment) {

        } else {
            throw new IllegalArgumentException("listener must instance of Activity or Fragment");
        }
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isDirectory = savedInstanceState.getBoolean("is_directory");
            oldName = savedInstanceState.getString("old_file_name");
            parentPath = savedInstanceState.getString("path");
            name = savedInstanceState.getString("name");
            extension = savedInstanceState.getString("ext");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rename, null);
        TextView titleTv = view.findViewById(R.id.title_tv);
        titleTv.setText(R.string.rename);

        TextView confirmBtn = view.findViewById(R.id.confirm_btn);
        confirmBtn.setText(R.string.confirm);
        confirmBtn.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmBtn.setOnClickListener(new ButtonClickListener());

        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        cancelBtn.setOnClickListener(new ButtonClickListener());
        ViewUtil.setSelectableBackground(confirmBtn, cancelBtn);
        this.nameInput = view.findViewById(R.id.et_rename);
        // name is empty only on a fresh dialog, since a restored one keeps what the user typed.
        // For example "report.final.pdf" splits at the last dot into "report.final" and ".pdf". A
        // folder or a name with no dot is edited whole with an empty extension.
        if (TextUtils.isEmpty(name)) {
            int extPos = oldName.lastIndexOf(".");
            name = isDirectory || extPos == -1 ? oldName : oldName.substring(0, extPos);
            extension = isDirectory || extPos == -1 ? "" : oldName.substring(extPos);
        }
        nameInput.setText(name);
        // The whole base name starts selected, so typing replaces it.
        Selection.selectAll(nameInput.getText());//选中所有文字。
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_directory", isDirectory);
        outState.putString("old_file_name", oldName);
        outState.putString("path", parentPath);
        outState.putString("name", name);
        outState.putString("ext", extension);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cancelling the dialog hides the keyboard, which onStart forces visible.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        nameInput.requestFocus();

        // Forces the keyboard up so the field can be typed into at once.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Keeps the current text so onSaveInstanceState stores it and a recreated dialog shows it
        // rather than re-deriving it from oldName.
        name = nameInput.getText().toString();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm_btn:
                    // The confirm event is posted before validation, so it goes out even when the
                    // input is rejected or unchanged.
                    RxBus.getInstance().post(new RenameConfirmEvent());
                    confirmRename();
                    break;
                case R.id.cancel_btn:
                    dismiss();
                    break;
            }
        }
    }


}
