/*
 * Carries a playback action together with an int code and a name given at construction. The action
 * is supplied separately through its setter.
 */
package com.wellelia.cloud.event;

public class PlaybackCommand {

    public enum PlaybackAction {
        SET_URI,
        PLAY,
        PAUSE,
        STOP,
        SEEK,
        GET_TIME,
        GET_VOLUME,
        SET_VOLUME
    }

    private PlaybackAction action;

    private int code;

    private String name;

    /**
     * The constructor does not set action, so getAction returns null until setAction is called.
     */
    public PlaybackCommand(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public PlaybackAction getAction() {
        return action;
    }

    public void setAction(PlaybackAction action) {
        this.action = action;
    }
}
