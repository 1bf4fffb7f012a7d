/*
 * Media control bar for a video player that shows either inline, as this view inside a layout (XML
 * constructors), or in a PopupWindow at the bottom of the screen (the one-argument constructor).
 * setAnchorView binds the play/pause button, seek bar and file-name label, inflating the layout
 * first in popup mode. setMediaPlayer supplies the player that the button, media keys and seek bar
 * drive. show makes the bar visible once the anchor is attached to a window, starts a progress
 * refresh loop on MediaHandler and schedules an auto-hide message that ends in onHidden. Seek-bar
 * progress is on a 0–1000 scale mapped onto the player's duration in milliseconds.
 */
package com.wellelia.cloud.ijkplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.view.VideoSeekBar;

import java.lang.ref.WeakReference;
import java.util.Locale;

import tv.danmaku.ijk.media.player.pragma.DebugLog;

public class IjkVideoMediaController extends FrameLayout implements IMediaController {
    private String fileName;
    private VideoSeekBar seekBar;
    private TextView fileNameView;
    private Context context;
    private MediaController.MediaPlayerControl player;
    private PopupWindow popupWindow;
    private View anchorView;
    private View rootView;
    private boolean shown;
    private ImageButton playPauseButton;
    private View playButton;
    private int animationStyle;
    private String tag = "IjkVideoMedialController";
    /**
     * Handler message codes: auto-hide calls onHidden, progress update refreshes the bar and
     * re-posts itself while the bar is shown.
     */
    private static final int MsgTypeAutoHide = 1;//自动隐藏
    private static final int MsgTypeUpdateProgress = 2;//更新进度条
    /**
     * Cleared by the first user-driven progress change and never set back, so a touch-and-release
     * before any user drag since construction does not seek.
     */
    private boolean initialSeek = true;
    /**
     * Set to true by the XML constructors before init; the one-argument constructor leaves it
     * false and builds the popup.
     */
    private boolean inlineMode = false;
    private MediaHandler handler;
    /**
     * Last duration read in updateProgress and used to turn seek progress into milliseconds; it is
     * zero until the first update, so a seek before then goes to position 0.
     */
    private long duration;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;
    /**
     * While true, updateProgress returns 0 without touching the bar and the handler stops
     * re-posting progress updates.
     */
    private boolean dragging;
    /**
     * Set by setBarProgress; while true, the handler skips updateProgress so the externally set
     * value is not overwritten, until setOutsideChangeProgress(false).
     */
    private boolean outsideChangeProgress = false;

    /**
     * 播放/暂停按钮点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show(3000) after toggling restarts the auto-hide timer so the bar stays up for three
            // more seconds.
            togglePlayPause();
            show(3000);
        }
    };

    /**
     * 拉动进度条事件监听
     */
    private VideoSeekBar.SeekBarListener seekListener = new VideoSeekBar.SeekBarListener() {

        @Override
        public void onStartTrackingTouch(VideoSeekBar videoSeekBar) {
            dragging = true;
            // Pending auto-hide is cancelled so the bar cannot disappear mid-drag; show in
            // onStopTrackingTouch schedules it again.
            handler.removeMessages(MsgTypeAutoHide);
        }

        @Override
        public void onProgressChanged(VideoSeekBar videoSeekBar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }
            // Example: duration 200000 ms and progress 250 give 50000 ms, shown as "00:50". Only
            // the label changes here; the real seek waits for release.
            long newPosition = (duration * progress) / 1000L;

            String time = formatTime(newPosition);
            if (initialSeek) {
                initialSeek = false;
            }

            if (null != seekBar) {
                seekBar.setProgressTimeText(time);
            }

        }

        @Override
        public void onStopTrackingTouch(VideoSeekBar videoSeekBar) {
            if (!initialSeek) {
                // Playback is started, then the seek target is computed from the final thumb
                // position.
                player.start();
                long newPosition = (duration * videoSeekBar.getProgress()) / 1000L;
                player.seekTo((int) newPosition);
            }
            show(3000);

            // show above has just queued a progress update while dragging was still true; removing
            // it and re-posting after dragging is cleared leaves a single refresh loop starting
            // one second later.
            handler.removeMessages(MsgTypeUpdateProgress);
            dragging = false;
            handler.sendEmptyMessageDelayed(MsgTypeUpdateProgress, 1000);
        }
    };

    public IjkVideoMediaController(Context context) {
        super(context);

        // inlineMode is still its default false here and init always returns true, so the popup is
        // always created.
        if (!inlineMode && init(context))
            createPopup();
    }

    public IjkVideoMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inline mode uses this view as the UI; its XML children are bound in onFinishInflate.
        rootView = this;
        inlineMode = true;
        init(context);
    }

    public IjkVideoMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        rootView = this;
        inlineMode = true;
        init(context);
    }

    @TargetApi(21)
    public IjkVideoMediaController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        rootView = this;
        inlineMode = true;
        init(context);
    }

    /**
     * Example: 3725000 ms gives 3725 s, so 1 h 2 min 5 s, "01:02:05"; 65000 ms gives "01:05".
     * Hours are not wrapped, and the hour field is dropped when it is zero.
     */
    public static String formatTime(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Each view is optional and skipped if absent from the layout; the seek-bar maximum of 1000
     * sets the per-mille scale used throughout.
     */
    private void bindViews(View v) {
        playPauseButton = v.findViewById(R.id.media_controller_play_pause);
        if (null != playPauseButton) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(clickListener);
        }

        seekBar = v.findViewById(R.id.media_controller_seek_bar);
        if (null != seekBar) {
            seekBar.setOnSeekBarChangeListener(seekListener);
            seekBar.setMax(1000);
        }

        fileNameView = v.findViewById(R.id.media_controller_file_name);
        if (null != fileNameView)
            fileNameView.setText(fileName);
    }

    private boolean init(Context context) {
        this.context = context;
        this.handler = new MediaHandler(this);
        return true;
    }

    private void createPopup() {
        popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(false);//失去焦点
        popupWindow.setBackgroundDrawable(null);//设置背景
        popupWindow.setOutsideTouchable(true);//点击外部消失

        // Default popup animation, replaceable through setAnimationStyle before show.
        animationStyle = android.R.style.Animation;
    }

    /**
     * Only ever disables the button when the player cannot pause, never re-enables it; an
     * IncompatibleClassChangeError from the player call is swallowed, leaving the button as it
     * was.
     */
    private void updatePauseButtonEnabled() {
        try {
            if (playPauseButton != null && !player.canPause()) {//是否可以播放/暂停
                playPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {

        }
    }

    /**
     * Returns the current position in ms, or 0 when no player is set or the user is dragging.
     */
    private long updateProgress() {
        if (null == player || dragging)
            return 0;

        int position = player.getCurrentPosition();
        int duration = player.getDuration();

        if (null != seekBar) {
            if (duration > 0) {
                // Long arithmetic keeps 1000 × position from overflowing int; position 30000 with
                // duration 120000 gives 250. A zero or negative duration leaves the primary
                // progress untouched.
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = player.getBufferPercentage();
            // Buffer percentage 0–100 is multiplied by 10 to fit the 0–1000 scale.
            seekBar.setSecondaryProgress(percent * 10);

            //显示已播放时间和视频时长
            seekBar.setProgressTimeText(formatTime(position));
            seekBar.setEndTimeText(formatTime(duration));
        }

        this.duration = duration;

        return position;
    }

    /**
     * Needs a player once the root view and button exist; it swaps the icon and shows the separate
     * play button only while paused.
     */
    private void updatePlayButton() {
            if (rootView == null)
                return;

            if (playPauseButton == null)
                return;

            if (player.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.media_controller_pause_button);
                if (playButton == null)
                    return;
                    playButton.setVisibility(GONE);
            } else {
                //pause 按钮
                playPauseButton.setImageResource(R.drawable.ic_video_play);
                if (playButton == null)
                    return;
                playButton.setVisibility(VISIBLE);
            }

    }

    /**
     * Does nothing without an anchor or when already hidden, so the listener fires only on a real
     * shown-to-hidden change.
     */
    @Override
    public void onHidden() {
        if (anchorView == null)
            return;

        if (shown) {
            try {
                // Stopping progress updates first ends the refresh loop; the handler also checks
                // shown before re-posting.
                handler.removeMessages(MsgTypeUpdateProgress);
                if (inlineMode)
                    setVisibility(GONE);
                else
                    popupWindow.dismiss();
            } catch (IllegalArgumentException ex) {
                // A popup whose view is already detached throws IllegalArgumentException on
                // dismiss; it is logged and the state still moves to hidden.
                DebugLog.d(tag, "MediaController already removed");
            }

            shown = false;
            if (onHiddenListener != null)
                onHiddenListener.onHidden();
        }
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    public interface OnShownListener {
        void onShown();
    }

    @Override
    public void show(int timeout) {
        // A null window token means the anchor is not yet attached, and a popup cannot be shown
        // without one.
        if (!shown && anchorView != null && anchorView.getWindowToken() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            if (playPauseButton != null)
                playPauseButton.requestFocus();
            updatePauseButtonEnabled();

            if (inlineMode) {
                setVisibility(VISIBLE);
            } else {
                int[] location = new int[2];

                anchorView.getLocationOnScreen(location);
                // Only the left edge is used: the full-width popup sits at the bottom of the
                // screen at the anchor's x position.
                Rect anchorRect =
                        new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1]
                                + anchorView.getHeight());

                popupWindow.setAnimationStyle(animationStyle);
                popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, anchorRect.left, 0);
            }

            shown = true;
            if (onShownListener != null)
                onShownListener.onShown();
        }

        // These steps run on every call, even when already shown, so each call refreshes the icon
        // and progress and pushes back auto-hide.
        updatePlayButton();

        handler.sendEmptyMessage(MsgTypeUpdateProgress);

        // A timeout of 0 shows without scheduling a hide and leaves any auto-hide already pending
        // in place.
        if (timeout != 0) {
            handler.removeMessages(MsgTypeAutoHide);
            handler.sendMessageDelayed(handler.obtainMessage(MsgTypeAutoHide), timeout);
        }
    }

    @Override
    public boolean isShowing() {
        return shown;
    }

    @Override
    public void showDefault() {
        show(3000);
    }

    protected View inflateView() {
        //获取布局解析器
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this returns the controller itself, so in popup mode the popup content is
        // this FrameLayout holding the inflated layout.
        return mInflater.inflate(R.layout.layout_media_controller, this);
    }

    /* (non-Javadoc)
     * @see android.view.View#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only the first down event of a press toggles, so key repeats and the matching up event
        // do not toggle again.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
            togglePlayPause();
            show(3000);

            if (playPauseButton != null)
                playPauseButton.requestFocus();

            return true;
        }

        // Stop only pauses; it is consumed for both down and up events.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (player.isPlaying()) {
                player.pause();
                updatePlayButton();
            }
            return true;
        }

        // Back and Menu hide the bar and are consumed, so they do not reach views behind it.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            onHidden();
            return true;
        }

        // Any other key keeps the bar visible and is then dispatched normally.
        show(3000);
        return super.dispatchKeyEvent(event);
    }

    public void togglePlayPause() {
        if (player.isPlaying())
            player.pause();
        else
            player.start();
        updatePlayButton();
    }

    public boolean isOutsideChangeProgress() {
        return outsideChangeProgress;
    }

    /**
     * Both getters need the seek bar to have been bound.
     */
    public int getMaxProgress() {
        return seekBar.getMax();
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    @Override
    public void onFinishInflate() {
        // Inline mode binds its XML children here; in popup mode rootView is still null until
        // setAnchorView.
        if (rootView != null)
            bindViews(rootView);
        super.onFinishInflate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(3000);
        // Every touch is consumed and keeps the bar visible for three more seconds.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(3000);
        // Returning false lets other handlers still receive the trackball event.
        return false;
    }

    @Override
    public void setAnchorView(View view) {
        anchorView = view;

        if (!inlineMode) {
            // Clearing first keeps repeated setAnchorView calls from stacking copies of the
            // layout.
            removeAllViews();
            rootView = inflateView();
            popupWindow.setContentView(rootView);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Rebinding re-attaches listeners and the file name; in inline mode rootView is this view.
        bindViews(rootView);
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public void setBarProgress(int progress) {
        // The flag is set before the progress so the handler's next update does not overwrite it.
        outsideChangeProgress = true;
        seekBar.setProgress(progress);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playPauseButton != null)
            playPauseButton.setEnabled(enabled);
        if (seekBar != null)
            seekBar.setEnabled(enabled);
        updatePauseButtonEnabled();
        super.setEnabled(enabled);
    }

    public void setFileName(String name) {
        // Kept so bindViews can apply the name when the views are bound later.
        fileName = name;

        if (fileNameView != null)
            fileNameView.setText(fileName);
    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
        // updatePlayButton asks the player for its state, so the player must be non-null here once
        // views are bound.
        updatePlayButton();
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        onHiddenListener = l;
    }

    public void setOnShownListener(OnShownListener l) {
        onShownListener = l;
    }

    public void setOutsideChangeProgress(boolean outsideChangeProgress) {
        this.outsideChangeProgress = outsideChangeProgress;
    }

    public void setPlayButton(View view) {
        playButton = view;
        // The extra play button shares the play/pause click behaviour and must be non-null.
        playButton.setOnClickListener(clickListener);
    }

    @SuppressWarnings("HandlerLeak")
    private static class MediaHandler extends Handler {
        WeakReference<IjkVideoMediaController> controllerRef;

        public MediaHandler(IjkVideoMediaController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            IjkVideoMediaController controller = controllerRef.get();

            if (controller == null)
                return;

            long pos;
            switch (msg.what) {
                case MsgTypeAutoHide:
                    controller.onHidden();
                    break;

                case MsgTypeUpdateProgress:
                    pos = controller.isOutsideChangeProgress() ? 0 : controller.updateProgress();
                    if (!controller.dragging && controller.shown) {
                        msg = obtainMessage(MsgTypeUpdateProgress);
                        // The delay aims for the next whole second of playback: position 12340 ms
                        // gives 660 ms; a returned 0 gives a full 1000 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        // Re-reading the play state each tick keeps the icon in step with pauses
                        // made outside the controller.
                        controller.updatePlayButton();
                    }
                    break;
            }
        }
    }
}
