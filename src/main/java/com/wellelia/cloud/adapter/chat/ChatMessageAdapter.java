/*
 * Shows a chat conversation's messages in a RecyclerView, one row per Message in the adapter's own
 * list. getItemViewType asks MessageTypes for each message's flags, and onCreateViewHolder passes
 * that value to MessageHolderFactory to build the matching BaseMessageViewHolder. onBindViewHolder
 * then hands the holder its position, its message and this adapter, so the holder can read the
 * friend or the conversation id back. setMessages replaces the whole list, while refreshMessage
 * redraws the one row found by equality in that list.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.huanxin.chat2.BaseMessageViewHolder;
import com.wellelia.cloud.huanxin.chat2.MessageHolderFactory;
import com.wellelia.cloud.huanxin.chat2.MessageTypes;
import com.hyphenate.chat.Message;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter {

    private String conversationId;

    private FriendBean.FriendData friend;

    private List<Message> messages;

    public ChatMessageAdapter(Context context, FriendBean.FriendData friend) {
        this.messages = new ArrayList<>();
        this.friend = friend;
    }

    /**
     * Never returns null: with no friend set, each call gives a new empty FriendData, so changes
     * made to it are not kept between calls.
     */
    public FriendBean.FriendData getFriend() {
        if (friend == null)
            return new FriendBean.FriendData();
        else
            return friend;
    }

    public BaseMessageViewHolder createHolder(ViewGroup parent, int viewType) {
        return MessageHolderFactory.createViewHolder(parent, viewType);
    }

    public Message getMessage(int pos) {
        return messages.get(pos);
    }

    public void bindHolder(BaseMessageViewHolder holder, int position) {
        holder.bind(position, getMessage(position), this);
    }

    public void refreshMessage(Message message) {
        int index = messages.indexOf(message);
        notifyItemChanged(index);
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * A null list is ignored and the current messages stay; otherwise the elements are copied into
     * the adapter's own list, so later changes to the caller's list don't show until it is set
     * again.
     */
    public void setMessages(List<Message> messages) {
        if (messages != null) {
            this.messages.clear();
            this.messages.addAll(messages);
            notifyDataSetChanged();
        }
    }

    public String getConversationId() {
        return conversationId;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return MessageTypes.getMessageFlags(messages.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseMessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
