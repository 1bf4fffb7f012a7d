/*
 * Stand-in for ijkplayer's IMediaPlayer (not served by any registry): the player type its
 * listeners receive, with the listener interfaces and the buffering info codes (the same numbers
 * as android.media.MediaPlayer's).
 */
package tv.danmaku.ijk.media.player;

/**
 * Declares only start() of the player's methods, unlike ijkplayer's IMediaPlayer, which also
 * declares playback, data-source and listener-setting methods.
 */
public interface IMediaPlayer {

    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    void start();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
