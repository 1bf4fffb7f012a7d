/*
 * Bundles a media command type, the media kind it targets, and an optional untyped payload. Values
 * are set only through the constructors and read through getters.
 */
package com.wellelia.cloud.event;

public class MediaCommand {

    public enum CommandType {
        SET_DEVICE, SET_URI, PLAY, PAUSE, STOP, GET_VOLUME, SET_VOLUME, SEEK
    }

    public enum MediaType {
        VIDEO, AUDIO, PHOTO
    }

    private CommandType command;
    private MediaType mediaType;
    private Object payload;

    /**
     * This form leaves payload null. Readers of getPayload must handle null for commands built
     * this way.
     */
    public MediaCommand(CommandType command, MediaType mediaType) {
        this.command = command;
        this.mediaType = mediaType;
    }

    /**
     * The payload is held as Object, so the caller that reads getPayload has to cast it to
     * whatever type this command's sender used.
     */
    public MediaCommand(CommandType command, MediaType mediaType, Object payload) {
        this.command = command;
        this.mediaType = mediaType;
        this.payload = payload;
    }

    public CommandType getCommand() {
        return command;
    }

    public Object getPayload() {
        return payload;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
