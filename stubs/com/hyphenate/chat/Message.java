/*
 * Stand-in for the helpdesk (kefu) chat SDK's Message, which no registry serves: one chat message
 * kept in memory, with its peer, direction, status, attributes and content. The body is the served
 * IM SDK's EM*MessageBody, built from the content when first asked for.
 */
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Models one chat message kept only in memory. Static factories fix its type and direction, stamp
 * a random id and the creation time, and for sent messages take the sender from ChatClient's
 * current user name. The image, file, voice and video factories return null when the file does not
 * exist. The body is cached once built, so a body given through addBody before the first getBody
 * wins over the stored content, and one given later replaces the cached body. Status and error
 * change only through setStatus, and attribute lookups turn a missing key into the caller's
 * default or into null.
 */
public class Message {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    private final Type type;
    private final Direct direct;
    private final String msgId = UUID.randomUUID().toString();
    private final long msgTime = System.currentTimeMillis();
    private final Map<String, Object> attributes = new HashMap<>();
    private String from;
    private String to;
    private Status status = Status.CREATE;
    private int error;
    private boolean listened;
    private Callback messageStatusCallback;

    // The content the body is built from.
    private String text;
    private String localPath;
    private String thumbnailPath;
    private boolean sendOriginalImage;
    private int length;
    private double latitude;
    private double longitude;
    private EMMessageBody body;

    private Message(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    private static Message createSendMessage(Type type, String to) {
        Message message = new Message(type, Direct.SEND);
        message.from = ChatClient.getInstance().getCurrentUserName();
        message.to = to;
        return message;
    }

    public static Message createReceiveMessage(Type type) {
        Message message = new Message(type, Direct.RECEIVE);
        message.to = ChatClient.getInstance().getCurrentUserName();
        message.text = "";
        return message;
    }

    public static Message createTxtSendMessage(String content, String to) {
        Message message = createSendMessage(Type.TXT, to);
        message.text = content;
        return message;
    }

    public static Message createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        if (!new File(filePath).exists()) {
            return null;
        }
        Message message = createSendMessage(Type.IMAGE, to);
        message.localPath = filePath;
        message.sendOriginalImage = sendOriginalImage;
        return message;
    }

    public static Message createFileSendMessage(String filePath, String to) {
        if (!new File(filePath).exists()) {
            return null;
        }
        Message message = createSendMessage(Type.FILE, to);
        message.localPath = filePath;
        return message;
    }

    public static Message createVoiceSendMessage(String filePath, int timeLength, String to) {
        if (!new File(filePath).exists()) {
            return null;
        }
        Message message = createSendMessage(Type.VOICE, to);
        message.localPath = filePath;
        message.length = timeLength;
        return message;
    }

    public static Message createVideoSendMessage(String videoPath, String thumbPath, int timeLength, String to) {
        if (!new File(videoPath).exists()) {
            return null;
        }
        Message message = createSendMessage(Type.VIDEO, to);
        message.localPath = videoPath;
        message.thumbnailPath = thumbPath;
        message.length = timeLength;
        return message;
    }

    public static Message createLocationSendMessage(double latitude, double longitude, String address, String to) {
        Message message = createSendMessage(Type.LOCATION, to);
        message.latitude = latitude;
        message.longitude = longitude;
        message.text = address;
        return message;
    }

    public synchronized EMMessageBody getBody() {
        if (body == null) {
            switch (type) {
                case IMAGE:
                    EMImageMessageBody image = new EMImageMessageBody(new File(localPath));
                    image.setSendOriginalImage(sendOriginalImage);
                    body = image;
                    break;
                case FILE:
                    body = new EMNormalFileMessageBody(new File(localPath));
                    break;
                case VOICE:
                    body = new EMVoiceMessageBody(new File(localPath), length);
                    break;
                case VIDEO:
                    body = new EMVideoMessageBody(localPath, thumbnailPath, length, new File(localPath).length());
                    break;
                case LOCATION:
                    body = new EMLocationMessageBody(text, latitude, longitude);
                    break;
                case CMD:
                    body = new EMCmdMessageBody(text);
                    break;
                default:
                    body = new EMTextMessageBody(text);
                    break;
            }
        }
        return body;
    }

    public EMMessageBody body() {
        return getBody();
    }

    /**
     * The same message as the IM chat manager keeps it: same peer, direction, time and body, and
     * the same attribute map, so later attributes show there too.
     */
    EMMessage toEMMessage() {
        return new EMMessage(EMMessage.Type.valueOf(type.name()), EMMessage.Direct.valueOf(direct.name()),
                from, to, msgTime, getBody(), attributes);
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public String getMsgId() {
        return msgId;
    }

    public String messageId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getFrom() {
        return from;
    }

    public String from() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The body of a received message, in place of the one built from the content. */
    public synchronized void addBody(EMMessageBody body) {
        this.body = body;
    }

    public String getTo() {
        return to;
    }

    public String to() {
        return to;
    }

    public Status getStatus() {
        return status;
    }

    public Status status() {
        return status;
    }

    public int getError() {
        return error;
    }

    void setStatus(Status status, int error) {
        this.status = status;
        this.error = error;
    }

    String getLocalPath() {
        return localPath;
    }

    String getThumbnailPath() {
        return thumbnailPath;
    }

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public void setMessageStatusCallback(Callback callback) {
        this.messageStatusCallback = callback;
    }

    Callback getMessageStatusCallback() {
        return messageStatusCallback;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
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

    /**
     * Null when the attribute is not set; a String attribute is parsed as a JSON object.
     */
    public JSONObject getJSONObjectAttribute(String key) throws JSONException {
        Object value = attributes.get(key);
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        return new JSONObject(value.toString());
    }

    /**
     * A notification message is one the service sends about a ticket: it carries a "weichat"
     * attribute with an "event".
     */
    public boolean isNotificationMessage() {
        try {
            JSONObject weichat = getJSONObjectAttribute("weichat");
            return weichat != null && weichat.has("event");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Message{id=" + msgId + ", type=" + type + ", direct=" + direct + ", from=" + from
                + ", to=" + to + ", status=" + status + ", attributes=" + attributes + "}";
    }
}
