/*
 * Stand-in for the helpdesk (kefu) chat SDK's Conversation, which no registry serves: the messages
 * exchanged with one peer, kept in memory in the order they were added.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

    private final String conversationId;
    private final List<Message> messages = new ArrayList<>();

    Conversation(String conversationId) {
        this.conversationId = conversationId;
    }

    synchronized void addMessage(Message message) {
        messages.add(message);
    }

    synchronized void clear() {
        messages.clear();
    }

    public synchronized List<Message> getAllMessages() {
        return new ArrayList<>(messages);
    }
}
