/*
 * Screen for automatic file backup: a switch stores the setting and starts or stops backup, and a
 * button opens FolderListActivity. When switched on, a Runnable posted to the main Handler starts
 * BackupFileService with the stored hardware id, but only if the user is logged in and hasPcsId is
 * true. Progress comes through progressListener, which initViews registers with the Transmitter
 * task manager. Transfer events show the progress bar and remaining count, while onStart switches
 * back to the last backup time. onDestroy passes null to the same registration method.
 */
package com.wellelia.cloud.activity.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.service.BackupFileService;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.TransferCallback;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.IOSSwitchView;

/**
 * 备份文件的用户界面。
 */
public class BackupFileActivity extends BaseActivity implements View.OnClickListener,
        IOSSwitchView.OnCheckedChangeListener {
    private ProgressBar progressBar;
    private TextView residueView, timeView;
    private TextView folderButton;
    private IOSSwitchView autoSwitch;
    /**
     * Created with the activity on the UI thread, so posted runnables run there, and turning the
     * switch off can remove a start that has not run yet.
     */
    private final Handler handler = new Handler();
    private final int progressMax = 100;

    private TransferCallback progressListener = new TransferCallback() {
        @Override
        public void onStart() {
            progressBar.setVisibility(View.GONE);
            residueView.setVisibility(View.GONE);
            timeView.setVisibility(View.VISIBLE);

            updateBackupTime();
        }

        @Override
        public void onProgress(long transfered, long size) {
            // Percent of the current transfer: 30 of 120 gives 30*100/120 = 25. A size of 0 fills
            // the bar, and the multiply is done in long before the int cast.
            progressBar.setProgress(
                    size == 0 ? progressBar.getMax() : (int) (transfered * 100 / size));
        }

        @Override
        public void onError(String filePath, int leftCount) {
            // The bar is shown only if it is hidden; then progress resets to 0 and the remaining
            // count is shown.
            if (!progressBar.isShown()) {
                progressBar.setVisibility(View.VISIBLE);
                residueView.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.GONE);
            }
            progressBar.setProgress(0);
            residueView.setText("剩余" + leftCount + "个");
        }

        @Override
        public void onComplete(String filePath, long fileSize, long totalSize, int leftCount) {
            progressBar.setVisibility(View.VISIBLE);
            residueView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);

            // This file's size as a share of totalSize, so 50 of 200 gives 25; a totalSize of 0
            // fills the bar.
            progressBar.setProgress
                    (totalSize == 0 ? progressBar.getMax() : (int) (fileSize * 100 / totalSize));
            residueView.setText("剩余" + leftCount + "个");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_file);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.backup_file);

        initViews();
    }

    private void initViews() {
        progressBar = (ProgressBar) findView(R.id.uploadingProgress);
        residueView = (TextView) findView(R.id.residueTv);
        timeView = (TextView) findView(R.id.timeTv);
        autoSwitch = (IOSSwitchView) findView(R.id.auto_switch);
        folderButton = (TextView) findView(R.id.folder_manager_btn);

        boolean isAutoBackup = BackupPreferences.getInstance().isAutoBackupFile();
        autoSwitch.set(isAutoBackup);

        ViewUtil.setSelectableBackground(folderButton);

        updateBackupTime();

        folderButton.setOnClickListener(this);
        autoSwitch.setOnCheckedChangeListener(this);

        Transmitter transmitter = Transmitter.getInstance();
        transmitter.getTaskManager().addThirdListener(progressListener);
    }

    private void updateBackupTime() {
        long date = BackupPreferences.getInstance().getBackupFileTime();
        // A time of 0 means no backup yet, and the text is cleared.
        if (date != 0) {
            timeView.setText("最近备份时间：" + DateUtils2.formatTime(date));
        } else {
            timeView.setText("");
        }
    }

    @Override
    public void onCheckedChanged(IOSSwitchView view, boolean on) {
        BackupPreferences.getInstance().setAutoBackupFile(on);
        // On posts the start rather than running it inline. Off removes it if it is still pending
        // and calls clearTertiary on the task manager.
        if (on) {
            handler.post(backupRunnable);
        } else {
            handler.removeCallbacks(backupRunnable);
            Transmitter.getInstance().getTaskManager().clearTertiary();
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        switch (resId) {
            case R.id.folder_manager_btn: {
                Intent intent = new Intent(this, FolderListActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    Runnable backupRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing unless the user is logged in and hasPcsId is true; otherwise it also
            // sets the general auto-backup flag before starting the service.
            if (AppPreferences.getInstance().isLoggedIn()
                    && AccountPreferences.getInstance().hasPcsId()) {
                BackupPreferences.getInstance().setAutoBackup(true);
                Intent starter = new Intent(getApplicationContext(), BackupFileService.class);
                starter.putExtra("extra_hardware_id",
                        BackupPreferences.getInstance().getHardwareId());
                startService(starter);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Transmitter transmitter = Transmitter.peekInstance();
        if (transmitter != null) {
            // 取消监听回调
            transmitter.getTaskManager().addThirdListener(null);
        }
    }
}
