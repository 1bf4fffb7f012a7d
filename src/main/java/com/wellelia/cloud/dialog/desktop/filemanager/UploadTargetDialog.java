/*
 * Lets the user confirm an upload of local files and pick the cloud folder they go to. The caller
 * supplies the files and a starting path. The folder row opens UploadPathChooseActivity, and a
 * chosen folder arrives as a LabelItem on the RxBus, which onCreate subscribes to and onDestroy
 * disposes. updatePathText turns the raw path into display text and keeps the raw path as the
 * view's tag, which the upload reads. Confirming uploads at once when WiFi is connected or the
 * account allows non-WiFi transfer; otherwise it asks through TransWithoutWifiDialog first.
 */
package com.wellelia.cloud.dialog.desktop.filemanager;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.UploadPathChooseActivity;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.event.LabelItem;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择上传路径的对话框。
 */
public class UploadTargetDialog extends BaseDialogFragment {

    private TextView pathView;
    private String path;
    /**
     * Held as an ArrayList so it can go into the Bundle as a Serializable.
     */
    private ArrayList<File> files;

    private Disposable subscription;

    public void setPath(String path) {
        this.path = path;
    }

    public void setFiles(List<File> files) {
        this.files = new ArrayList<>();
        this.files.addAll(files);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("upload_target_path");
            files = (ArrayList<File>) savedInstanceState.getSerializable("upload_target_files");
        }

        // Subscribed in onCreate and disposed only in onDestroy, so a folder chosen while the
        // chooser activity is in front is still received.
        subscription = RxBus.getInstance().observe(LabelItem.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LabelItem>() {
                    @Override
                    public void accept(LabelItem labelItem) throws Exception {
                        onPathChosen(labelItem);
                    }
                });
    }

    private void startUpload() {
        //WiFi 已连接或允许非WiFi传输时直接上传，否则弹出窗口询问用户。
        boolean wifiConnected = NetworkUtils.isWifiConnected(getContext());
        boolean transWithoutWifi = AccountPreferences.getInstance().isTransWithoutWifi();
        if (wifiConnected || transWithoutWifi) {
            // The upload target is the raw path from the tag, not the display text.
            FileActions.uploadFilesWithProgress((FragmentActivity) getHostActivity(), false, pathView.getTag().toString(), files);
        } else {
            new TransWithoutWifiDialog()
                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                        @Override
                        public void onContinue() {
                            FileActions.uploadFilesWithProgress((FragmentActivity) getHostActivity(), false, pathView.getTag().toString(), files);
                        }
                    })
                    .showIn(getFragmentManager());
        }
        // Dismisses right away in both branches; in the no-WiFi case the upload starts only if the
        // user continues in the second dialog.
        dismiss();
    }

    private void onPathChosen(LabelItem item) {
        path = item.getLabel();
        updatePathText();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upload_confirm, null);
        TextView titleTv = view.findViewById(R.id.title_tv);
        titleTv.setText(R.string.upload_to);

        TextView confirmBtn = view.findViewById(R.id.confirm_btn);
        confirmBtn.setText(R.string.confirm_to_upload);
        confirmBtn.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmBtn.setOnClickListener(new UploadClickListener());

        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        cancelBtn.setOnClickListener(new UploadClickListener());

        View customView = view.findViewById(R.id.custom_view_container);
        customView.setOnClickListener(new UploadClickListener());

        ViewUtil.setSelectableBackground(confirmBtn, cancelBtn, customView);

        TextView pathTv = view.findViewById(R.id.folder_name_tv);
        pathView = pathTv;
        updatePathText();

        builder.setView(view);
        return builder.create();
    }

    private void updatePathText() {
        String pathText = path;
        // The root "/" shows as the netdisk string.
        pathText = pathText.equals("/") ? getString(R.string.netdisk) : pathText;

        if (pathText.startsWith("/*public*")) {

            String startPrefix = pathText.startsWith("/*public*/") ? "/*public*/" : "/*public*";

            String currentPath = pathText.substring(startPrefix.length());

            String realFolder = "";

            if (!currentPath.startsWith("/")) {
                realFolder += "/";
            }

            realFolder += currentPath;

            pathText = "/" + getString(R.string.home_folder) + realFolder;
        }

        pathView.setText(pathText);
        // The tag keeps the unformatted path for startUpload.
        pathView.setTag(path);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("upload_target_path", path);
        outState.putSerializable("upload_target_files", files);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().dispose(subscription);
    }

    private class UploadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm_btn:
                    startUpload();
                    break;
                case R.id.cancel_btn:
                    dismiss();
                    break;
                // The folder row opens the chooser at the netdisk root.
                case R.id.custom_view_container:
                    Bundle bundle = new Bundle();
                    bundle.putString("currentpath", "/");
                    bundle.putString("title", getContext().getString(R.string.netdisk));
                    Intent intent = new Intent(getContext(), UploadPathChooseActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 4099);
                    break;
            }
        }
    }


}
