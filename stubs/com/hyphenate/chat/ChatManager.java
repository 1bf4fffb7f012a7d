/*
 * Stand-in for the helpdesk (kefu) chat SDK's ChatManager, which no registry serves: a chat
 * service, so a plain stand-in. Sent messages go into in-memory conversations (keyed by the peer)
 * and the message listeners and each message's status callback are called; nothing reaches the
 * network. Attachments are the local files the messages name. deliver is the service's side: a
 * message from another account arriving for the signed-in user.
 */
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.Callback;

import java.io.File;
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

    public void downloadAttachment(Message message) {
        finishDownload(message, message.getLocalPath());
    }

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
