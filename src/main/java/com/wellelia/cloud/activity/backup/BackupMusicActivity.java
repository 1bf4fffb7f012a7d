/*
 * Shows and controls automatic music backup. initViews reads the saved auto-backup flag and last
 * backup time from BackupPreferences, wires the switch and the folder button, and registers
 * progressListener as the task manager's second listener so upload progress and remaining counts
 * appear as they arrive. Turning the switch on posts autoBackupTask; turning it off cancels that
 * task and clears secondary transfers. onDestroy hands the task manager null in place of the
 * listener.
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
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.TransferCallback;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.service.BackupAudioService;
import com.wellelia.cloud.view.IOSSwitchView;

public class BackupMusicActivity extends BaseActivity implements
		View.OnClickListener, IOSSwitchView.OnCheckedChangeListener {

	private ProgressBar uploadProgress;

	private TextView residueText, timeText, folderChooseButton;

	private IOSSwitchView autoSwitch;

	private final Handler handler = new Handler();

	private final int maxProgress = 100;

	/**
	 * Moves the screen between two states: progress bar plus remaining count while files upload,
	 * or the last backup time text once onStart fires.
	 */
	private TransferCallback progressListener = new TransferCallback() {

		@Override
		public void onStart() {
			uploadProgress.setVisibility(View.GONE);
			residueText.setVisibility(View.GONE);
			timeText.setVisibility(View.VISIBLE);
			updateBackupTime();
		}

		@Override
		public void onProgress(long current, long total) {
			// Scales bytes to the 0–100 range in long arithmetic before casting, e.g. 30 of 120
			// gives 25; a zero total shows a full bar instead of dividing by zero.
			uploadProgress.setProgress(total == 0 ? uploadProgress.getMax()
					: (int) (current * maxProgress / total));
		}

		@Override
		public void onError(String path, int residue) {
			// Views are swapped only when the bar is hidden, so repeated errors do not toggle them
			// again; the bar then restarts at zero for the next file.
			if (!uploadProgress.isShown()) {
				uploadProgress.setVisibility(View.VISIBLE);
				residueText.setVisibility(View.VISIBLE);
				timeText.setVisibility(View.GONE);
			}
			uploadProgress.setProgress(0);
			residueText.setText("剩余" + residue + "个");
		}

		@Override
		public void onComplete(String path, long current, long total, int residue) {
			uploadProgress.setVisibility(View.VISIBLE);
			residueText.setVisibility(View.VISIBLE);
			timeText.setVisibility(View.GONE);
			uploadProgress.setProgress(total == 0 ? uploadProgress.getMax()
					: (int) (current * maxProgress / total));
			residueText.setText("剩余" + residue + "个");
		}
	};

	// Starts the audio backup service once the user is signed in
	Runnable autoBackupTask = new Runnable() {

		@Override
		public void run() {
			AppPreferences appPreferences = AppPreferences.getInstance();
			if (appPreferences.isLoggedIn()
					&& AccountPreferences.getInstance().hasPcsId()) {
				// Sets the general auto-backup flag, not just the music flag, before the service
				// is started with the stored hardware id as an extra.
				BackupPreferences.getInstance().setAutoBackup(true);
				Intent service = new Intent(getApplicationContext(),
						BackupAudioService.class);
				service.putExtra(
						"extra_hardware_id",
						BackupPreferences.getInstance()
								.getHardwareId());
				startService(service);
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_backup_music);
		getNavigationBar().enableBackButton();
		getNavigationBar().hideRightButton();
		getNavigationBar().setTitle(R.string.backup_music);
		initViews();
	}

	private void initViews() {
		uploadProgress = (ProgressBar) findView(R.id.uploadingProgress);
		residueText = (TextView) findView(R.id.residueTv);
		timeText = (TextView) findView(R.id.timeTv);
		autoSwitch = (IOSSwitchView) findView(R.id.auto_switch);
		folderChooseButton = (TextView) findView(R.id.folder_choose_btn);
		boolean autoBackup = BackupPreferences.getInstance()
				.isAutoBackupMusic();
		autoSwitch.set(autoBackup);
		ViewUtil.setSelectableBackground(folderChooseButton);
		updateBackupTime();
		folderChooseButton.setOnClickListener(this);
		autoSwitch.setOnCheckedChangeListener(this);
		Transmitter.getInstance().getTaskManager().addSecondListener(progressListener);
	}

	private void updateBackupTime() {
		long time = BackupPreferences.getInstance().getBackupMusicTime();
		// A stored time of zero means no backup has been recorded, so the text is left empty.
		if (time != 0) {
			timeText.setText("最近备份时间：" + DateUtils2.formatTime(time));
		} else {
			timeText.setText("");
		}
	}

	@Override
	public void onCheckedChanged(IOSSwitchView iOSSwitchView, boolean isChecked) {
		BackupPreferences.getInstance().setAutoBackupMusic(isChecked);
		if (isChecked) {
			// Posting runs the task on a later turn of this handler's loop, which lets
			// removeCallbacks drop it if the switch is turned off first.
			handler.post(autoBackupTask);
		} else {
			handler.removeCallbacks(autoBackupTask);
			Transmitter.getInstance().getTaskManager().clearSecondary();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.folder_choose_btn: {
			startActivity(new Intent(this, MusicChooseActivity.class));
			break;
		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// peekInstance may return null, and the task manager is touched only when a transmitter
		// already exists.
		Transmitter transmitter = Transmitter.peekInstance();
		if (transmitter != null) {
			transmitter.getTaskManager().addSecondListener(null);
		}
	}
}
