/*
 * Loads the messages of the one conversation named by imNumber from the chat SDK's chat manager on
 * a background thread, as a list of its own.
 */
package com.wellelia.cloud.loader.chat;

import android.content.Context;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.Conversation;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.loader.BaseLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个会话的聊天记录，按时间先后
 */
public class ChatMessageLoader extends BaseLoader<List<Message>> {

    private final String imNumber;

    public ChatMessageLoader(Context context, String imNumber) {
        super(context);
        this.imNumber = imNumber;
    }

    @Override
    public List<Message> loadInBackground() {
        // imNumber identifies the conversation in the chat manager.
        Conversation conversation = ChatClient.getInstance().chatManager().getConversation(imNumber);
        if (conversation == null) {
            // An empty list rather than null, so callers can always iterate the result.
            return new ArrayList<Message>();
        }
        // The list is copied, since the SDK keeps adding to its own one while the chat is open.
        return new ArrayList<Message>(conversation.getAllMessages());
    }
}
