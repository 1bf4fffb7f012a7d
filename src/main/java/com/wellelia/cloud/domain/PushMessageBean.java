/*
 * Represents one stored notification. Two constructors cover the two states: a new message gets no
 * id, and a row read back from storage gets its id and handled flag. Only handled can change after
 * construction.
 */
package com.wellelia.cloud.domain;

/**
 * A notification the account received over MQTT, as kept in the user's database: its MQTT message
 * code, its text, its payload (JSON) and whether the user has acted on it.
 */
public class PushMessageBean {
    /**
     * Stays 0, the int default, for messages built with the three-argument constructor until they
     * are stored and rebuilt.
     */
    private int id;
    private int code;
    private String message;
    private String data;
    /**
     * False for new messages, since the three-argument constructor does not set it.
     */
    private boolean handled;

    /** A new message, not yet stored (no id) and not handled. */
    public PushMessageBean(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Builds a message read back from storage, with every field given.
     */
    public PushMessageBean(int id, int code, String message, String data, boolean handled) {
        this.id = id;
        this.code = code;
        this.message = message;
        this.data = data;
        this.handled = handled;
    }

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * The only mutator; every other field is fixed once the message is built.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
