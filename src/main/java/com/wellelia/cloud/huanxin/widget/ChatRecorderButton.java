/*
 * Drives a hold-to-talk button: pressing starts a voice recording and shows RecordDialog, dragging
 * above the button switches the dialog between its cancel hints, and releasing either discards the
 * clip or hands its path and length to the registered listener. The touch handler and the two
 * private start and finish methods share the recording flag, the start time and the cancel flag.
 * While recording, a main-thread runnable polls the recorder's volume into the dialog every 100
 * ms.
 */
package com.wellelia.cloud.huanxin.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.wellelia.cloud.huanxin.RecordDialog;
import com.wellelia.cloud.huanxin.VoiceRecorder;

import java.io.File;

/**
 * 按住说话按钮：按下开始录音，松开发送，上滑松开取消；不足1秒的录音丢弃
 */
public class ChatRecorderButton extends AppCompatButton {

    /**
     * Number of steps the recorder's volume is mapped into for the dialog.
     */
    private static final int VOLUME_LEVELS = 7;
    /**
     * Milliseconds between volume polls, so about ten dialog updates per second.
     */
    private static final long VOLUME_INTERVAL = 100;
    /**
     * Recordings shorter than this many milliseconds are discarded.
     */
    private static final long MIN_DURATION = 1000;

    /**
     * Bound to the main looper, so the volume loop and the delayed dismiss run on the UI thread
     * that owns the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioFinishRecorderListener finishListener;
    private RecordDialog recordDialog;
    /**
     * Set only once startRecording has run; finishRecording returns early while it is false, so a
     * second UP or CANCEL does nothing.
     */
    private boolean recording;
    private boolean wantToCancel;
    private long startTime;
    private int cancelDistance;

    /**
     * Reposts itself only while recording is true, so the loop stops by itself at the first run
     * after a finish; finishRecording also removes any pending run.
     */
    private final Runnable volumeUpdater = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                recordDialog.updateVolume(getRecorder().getVolume(VOLUME_LEVELS));
                handler.postDelayed(this, VOLUME_INTERVAL);
            }
        }
    };

    public ChatRecorderButton(Context context) {
        super(context);
        init(context);
    }

    public ChatRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatRecorderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // One dialog per button, reused for every recording.
        recordDialog = new RecordDialog(context);
        // 上滑50dp视为取消
        cancelDistance = (int) (50 * context.getResources().getDisplayMetrics().density);
    }

    private VoiceRecorder getRecorder() {
        // getExternalFilesDir gives null when external storage is unavailable; the voice folder
        // under internal storage is used instead.
        File dir = getContext().getExternalFilesDir("voice");
        if (dir == null) {
            dir = new File(getContext().getFilesDir(), "voice");
        }
        return VoiceRecorder.getInstance(dir.getAbsolutePath());
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.finishListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    // Y is relative to the button's top edge, so it goes negative above it; at
                    // density 2 the finger must be more than 100 px above the top.
                    boolean cancel = event.getY() < -cancelDistance;
                    // The dialog is switched only when the finger crosses the line, not on every
                    // move event.
                    if (cancel != wantToCancel) {
                        wantToCancel = cancel;
                        if (cancel) {
                            recordDialog.showReleaseToCancel();
                        } else {
                            recordDialog.showMoveUpToCancel();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                finishRecording(wantToCancel);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture the system takes away always discards the recording.
                finishRecording(true);
                break;
            default:
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private void startRecording() {
        wantToCancel = false;
        setPressed(true);
        getRecorder().startRecording();
        // SystemClock.elapsedRealtime is not moved by wall-clock changes, so the duration stays
        // correct.
        startTime = SystemClock.elapsedRealtime();
        recording = true;
        recordDialog.show();
        // Posted with no delay so the dialog shows a level at once.
        handler.post(volumeUpdater);
    }

    private void finishRecording(boolean cancel) {
        // The pressed look is cleared even when no recording is running.
        setPressed(false);
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(volumeUpdater);
        VoiceRecorder recorder = getRecorder();
        // For example, 2500 ms gives 2.5 seconds to the listener; 800 ms falls under MIN_DURATION
        // and is dropped.
        long duration = SystemClock.elapsedRealtime() - startTime;
        if (cancel) {
            recorder.discardRecording();
            recordDialog.dismiss();
        } else if (duration < MIN_DURATION) {
            recorder.discardRecording();
            recordDialog.showTooShort();
            // The "too short" hint stays up for one second before the dialog closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordDialog.dismiss();
                }
            }, 1000);
        } else {
            recorder.stopRecording();
            recordDialog.dismiss();
            String filePath = recorder.getFilePath();
            // A null path or no listener means the finished file is reported to nobody.
            if (finishListener != null && filePath != null) {
                finishListener.onAudioFinished(duration / 1000f, filePath);
            }
        }
    }

    public interface AudioFinishRecorderListener {
        void onAudioFinished(float seconds, String filePath);
    }
}
