/*
 * Shows a properties dialog for one or more local paths. Name, type, location and modification
 * time are filled in while the dialog is built, and the file count and total byte size are
 * computed in the background. Callers pass the selection through setFiles and setCategory before
 * the dialog is shown. That selection and any finished count and size texts go through the
 * saved-state Bundle, so a recreated dialog keeps them. onStart walks the selected paths
 * recursively on the io scheduler and posts results to the main thread, and onStop disposes both
 * walks.
 */
package com.wellelia.cloud.dialog.desktop.filemanager;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.DateUtils2;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件属性对话框
 * Dialog Fragment responsibility:
 * 1. init UI
 * 2. handle operations within fragment scope.
 */
public class FilePropertyDialog extends BaseDialogFragment {

    /**
     * When true, a selection of several paths hides the location row instead of showing the parent
     * folder of the first path.
     */
    private boolean isCategory;
    /**
     * Absolute paths rather than File objects, so the list can be stored in the Bundle as a string
     * ArrayList.
     */
    private List<String> files;

    /**
     * Formatted results; an empty text means the value is not yet computed, which makes onStart
     * start a new walk for it.
     */
    private String countText;
    private String sizeText;

    private TextView countView;
    private TextView sizeView;

    /**
     * Held so onStop can cancel a walk that has not finished.
     */
    private Disposable countSubscription;
    private Disposable sizeSubscription;

    public void setFiles(List<File> files) {
        // Always an ArrayList, which the cast in onSaveInstanceState relies on.
        this.files = new ArrayList<>();
        for (File file : files) {
            this.files.add(file.getAbsolutePath());
        }
    }

    public void setCategory(boolean isCategory) {
        this.isCategory = isCategory;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isCategory = savedInstanceState.getBoolean("is_category");
            files = savedInstanceState.getStringArrayList("file_list");
            countText = savedInstanceState.getString("count_str");
            sizeText = savedInstanceState.getString("size_str");
        } else {
            // A fresh dialog starts with empty texts so onStart computes both values.
            countText = "";
            sizeText = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_file_property, null);

        TextView titleTv = view.findViewById(R.id.title_tv);
        titleTv.setText(R.string.property);

        TextView confirmBtn = view.findViewById(R.id.confirm_btn);
        confirmBtn.setText(R.string.confirm);
        confirmBtn.setOnClickListener(new CloseClickListener());
        confirmBtn.setVisibility(View.VISIBLE);

        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setVisibility(View.INVISIBLE);

        TextView nameTv = view.findViewById(R.id.name);
        TextView typeTv = view.findViewById(R.id.type);
        TextView locationTv = view.findViewById(R.id.location);
        TextView updateTimeTv = view.findViewById(R.id.modify_date);

        countView = view.findViewById(R.id.count);
        sizeView = view.findViewById(R.id.size);
        // One path shows its own name, type, full path and date; several paths hide the name and
        // date rows.
        if (files.size() == 1) { //单文件，显示完整信息
            File file = new File(files.get(0));
            nameTv.setText(file.getName());
            // The type is the text after the last dot plus the type_file string, so "photo.jpg"
            // gives "jpg" followed by that string. A name without a dot shows type_file alone, and
            // a directory shows the folder string.
            typeTv.setText(file.isDirectory() ? getContext().getString(R.string.folder) :
                    (file.getName().lastIndexOf(".") != -1 ?
                            file.getName().substring(file.getName().lastIndexOf(".") + 1) + getContext().getString(R.string.type_file) : getContext().getString(R.string.type_file)));
            locationTv.setText(file.getAbsolutePath());
            updateTimeTv.setText(DateUtils2.formatTime(file.lastModified()));
        } else { //多文件，不显示文件单一属性地址。
            view.findViewById(R.id.name_layout).setVisibility(View.GONE);
            typeTv.setText(getContext().getString(R.string.file_property_multi_file));
            if (isCategory) {
                view.findViewById(R.id.location_layout).setVisibility(View.GONE);
            } else {
                // The parent of the first path stands for the location of the whole selection.
                File file = new File(files.get(0));
                locationTv.setText(file.getParent());
            }
            view.findViewById(R.id.modify_date_layout).setVisibility(View.GONE);
        }
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //写入属性值
        outState.putBoolean("is_category", isCategory);
        outState.putStringArrayList("file_list", (ArrayList<String>) files);
        outState.putString("count_str", countText);
        outState.putString("size_str", sizeText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flow is cold, so the count and size subscriptions below each walk the whole tree
        // again on their own.
        Flowable<File> fileFlow =
                Flowable.fromIterable(files)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map(new Function<String, File>() {
                            @Override
                            public File apply(String path) throws Exception {
                                return new File(path);
                            }
                        })
                        .flatMap(new Function<File, Publisher<File>>() {
                            @Override
                            public Publisher<File> apply(File file) throws Exception {
                                return collectFiles(file);
                            }
                        });

        // A restored count is shown as is instead of being recomputed.
        if (TextUtils.isEmpty(countText)) {
            // count emits 0 for a selection that yields no regular files, for example only empty
            // folders.
            countSubscription =
                    fileFlow.count()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) throws Exception {
                                    countText = getContext().getString(R.string.file_property_count_file, String.valueOf(aLong));
                                    countView.setText(countText);
                                }
                            });
        } else {
            countView.setText(countText);
        }

        // reduce emits nothing when no files are found, so in that case the size view is left
        // unchanged while the count shows 0.
        if (TextUtils.isEmpty(sizeText)) {
            sizeSubscription =
                    fileFlow
                            .map(new Function<File, Long>() {
                                @Override
                                public Long apply(File file) throws Exception {
                                    return file.length();
                                }
                            })
                            .reduce(new BiFunction<Long, Long, Long>() {
                                @Override
                                public Long apply(Long aLong, Long aLong2) throws Exception {
                                    return aLong + aLong2;
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) throws Exception {
                                    sizeText = FileSizeFormatter.formatBytes(aLong);
                                    sizeView.setText(sizeText);
                                }
                            });
        } else {
            sizeView.setText(sizeText);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A walk cut off here leaves its text empty, so the next onStart starts it over.
        RxBus.getInstance().dispose(countSubscription);
        RxBus.getInstance().dispose(sizeSubscription);

    }

    /**
     * Expands a path into the non-directory files beneath it, recursing through flatMap;
     * directories never appear in the output themselves.
     */
    private Flowable<File> collectFiles(File parent) {
        //如果是文件，直接发射该文件。
        //如果是目录，获取所有子文件。
        if (parent.isDirectory()) {
            File[] children = parent.listFiles();
            // listFiles returns null when the directory can't be read, which is treated as having
            // no children.
            if (children == null) {
                return Flowable.empty();
            }
            return Flowable.fromArray(children).flatMap(new Function<File, Publisher<File>>() {
                @Override
                public Publisher<File> apply(File file) throws Exception {
                    return collectFiles(file);
                }
            });
        } else {
            return Flowable.just(parent);
        }
    }

    /**
     * Closes the dialog from the confirm button, the only visible button.
     */
    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }
}
