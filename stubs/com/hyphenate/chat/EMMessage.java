/*
 * Stand-in for the IM SDK's EMMessage (io.hyphenate:hyphenate-chat), which cannot run on this
 * host: one chat message kept in memory, with its peer, direction, body and attributes. A received
 * message stays unread until its conversation is marked as read.
 */
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum ChatType {
        Chat
    }

    private final Type type;
    private final Direct direct;
    private final long msgTime;
    private final Map<String, Object> attributes;
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    private EMMessageBody body;
    private boolean unread;

    EMMessage(Type type, Direct direct, String from, String to, long msgTime, EMMessageBody body,
              Map<String, Object> attributes) {
        this.type = type;
        this.direct = direct;
        this.from = from;
        this.to = to;
        this.msgTime = msgTime;
        this.body = body;
        this.attributes = attributes;
        this.unread = direct == Direct.RECEIVE;
    }

    public static EMMessage createSendMessage(Type type) {
        // The sender is the helpdesk ChatClient's signed-in user, where the IM SDK uses EMClient's
        // current user.
        return new EMMessage(type, Direct.SEND, ChatClient.getInstance().getCurrentUserName(), null,
                System.currentTimeMillis(), null, new HashMap<String, Object>());
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    boolean isUnread() {
        return unread;
    }

    void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = attributes.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
