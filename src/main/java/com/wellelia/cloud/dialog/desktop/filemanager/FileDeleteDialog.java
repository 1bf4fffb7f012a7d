/*
 * Confirms and then deletes a list of local files, moving through three states held in status: 0
 * asks for confirmation, 1 shows deletion in progress, and 2 shows the result. onCreateDialog
 * builds the view to match the current status. Confirming notifies any Callback, posts a
 * FileDeleteEvent and starts deletion on an IO thread, removing each existing path from disk and
 * from MediaIndex. Status and paths are saved with the instance state, and onStart restarts
 * deletion while status is 1, so a deletion interrupted by onStop resumes on the files that still
 * exist.
 */
package com.wellelia.cloud.dialog.desktop.filemanager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.event.FileDeleteEvent;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 删除本地文件
 */
public class FileDeleteDialog extends BaseDialogFragment {
    
    /**
     * onConfirmed fires when delete is tapped in state 0; onCanceled fires when the confirm button
     * is tapped in the result state.
     */
    public interface Callback {
        void onConfirmed();
        void onCanceled();
    }

    /**
     * 0 means confirming, 1 deleting, and any other value (set to 2) finished.
     */
    private int status;

    private Disposable disposable;

    /**
     * Created lazily on the IO thread the first time a file is deleted.
     */
    private MediaIndex fileDeleter;

    private TextView messageView;

    private TextView confirmView;

    private TextView cancelView;

    private View divider;

    /**
     * Absolute path strings, so the list can be saved in a Bundle.
     */
    private List<String> filePaths;

    /**
     * Only checks that the listener is an Activity or a Fragment and throws
     * IllegalArgumentException otherwise; the click handler looks up its Callback on the host
     * activity or parent fragment.
     */
    public void setCallback(Callback listener) {
        if (!(listener instanceof Activity) && !(listener instanceof Fragment)) {
            throw new IllegalArgumentException("listener must instance of Activity or Fragment");
        }
    }

    /**
     * Replaces any earlier list with the absolute paths of the given files.
     */
    public void setFiles(List<File> files) {
        filePaths = new ArrayList<>();
        for (File file : files) {
            filePaths.add(file.getAbsolutePath());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreation restores both the state and the paths; a fresh dialog starts at state 0.
        if (savedInstanceState != null) {
            status = savedInstanceState.getInt("status");
            filePaths = savedInstanceState.getStringArrayList("file_list");
        } else {
            status = 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);

        TextView titleView = (TextView) layout.findViewById(R.id.title_tv);
        messageView = (TextView) layout.findViewById(R.id.message_tv);
        confirmView = (TextView) layout.findViewById(R.id.confirm_btn);
        cancelView = (TextView) layout.findViewById(R.id.cancel_btn);
        divider = layout.findViewById(R.id.button_divider);

        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();


        titleView.setText(R.string.tip);
        confirmView.setText(R.string.delete);
        confirmView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmView.setOnClickListener(new ButtonClickListener());
        cancelView.setText(R.string.cancel);
        cancelView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        cancelView.setOnClickListener(new ButtonClickListener());
        ViewUtil.setSelectableBackground(confirmView, cancelView);
        if (status == 0) {
            messageView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.text_black, null));
            messageView.setText(R.string.confirm_to_delete);
            confirmView.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
        } else if (status == 1) {
            messageView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
            messageView.setText("正在删除...");
            confirmView.setVisibility(View.INVISIBLE);
            cancelView.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.INVISIBLE);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        } else {
            messageView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
            messageView.setText("删除完成");
            confirmView.setText(R.string.confirm);
            confirmView.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.VISIBLE);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        }
        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("status", status);
        // The cast holds because setFiles and getStringArrayList both produce an ArrayList.
        outState.putStringArrayList("file_list", (ArrayList<String>) filePaths);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers recreation during deletion and a return after onStop disposed the running stream;
        // files already removed are skipped by the exists filter.
        if (status == 1) {
            deleteFiles();
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 通知父类
            boolean hasCallback = (getHostActivity() instanceof Callback || getParentFragment() instanceof Callback);
            switch (v.getId()) {
                case R.id.confirm_btn:
                    // In state 0, delete notifies onConfirmed and switches to the deleting view;
                    // the return keeps the click from reaching dismiss.
                    if (status == 0) {
                        if (hasCallback) {
                            if (getHostActivity() instanceof Callback) {
                                ((Callback) getHostActivity()).onConfirmed();
                            }
                            if (getParentFragment() instanceof Callback) {
                                ((Callback) getParentFragment()).onConfirmed();
                            }
                        }
                        showDeletingState();
                        return;
                    } else {
                        if (hasCallback) {
                            if (getHostActivity() instanceof Callback) {
                                ((Callback) getHostActivity()).onCanceled();
                            }
                            if (getParentFragment() instanceof Callback) {
                                ((Callback) getParentFragment()).onCanceled();
                            }
                        }
                    }

                // Cancel dismisses without notifying any callback.
                case R.id.cancel_btn:
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Posts FileDeleteEvent before any file is touched, then shows the same view as state 1.
     * deleteFiles sets status itself.
     */
    private void showDeletingState() {
        RxBus.getInstance().post(new FileDeleteEvent());
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        messageView.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        messageView.setText("正在删除...");
        confirmView.setVisibility(View.INVISIBLE);
        cancelView.setVisibility(View.INVISIBLE);
        divider.setVisibility(View.INVISIBLE);
        deleteFiles(); // 开始异步删除文件
    }

    /**
     * Setting status to 2 makes a recreated dialog show the result. The cancel button stays hidden
     * from the deleting view.
     */
    private void showDeleteSucceeded() {
        status = 2;
        messageView.setText(R.string.delete_succeed);
        confirmView.setText(R.string.confirm);
        confirmView.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    // 删除文件
    private void deleteFiles() {
        // Status is set before subscribing, so state saved mid-deletion restores to 1 and onStart
        // restarts the work.
        status = 1;
        // Both the path mapping and the deletion run on IO threads, off the main thread.
        disposable = Flowable.fromIterable(filePaths).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())

                .map(new Function<String, File>() {
                    @Override
                    public File apply(String value) throws Exception {
                        return new File(value);
                    }
                })


                .filter(new Predicate<File>() {
                    @Override
                    public boolean test(File file) throws Exception {
                        return file.exists();
                    }
                })


                .map(new Function<File, String>() {
                    // Deletes the file or directory recursively, then removes it from MediaIndex,
                    // and emits the path for logging.
                    @Override
                    public String apply(File value) throws Exception {
                        FileUtils.deleteRecursively(value);
                        if (fileDeleter == null) {
                            fileDeleter = new MediaIndex();
                        }
                        fileDeleter.deleteFile(value);
                        return value.getAbsolutePath();
                    }
                })

                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String filePath) throws Exception {
                        Logger2.debug("delete success : " + filePath);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        showDeleteSucceeded();
                        messageView.setText("删除失败");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                       showDeleteSucceeded();
                    }
                });

    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops any running deletion. Status stays 1, so the next onStart resumes it.
        RxBus.getInstance().dispose(disposable);
    }
}
