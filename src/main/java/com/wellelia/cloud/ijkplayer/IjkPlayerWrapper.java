/*
 * Wraps one ijk media player at a time for audio. setDataSource throws away the old player and
 * prepares a new one in the background; start, pause, seek and the getters check the prepared
 * flag, which the prepared callback sets. A start that comes early is held in startWhenPrepared
 * and carried out by that callback. The completion, error and info listeners are kept in fields so
 * each new player gets them again.
 */
package com.wellelia.cloud.ijkplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.wellelia.cloud.util.Logger2;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * One ijk player for audio playback. Each setDataSource starts a new player that prepares in the
 * background; a start() before it is prepared plays as soon as it is. Playing holds the audio
 * focus.
 */
public class IjkPlayerWrapper {

    private final Context context;
    private final AudioManager audioManager;
    private IjkMediaPlayer player;
    /**
     * True only between onPrepared and the next newPlayer or release; every call into the player
     * checks it first.
     */
    private boolean prepared;
    /**
     * Remembers a start() made before preparing finished; pause and every new player clear it.
     */
    private boolean startWhenPrepared;
    private int bufferPercentage;

    private AudioManager.OnAudioFocusChangeListener focusListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnInfoListener infoListener;

    public IjkPlayerWrapper(Context context) {
        // Only the application context is kept, so the wrapper does not hold on to the screen that
        // created it.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private IjkMediaPlayer newPlayer() {
        // The previous player is released first, so at most one player exists.
        releasePlayer();
        prepared = false;
        startWhenPrepared = false;
        bufferPercentage = 0;
        IjkMediaPlayer mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Sets the wrapper's own fields; a later setDataSource replaces the player and
                // resets them.
                prepared = true;
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        // These may be null when no listener has been set yet; the setters below also push later
        // ones to the current player.
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnInfoListener(infoListener);
        player = mediaPlayer;
        return mediaPlayer;
    }

    /**
     * A failure is only logged; the player then stays unprepared, so start just waits and the
     * getters keep returning 0.
     */
    public void setDataSource(String path) {
        IjkMediaPlayer mediaPlayer = newPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger2.error("IjkPlayerWrapper setDataSource: " + e);
        }
    }

    public void setDataSource(Uri uri, Map<String, String> headers) {
        IjkMediaPlayer mediaPlayer = newPlayer();
        try {
            mediaPlayer.setDataSource(context, uri, headers);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger2.error("IjkPlayerWrapper setDataSource: " + e);
        }
    }

    public void setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        this.focusListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
        // Applied to the current player now and kept for every player made after.
        if (player != null) {
            player.setOnCompletionListener(listener);
        }
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
        if (player != null) {
            player.setOnErrorListener(listener);
        }
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
        if (player != null) {
            player.setOnInfoListener(listener);
        }
    }

    public void start() {
        if (player == null) {
            return;
        }
        if (focusListener != null) {
            // Focus is requested only when a focus listener was given, and its result is not
            // checked: playback goes on either way.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (player != null && prepared) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /**
     * In ms; 0 until the player is prepared.
     */
    public int getDuration() {
        if (player == null || !prepared) {
            return 0;
        }
        // The player gives a long; it is cast to int milliseconds.
        return (int) player.getDuration();
    }

    public int getCurrentPosition() {
        if (player == null || !prepared) {
            return 0;
        }
        return (int) player.getCurrentPosition();
    }

    public int getBufferPercentage() {
        // Last percentage reported by the current player; newPlayer sets it back to 0.
        return bufferPercentage;
    }

    public void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so every getter sees the not-prepared state.
        prepared = false;
    }

    public void release() {
        releasePlayer();
        startWhenPrepared = false;
        if (focusListener != null) {
            // Gives up the focus taken in start, using the same listener.
            audioManager.abandonAudioFocus(focusListener);
        }
    }
}
