/*
 * Acts as a remote control for DLNA playback without talking to the renderer itself: button and
 * seek-bar input become MediaCommand events posted on RxBus. PlaybackEvent messages from the bus
 * update the playing flag, the cached volume and the position info, while any PlaybackCommand
 * received is treated as the report of a failed command. Both streams are delivered on the main
 * thread, subscribed in onCreate and disposed in onDestroy. Volume and seek steps are computed
 * from the last values reported, and a seeking flag keeps position reports from moving the seek
 * bar while the user drags it and for 500 ms after release.
 */
package com.wellelia.cloud.activity.netdisk;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.event.MediaCommand;
import com.wellelia.cloud.event.PlaybackCommand;
import com.wellelia.cloud.event.PlaybackEvent;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.model.PositionInfo;

public class DLNAControllerActivity extends BaseActivity implements
        View.OnClickListener, BaseAlarmDialog.OnBindListener {

    private TextView shutdownButton;
    private ImageButton playPauseButton, volumeUpButton, volumeDownButton,
            seekForwardButton, seekBackButton, backButton;
    private TextView currentTimeText, totalTimeText, fileNameText, deviceNameText;
    private SeekBar seekBar;

    /**
     * Last volume the renderer reported; it changes only on UPDATE_VOLUME events, so several fast
     * taps before a report all send the same target.
     */
    private int volume;
    /**
     * playing decides whether the play/pause button sends PAUSE or PLAY and follows only reported
     * state and errors, not the taps themselves.
     */
    private boolean playing = false, seeking = false;
    /**
     * Both are in seconds as ModelUtil.fromTimeString returns them; for example "0:01:30" gives
     * 90. totalDuration stays 0 until the first position report.
     */
    private long currentPosition, totalDuration; // parsed from the position info time strings
    private PositionInfo positionInfo;

    private void initViews() {

        shutdownButton = (TextView) findView(R.id.shutdown_btn);
        playPauseButton = (ImageButton) findView(R.id.dlna_play_pause_btn);
        volumeUpButton = (ImageButton) findView(R.id.dlna_volume_up_btn);
        volumeDownButton = (ImageButton) findView(R.id.dlna_volume_down_btn);
        seekForwardButton = (ImageButton) findView(R.id.dlna_seek_forward_btn);
        seekBackButton = (ImageButton) findView(R.id.dlna_seek_back_btn);
        backButton = (ImageButton) findView(R.id.dlna_back_btn);
        currentTimeText = (TextView) findView(R.id.time_current);
        totalTimeText = (TextView) findView(R.id.time_total);
        seekBar = (SeekBar) findView(R.id.dlna_seek_bar);
        fileNameText = (TextView) findView(R.id.dlna_file_name_txt);
        deviceNameText = (TextView) findView(R.id.dlna_device_name_txt);

        playPauseButton.setOnClickListener(this);
        shutdownButton.setOnClickListener(this);
        volumeUpButton.setOnClickListener(this);
        volumeDownButton.setOnClickListener(this);
        seekForwardButton.setOnClickListener(this);
        seekBackButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        ViewUtil.setSelectableBackground(playPauseButton, volumeUpButton, volumeDownButton,
                seekForwardButton, seekBackButton);
        ViewUtil.setSelectableBorderlessBackground(shutdownButton, backButton);

        // The bar works in thousandths of the track: progress = position * 1000 / duration.
        seekBar.setMax(1000);
        seekBar.setProgress(0);

        String title = getIntent().getStringExtra("title");
        String uri = getIntent().getStringExtra("uri");
        String device = getIntent().getStringExtra("device");

        Logger2.debug("=== DLNA === Play Media Uri -> " + uri);
        Logger2.debug("=== DLNA === Device Name    -> " + device);

        fileNameText.setText(title);
        // Title, uri and device come from the launching intent; uri is only logged here.
        deviceNameText.setText(getString(R.string.dlna_device_playing, device));
    }

    private void seekTo(long position) {
        RxBus.getInstance().post(new MediaCommand(
                MediaCommand.CommandType.SEEK, MediaCommand.MediaType.VIDEO, Long.valueOf(position)));
    }

    /**
     * The toast names which command failed. Null actions are ignored entirely. A failed SEEK or
     * SET_VOLUME leaves playback state alone, while any other failure resets the button to "play"
     * and clears the playing flag.
     */
    private void onDlnaError(PlaybackCommand lastCommand) {
        if (lastCommand.getAction() != null) {
            switch (lastCommand.getAction()) {
                case SET_URI:
                    UiUtil.showShortToast("设置播放地址错误");
                    break;
                case PLAY:
                    UiUtil.showShortToast("播放错误");
                    break;
                case PAUSE:
                    UiUtil.showShortToast("暂停播放错误");
                    break;
                case STOP:
                    UiUtil.showShortToast("停止播放错误");
                    break;
                case SEEK:
                    UiUtil.showShortToast("跳转错误");
                    break;
                case GET_TIME:
                    UiUtil.showShortToast("获取播放进度错误");
                    break;
                case GET_VOLUME:
                    UiUtil.showShortToast("获取音量错误");
                    break;
                case SET_VOLUME:
                    UiUtil.showShortToast("设置音量错误");
                    break;
            }
            if (!(lastCommand.getAction() == PlaybackCommand.PlaybackAction.SEEK
                    || lastCommand.getAction() == PlaybackCommand.PlaybackAction.SET_VOLUME)) {
                playPauseButton.setImageResource(R.drawable.ic_dlna_play);
                playing = false;
            }
        }
    }

    /**
     * UPDATE_VOLUME expects an Integer and UPDATE_TIME a PositionInfo as event data; the casts
     * throw if the sender uses another type.
     */
    private void onDlnaStateChanged(PlaybackEvent event) {
        switch (event.getType()) {
            case PAUSED:
                playPauseButton.setImageResource(R.drawable.ic_dlna_play);
                playing = false;
                break;
            case PLAYED:
                playPauseButton.setImageResource(R.drawable.ic_dlna_pause);
                playing = true;
                break;
            case STOPPED:
                playPauseButton.setImageResource(R.drawable.ic_dlna_play);
                playing = false;
                break;
            case UPDATE_VOLUME:
                volume = (Integer) event.getData();
                break;
            case UPDATE_TIME:
                positionInfo = (PositionInfo) event.getData();
                refreshProgress();
                break;
        }
    }

    /**
     * observeOn(mainThread) delivers events through the main looper after onCreate returns, so
     * handlers touching views run after initViews even though this subscription is made first.
     */
    private void subscribeDlnaEvents() {
        addDisposables(RxBus.getInstance().observe(PlaybackEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PlaybackEvent>() {
                    @Override
                    public void accept(PlaybackEvent event) throws Exception {
                        onDlnaStateChanged(event);
                    }
                }), RxBus.getInstance().observe(PlaybackCommand.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PlaybackCommand>() {
                    @Override
                    public void accept(PlaybackCommand lastError) throws Exception {
                        onDlnaError(lastError);
                    }
                }));
    }

    private void increaseVolume() {
        // Steps by 5 and clamps at 100, e.g. a cached 98 sends 100.
        int nextVolume = volume + 5;
        if (nextVolume >= 100) {
            nextVolume = 100;
        }
        RxBus.getInstance().post(new MediaCommand(
                MediaCommand.CommandType.SET_VOLUME, MediaCommand.MediaType.VIDEO, Integer.valueOf(nextVolume)));
    }

    private void decreaseVolume() {
        // Steps down by 5 and clamps at 0, e.g. a cached 3 sends 0.
        int nextVolume = volume - 5;
        if (nextVolume <= 0) {
            nextVolume = 0;
        }
        RxBus.getInstance().post(new MediaCommand(
                MediaCommand.CommandType.SET_VOLUME, MediaCommand.MediaType.VIDEO, Integer.valueOf(nextVolume)));
    }

    private void seekForward() {
        // Jumps 30 seconds and clamps to the track length, e.g. 3590 of 3600 goes to 3600; before
        // the first position report both are 0, so this seeks to 0.
        long nextPosition = currentPosition + 30;
        if (nextPosition >= totalDuration) {
            nextPosition = totalDuration;
        }
        seekTo(nextPosition);
    }

    private void seekBackward() {
        // Jumps back 30 seconds and clamps at the start, e.g. 20 goes to 0.
        long nextPostion = currentPosition - 30;
        if (nextPostion <= 0) {
            nextPostion = 0;
        }
        seekTo(nextPostion);
    }

    private void refreshProgress() {
        // Skipped while the user drags, so a position report does not yank the thumb or overwrite
        // the preview time.
        if (seeking) {
            return;
        }

        String currentPositionStr = positionInfo.getRelTime();
        String trackDurationStr = positionInfo.getTrackDuration();

        // Missing time strings are shown and parsed as zero.
        if (currentPositionStr == null) {
            currentPositionStr = "0:00:00";
        }
        if (trackDurationStr == null) {
            trackDurationStr = "0:00:00";
        }

        currentTimeText.setText(currentPositionStr);
        totalTimeText.setText(trackDurationStr);
        currentPosition = ModelUtil.fromTimeString(currentPositionStr);
        totalDuration = ModelUtil.fromTimeString(trackDurationStr);
        // A zero duration, including an unknown one, leaves the bar untouched and avoids dividing
        // by zero.
        if (totalDuration == 0) {
            return;
        }

        // For example 90 of 3600 seconds gives progress 25 of 1000.
        seekBar.setProgress((int) ((currentPosition * 1000) / totalDuration));
    }

    @Override
    public void onBind(AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        super.onBind(viewHelper, dialog);

        switch (dialog.getType()) {
            // Type 2005 is a confirm dialog: cancel only dismisses it, confirm dismisses it and
            // closes this screen. dismissAllowingStateLoss avoids the exception a plain dismiss
            // raises once state is saved.
            case 2005:

                viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                        DLNAControllerActivity.this.finish();
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shutdown_btn:
                RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.STOP, MediaCommand.MediaType.VIDEO));
                // falls through to finish
            case R.id.dlna_back_btn:
                finish();
                break;
            case R.id.dlna_seek_back_btn:
                seekBackward();
                break;
            case R.id.dlna_seek_forward_btn:
                seekForward();
                break;
            case R.id.dlna_volume_up_btn:
                increaseVolume();
                break;
            case R.id.dlna_volume_down_btn:
                decreaseVolume();
                break;
            case R.id.dlna_play_pause_btn:
                // The command follows the cached flag; the icon changes only when the matching
                // PlaybackEvent or an error arrives.
                if (playing) {
                    RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.PAUSE, MediaCommand.MediaType.VIDEO));
                } else {
                    RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.PLAY, MediaCommand.MediaType.VIDEO));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_controller);
        setTranslucentStatusBar();
        // Subscriptions are registered before the views exist; this is fine only because of
        // main-thread delivery, as noted at subscribeDlnaEvents.
        subscribeDlnaEvents();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Disposes the bus subscriptions before the base teardown so no handler touches views of a
        // destroyed activity.
        clearDisposables();
        super.onDestroy();
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            long newPostion = (progress * totalDuration) / 1000;
            currentTimeText.setText(ModelUtil.toTimeString(newPostion));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            DLNAControllerActivity.this.seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek is sent once, on release, from the same thousandths-to-seconds conversion
            // used for the preview.
            long newPosition = (seekBar.getProgress() * totalDuration) / 1000;
            seekTo(newPosition);

            // delay 500ms to start update progress
            Flowable.empty()
                    .delay(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(new Action() {
                        @Override
                        public void run() throws Exception {
                            DLNAControllerActivity.this.seeking = false;
                        }
                    }).subscribe();
        }
    }
}
