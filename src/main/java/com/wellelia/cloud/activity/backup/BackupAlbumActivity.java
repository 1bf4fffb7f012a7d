/*
 * Shows the album backup screen and mirrors transfer events onto it. onCreate binds the views,
 * restores the auto-backup switch from BackupPreferences and registers progressListener as the
 * first listener of the Transmitter task manager; onDestroy replaces it with null. Turning the
 * auto switch on posts autoBackupTask, which sets the auto-backup flag and starts
 * BackupAlbumService when photo backups are queued and the account checks pass. Turning it off
 * drops a pending post and clears the primary tasks. During uploads the listener swaps the
 * last-backup time for a thumbnail with a progress bar and a remaining count.
 */
package com.wellelia.cloud.activity.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.localdb.BackupRepository;
import com.wellelia.cloud.service.BackupAlbumService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.TransferCallback;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.IOSSwitchView;

public class BackupAlbumActivity extends BaseActivity implements View.OnClickListener, IOSSwitchView
    .OnCheckedChangeListener {
  private ImageView    uploadImage;
  private ProgressBar  uploadProgress;
  private View         progressShadow;
  private TextView     residueText;
  private TextView     timeText;
  private IOSSwitchView autoSwitch;
  private TextView     albumChooseButton;
  private IOSSwitchView videoSwitch;
  /**
   * Runs autoBackupTask on the thread that created the activity; posting the same instance lets
   * removeCallbacks cancel a post that has not run yet.
   */
  private final Handler handler = new Handler();
  /**
   * Range of the progress bar, applied in onCreate; it is also the value shown when uploaded is 0.
   */
  private final int maxProgress = 100;

  /**
   * Two display modes: onStart shows only the last backup time, while onError and onComplete hide
   * it and show the bar, its shadow and the remaining count.
   */
  private TransferCallback progressListener = new TransferCallback() {
    @Override
    public void onStart() {
      uploadProgress.setVisibility(View.GONE);
      progressShadow.setVisibility(View.GONE);
      residueText.setVisibility(View.GONE);
      timeText.setVisibility(View.VISIBLE);
      // Reads the time from BackupPreferences again, so a time saved after onCreate appears.
      updateBackupTime();
    }

    @Override
    public void onProgress(long toltal, long uploaded) {
      // When uploaded is 0 the bar is set to its maximum instead of dividing by zero.
      uploadProgress.setProgress(uploaded == 0 ? uploadProgress.getMax() : (int) (toltal * 100 / uploaded));
    }

    @Override
    public void onError(String originPath, int count) {
      // The overlay is switched on only if the bar is not already shown, so repeated errors leave
      // the visibility alone.
      if (!uploadProgress.isShown()) {
        uploadProgress.setVisibility(View.VISIBLE);
        progressShadow.setVisibility(View.VISIBLE);
        residueText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);
      }
      ImageLoader.getInstance().loadCached(BackupAlbumActivity.this, originPath, uploadImage);
      // A failed file still shows its thumbnail and the remaining count, but with an empty bar.
      uploadProgress.setProgress(0);
      residueText.setText("剩余" + count + "个");
    }

    @Override
    public void onComplete(String originPath, long toltal, long uploaded, int count) {
      uploadProgress.setVisibility(View.VISIBLE);
      progressShadow.setVisibility(View.VISIBLE);
      residueText.setVisibility(View.VISIBLE);
      timeText.setVisibility(View.GONE);
      // Thumbnail of the file just finished, taken from the image cache.
      ImageLoader.getInstance().loadCached(BackupAlbumActivity.this, originPath, uploadImage);
      uploadProgress.setProgress(uploaded == 0 ? uploadProgress.getMax() : (int) (toltal * 100 / uploaded));
      residueText.setText("剩余" + count + "个");
    }
  };

  Runnable autoBackupTask = new Runnable() {
    @Override
    public void run() {
      // The general auto-backup flag is set even when no service is started below.
      BackupPreferences.getInstance().setAutoBackup(true);
      // The service starts only when the repository holds at least one photo backup record.
      if (hasPhotosToBackup()) {
        startBackupService();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_backup_album);
    getNavigationBar().initStyle();
    getNavigationBar().initButtons();
    getNavigationBar().setTitle(R.string.backup_album);
    uploadImage = findView(R.id.uploadingImg);
    progressShadow = findView(R.id.progressShadow);
    uploadProgress = findView(R.id.uploadingProgress);
    residueText = findView(R.id.residueTv);
    timeText = findView(R.id.timeTv);
    // Set before the listener is registered, so every progress value written later is read against
    // 100.
    uploadProgress.setMax(maxProgress);
    albumChooseButton = findView(R.id.album_choose_btn);

    autoSwitch = findView(R.id.auto_switch);
    videoSwitch = findView(R.id.video_switch);

    ViewUtil.setSelectableBackground(albumChooseButton);
    albumChooseButton.setOnClickListener(this);
    autoSwitch.setOnCheckedChangeListener(this);
    videoSwitch.setOnCheckedChangeListener(this);

    // The auto switch starts from the stored album setting; the video switch always starts off.
    boolean autoBackup = BackupPreferences.getInstance().isAutoBackupAlbum();
    autoSwitch.set(autoBackup);
    videoSwitch.set(false);

    updateBackupTime();
    // Registered last, after every view it writes is bound; onDestroy takes it off again.
    Transmitter.getInstance().getTaskManager().addFirstListener(progressListener);
  }

  private void updateBackupTime() {
    long time = BackupPreferences.getInstance().getBackupAlbumTime();
    // A stored time of 0 means no album backup is recorded, and the text is left empty.
    if (time != 0) {
      timeText.setText("最近备份时间：" + DateUtils2.formatTime(time));
    } else {
      timeText.setText("");
    }
  }

  private boolean hasPhotosToBackup() {
    // Builds a new repository and loads all photo backups only to check that the list is not
    // empty.
    return new BackupRepository().getBackups(BackupRepository.BackupType.photo).size() > 0;
  }

  private void startBackupService() {
    // isLoggedIn and hasPcsId must both hold; otherwise the call does nothing.
    if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
      Intent intent = new Intent(getApplicationContext(), BackupAlbumService.class);
      // Passes the stored hardware id under the key extra_hardware_id.
      intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
      startService(intent);
    }
  }

  @Override
  public void onCheckedChanged(IOSSwitchView v, boolean checked) {
    switch (v.getId()) {
      case R.id.auto_switch:
        BackupPreferences.getInstance().setAutoBackupAlbum(checked);

        if (checked) {
          // Posted rather than run inline, so the work runs after this switch callback returns.
          handler.post(autoBackupTask);
        } else {
          // Drops a post that has not run yet, then clears the task manager's primary tasks.
          handler.removeCallbacks(autoBackupTask);
          Transmitter.getInstance().getTaskManager().clearPrimary();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.album_choose_btn:
        startActivity(new Intent(BackupAlbumActivity.this, AlbumChooseActivity.class));
        break;
      default:
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Transmitter transmitter = Transmitter.peekInstance();
    // peekInstance can return null, so detaching is skipped when there is no transmitter; passing
    // null replaces progressListener as the first listener.
    if (transmitter != null) transmitter.getTaskManager().addFirstListener((TransferCallback) null);
  }
}
