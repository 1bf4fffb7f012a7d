/*
 * Plays one video full screen by building a black FrameLayout with a single SurfaceView, then
 * creating an IjkMediaPlayer in openVideo and preparing it asynchronously. When preparation
 * finishes, playback starts at once, or at the next onResume if the activity is paused by then.
 * Both the player's video size reports and the root's layout changes go through fitSurface, which
 * shrinks the surface to the video's aspect ratio. The controller reaches the player only through
 * playerControl, whose calls do nothing until prepared is set, and onDestroy releases the player.
 */
package com.wellelia.cloud.activity.netdisk;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.ijkplayer.IjkVideoMediaController;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays the video at "uri" (a phone path or a URL; box URLs carry the PCS session cookie) full
 * screen, with the play/pause and seek controls of IjkVideoMediaController shown on a tap.
 */
public class VideoPlayerActivity extends BaseActivity {

    private FrameLayout rootView;
    private SurfaceView surfaceView;
    private IjkVideoMediaController controller;
    private IjkMediaPlayer player;
    /**
     * Set once by the prepared listener and never cleared; every playerControl call checks it, so
     * the controller cannot drive a player that is still preparing or failed to open.
     */
    private boolean prepared;
    /**
     * True from onPause until onResume, and read by the prepared listener to decide whether
     * playback may start now.
     */
    private boolean paused;
    /**
     * Records a preparation that finished while paused, so onResume starts playback instead of
     * letting it begin in the background.
     */
    private boolean startOnResume;
    /**
     * Last value from the buffering listener; stays 0 until the first report, also before
     * preparation.
     */
    private int bufferPercentage;
    /**
     * Both stay 0 until the size listener fires, and fitSurface does nothing while either is 0.
     */
    private int videoWidth;
    private int videoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String uri = getIntent().getStringExtra("uri");
        String title = getIntent().getStringExtra("title");

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        // The surface starts out filling the root; fitSurface later narrows one of its sides.
        rootView.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(rootView);

        controller = new IjkVideoMediaController(this);
        controller.setAnchorView(surfaceView);
        controller.setFileName(title);
        // The controller reads position and state and sends play, pause and seek through
        // playerControl, never through the player directly.
        controller.setMediaPlayer(playerControl);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles the controller; returning true for every action claims
                // the whole gesture, so its move and up events arrive here and are ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (controller.isShowing()) {
                        controller.onHidden();
                    } else {
                        controller.showDefault();
                    }
                }
                return true;
            }
        });
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Refits only when the size changed, for example on rotation, not when the root
                // merely moves.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    fitSurface();
                }
            }
        });

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player is created in openVideo within onCreate, so it normally exists by the
                // time the surface is created and is attached here.
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    // Detaches the display when the surface goes away, such as when the activity
                    // leaves the screen; surfaceCreated attaches the new one.
                    player.setDisplay(null);
                }
            }
        });

        openVideo(uri);
    }

    private void openVideo(String uri) {
        IjkMediaPlayer.loadLibrariesOnce(null);
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                // Preparation finished while the activity was paused: only mark it, and onResume
                // starts playback.
                if (paused) {
                    startOnResume = true;
                    return;
                }
                mp.start();
                controller.showDefault();
            }
        });
        player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                videoWidth = width;
                videoHeight = height;
                fitSurface();
            }
        });
        player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Brings the controller back when playback ends.
                controller.show(0);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Logger2.error("VideoPlayerActivity play error: " + what + ", " + extra);
                UiUtil.showShortToast("视频播放失败");
                return true;
            }
        });
        try {
            // Box URLs need the PCS session, as in the audio player.
            if (uri.startsWith("http://")) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "PHPSESSID=" + BackupPreferences.getInstance().getUserSession());
                player.setDataSource(this, Uri.parse(uri), headers);
            } else {
                player.setDataSource(uri);
            }
            // Attaches the surface now only if it already exists; otherwise surfaceCreated
            // attaches it later.
            if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                player.setDisplay(surfaceView.getHolder());
            }
            // Returns at once; onPrepared fires later and sets prepared.
            player.prepareAsync();
        } catch (Exception e) {
            // On failure prepared stays false, so the controller's buttons do nothing and its
            // position reads 0.
            Logger2.error("VideoPlayerActivity open error: " + e);
            UiUtil.showShortToast("视频播放失败");
        }
    }

    /**
     * Sizes the surface to the video's aspect ratio inside the screen.
     */
    private void fitSurface() {
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        // Waits until both the video size and the root size are known; whichever of them arrives
        // last calls this method again and does the fit.
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Compares aspect ratios by cross-multiplying in long, avoiding division and int overflow.
        // Example: a 1920x1080 video on a 1080x1920 root gives 1920*1920 = 3686400 > 1080*1080 =
        // 1166400, so the video is wider: width 1080, height 1080*1080/1920 = 607.
        if ((long) videoWidth * height > (long) width * videoHeight) {
            params.width = width;
            params.height = (int) ((long) width * videoHeight / videoWidth);
        } else {
            params.height = height;
            params.width = (int) ((long) height * videoWidth / videoHeight);
        }
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }

    private final MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            if (player != null && prepared) {
                player.start();
            }
        }

        @Override
        public void pause() {
            if (player != null && prepared) {
                player.pause();
            }
        }

        @Override
        public int getDuration() {
            // The duration is 0 before preparation and is cut down from long to int.
            return player != null && prepared ? (int) player.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return player != null && prepared ? (int) player.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int pos) {
            if (player != null && prepared) {
                player.seekTo(pos);
            }
        }

        @Override
        public boolean isPlaying() {
            return player != null && prepared && player.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // Reads the field, so it answers even before preparation.
            return bufferPercentage;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // A pause before preparation is ignored here; the paused flag makes the prepared listener
        // hold playback instead.
        playerControl.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (startOnResume) {
            startOnResume = false;
            // Goes through playerControl, which only starts a player that is prepared and not yet
            // released.
            playerControl.start();
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is hidden before the player is released, and player is then nulled, so
        // any later playerControl call sees null and does nothing.
        controller.onHidden();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
