/*
 * Stand-in for the helpdesk (kefu) chat SDK's ChatManager, which no registry serves: a chat
 * service, so a plain stand-in. Sent messages go into in-memory conversations (keyed by the peer)
 * and the message listeners and each message's status callback are called; nothing reaches the
 * network. Attachments are the local files the messages name. deliver is the service's side: a
 * message from another account arriving for the signed-in user; its file stays with the service
 * until downloaded (copied) to the user's chat folder.
 */
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.Callback;

import com.hyphenate.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {

    private final Map<String, Conversation> conversations = new HashMap<>();
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private String boundConversationId;

    ChatManager() {
    }

    /** Drops the listeners and chats (a new process of the app). */
    synchronized void reset() {
        listeners.clear();
        conversations.clear();
        boundConversationId = null;
    }

    public void addMessageListener(MessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public synchronized Conversation getConversation(String id) {
        return conversations.get(id);
    }

    public void bindChatUI(String conversationId) {
        boundConversationId = conversationId;
    }

    public void unBind() {
        boundConversationId = null;
    }

    public void clearConversation(String id) {
        Conversation conversation = getConversation(id);
        if (conversation != null) {
            conversation.clear();
        }
    }

    public void sendMessage(Message message) {
        synchronized (this) {
            Conversation conversation = conversations.get(message.to());
            if (conversation == null) {
                conversation = new Conversation(message.to());
                conversations.put(message.to(), conversation);
            }
            conversation.addMessage(message);
        }
        // The IM chat manager lists the same chats.
        EMClient.getInstance().chatManager().saveMessage(message.toEMMessage());
        // Status and callbacks come at once on the caller's thread: success whenever the named
        // file exists or there is none, with a single onProgress of 100; the kefu SDK sends
        // through its server and reports progress and the result later.
        Callback callback = message.getMessageStatusCallback();
        if (message.getLocalPath() != null && !new File(message.getLocalPath()).exists()) {
            message.setStatus(Message.Status.FAIL, 404);
            if (callback != null) {
                callback.onError(404, "file not found: " + message.getLocalPath());
            }
        } else {
            message.setStatus(Message.Status.SUCCESS, 0);
            if (callback != null) {
                callback.onProgress(100, "");
                callback.onSuccess();
            }
        }
        for (MessageListener listener : listeners) {
            listener.onMessageSent();
        }
    }

    /**
     * A message from another account arrives, as the service would push it: it goes into the
     * conversation with its sender (and the IM chat manager's, unread) and the message listeners
     * get it; a command message only goes to the listeners.
     */
    public void deliver(Message message) {
        List<Message> messages = Collections.singletonList(message);
        if (message.getType() == Message.Type.CMD) {
            for (MessageListener listener : listeners) {
                listener.onCmdMessage(messages);
            }
            return;
        }
        if (message.getBody() instanceof EMFileMessageBody) {
            // The service keeps the sender's file; the phone's copy comes with the download.
            EMFileMessageBody body = (EMFileMessageBody) message.getBody();
            File folder = new File(PathUtil.getInstance().getImagePath().getParentFile(), "file");
            body.setRemoteUrl(body.getLocalUrl());
            body.setLocalUrl(new File(folder, body.getFileName()).getAbsolutePath());
        }
        synchronized (this) {
            Conversation conversation = conversations.get(message.from());
            if (conversation == null) {
                conversation = new Conversation(message.from());
                conversations.put(message.from(), conversation);
            }
            conversation.addMessage(message);
        }
        EMClient.getInstance().chatManager().saveMessage(message.toEMMessage());
        for (MessageListener listener : listeners) {
            listener.onMessage(messages);
        }
    }

    /** A received file is copied from where the service keeps it to the message's local url. */
    public void downloadAttachment(Message message) {
        // The kefu SDK downloads from its server; here the remote url is a local path copied with
        // Files.copy, any other message only has its local file checked, and the callback runs at
        // once.
        if (message.direct() == Message.Direct.RECEIVE && message.getBody() instanceof EMFileMessageBody) {
            EMFileMessageBody body = (EMFileMessageBody) message.getBody();
            File local = new File(body.getLocalUrl());
            if (body.getRemoteUrl() != null && !local.exists()) {
                local.getParentFile().mkdirs();
                try {
                    Files.copy(new File(body.getRemoteUrl()).toPath(), local.toPath());
                } catch (IOException e) {
                    // Reported as a failed download below.
                }
            }
            finishDownload(message, body.getLocalUrl());
            return;
        }
        finishDownload(message, message.getLocalPath());
    }

    /**
     * Downloads nothing: it only reports whether the local thumbnail file exists.
     */
    public void downloadThumbnail(Message message) {
        finishDownload(message, message.getThumbnailPath());
    }

    private void finishDownload(Message message, String path) {
        Callback callback = message.getMessageStatusCallback();
        if (path != null && new File(path).exists()) {
            message.setStatus(Message.Status.SUCCESS, 0);
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            message.setStatus(Message.Status.FAIL, 404);
            if (callback != null) {
                callback.onError(404, "no such file: " + path);
            }
        }
        for (MessageListener listener : listeners) {
            listener.onMessageStatusUpdate();
        }
    }

    public void setMessageListened(Message message) {
        message.setListened(true);
        for (MessageListener listener : listeners) {
            listener.onMessageStatusUpdate();
        }
    }

    public interface MessageListener {
        void onMessage(List<Message> messages);

        void onCmdMessage(List<Message> messages);

        void onMessageStatusUpdate();

        void onMessageSent();
    }
}
