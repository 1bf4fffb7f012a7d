/*
 * Describes a set of video playback controls that the player view can show, hide and query, attach
 * to an anchor view and connect to its player.
 */
package com.wellelia.cloud.ijkplayer;

import android.view.View;
import android.widget.MediaController;

/**
 * Playback controls shown over a video: play/pause and the seek bar, hidden after a timeout.
 */
public interface IMediaController {

    /**
     * Hides the controls.
     */
    void onHidden();

    boolean isShowing();

    void setAnchorView(View view);

    /**
     * The controls act on the player through this control interface.
     */
    void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * Shows the controls; they hide again after timeout ms (0 keeps them up).
     */
    void show(int timeout);

    /**
     * Shows the controls for the default time.
     */
    void showDefault();
}
