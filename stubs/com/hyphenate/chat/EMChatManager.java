/*
 * Stand-in for the IM SDK's EMChatManager (io.hyphenate:hyphenate-chat), which cannot run on this
 * host: the conversations kept in memory, keyed by the peer. Sending a message stores it in the
 * peer's conversation, except a command message, which only goes to the peer and is not kept in a
 * conversation; nothing reaches the network. The helpdesk ChatManager stores the messages it
 * sends here too, so both list the same chats.
 */
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMChatManager {

    private final Map<String, EMConversation> conversations = new HashMap<>();

    EMChatManager() {
    }

    /** Drops the chats (a new process of the app). */
    void reset() {
        synchronized (conversations) {
            conversations.clear();
        }
    }

    /**
     * Unlike the IM SDK, nothing is sent and no status callback runs; the message is only stored,
     * and a command message not even that.
     */
    public void sendMessage(EMMessage message) {
        saveMessage(message);
    }

    /**
     * Adds the message (a command message excepted) to the conversation with its peer (the
     * receiver of a sent message, the sender of a received one), creating that conversation when
     * there is none yet.
     */
    void saveMessage(EMMessage message) {
        if (message.getType() == EMMessage.Type.CMD) {
            return;
        }
        String peer = message.direct() == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
        synchronized (conversations) {
            EMConversation conversation = conversations.get(peer);
            if (conversation == null) {
                conversation = new EMConversation(peer);
                conversations.put(peer, conversation);
            }
            conversation.addMessage(message);
        }
    }

    /**
     * The live map: callers lock on it while they walk it.
     */
    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    /**
     * Removes the conversation; with deleteMessages its messages go too, from the helpdesk chat
     * manager's conversation as well (both keep the same chats). False when there was no such
     * conversation.
     */
    public boolean deleteConversation(String username, boolean deleteMessages) {
        if (deleteMessages) {
            ChatClient.getInstance().chatManager().clearConversation(username);
        }
        synchronized (conversations) {
            return conversations.remove(username) != null;
        }
    }
}
