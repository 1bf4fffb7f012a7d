/*
 * Loads the chat SDK's conversations on a background thread, keeps those with at least one message
 * and sorts them by the time of their last message, newest first.
 */
package com.wellelia.cloud.loader.chat;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.wellelia.cloud.loader.BaseLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 会话列表：有消息的会话，最近的在前
 */
public class ConversationLoader extends BaseLoader<List<EMConversation>> {

    public ConversationLoader(Context context) {
        super(context);
    }

    @Override
    public List<EMConversation> loadInBackground() {
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        List<EMConversation> list = new ArrayList<EMConversation>();
        // Iterates while holding the map's lock, so code that locks the same map cannot change it
        // mid-loop.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // The comparator below dereferences the last message, so conversations without one
                // must be left out here.
                if (conversation.getLastMessage() != null) {
                    list.add(conversation);
                }
            }
        }
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation c1, EMConversation c2) {
                long t1 = c1.getLastMessage().getMsgTime();
                long t2 = c2.getLastMessage().getMsgTime();
                // Descending: t1 = 100 and t2 = 200 give 1, so c2 sorts before c1.
                return t1 == t2 ? 0 : (t2 > t1 ? 1 : -1);
            }
        });
        return list;
    }
}
