/*
 * Shows an invite header at position 0 followed by the chat conversations, so every conversation's
 * list index is its adapter position minus one. onBindViewHolder fills the header from the newest
 * stored invite and each conversation row through ConversationViewHolder.bind, which looks up
 * names and avatars in the shared data store. Clicks go to the header and conversation listeners,
 * which are checked for null only when the click happens. A touch on a row hands that row to the
 * swipe listener, so its content can slide aside to reveal the delete action.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.database.CloudDataStore;
import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.huanxin.domain.InviteMessage;
import com.wellelia.cloud.huanxin.summary.MessageSummary;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.widget.swipe.SwipeTouchListener;
import com.wellelia.cloud.widget.swipe.SwipeableItem;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private Context context;
    /**
     * Backing list in display order; replaceConversations copies the given items into it, so later
     * changes to the caller's list don't reach the rows.
     */
    private List<EMConversation> conversations = new ArrayList<EMConversation>();
    private InviteHeaderListener headerListener;
    private ConversationClickListener clickListener;
    private SwipeTouchListener swipeListener;

    public ConversationListAdapter(Context context)
    {
        this.context = context;
    }

    private LayoutInflater getInflater()
    {
        return LayoutInflater.from(context);
    }

    public void setHeaderListener(InviteHeaderListener listener)
    {
        this.headerListener = listener;
    }

    public void setConversationClickListener(ConversationClickListener listener)
    {
        this.clickListener = listener;
    }

    public void setSwipeListener(SwipeTouchListener swipeListener)
    {
        this.swipeListener = swipeListener;
    }

    public void removeConversation(EMConversation conversation)
    {
        // The index is read before removal because notifyItemRemoved needs the old position; a
        // conversation not in the list gives -1 and no notification.
        int itemIndex = conversations.indexOf(conversation);
        conversations.remove(conversation);
        if (itemIndex >= 0)
        {
            //多一个head，所以要加上1
            notifyItemRemoved(itemIndex + 1);
        }
    }

    public void replaceConversations(List<EMConversation> values)
    {
        // Null is ignored and the current rows stay.
        if (values != null)
        {
            conversations.clear();
            conversations.addAll(values);
            notifyDataSetChanged();
        }
    }

    public void refreshConversation(EMConversation conversation)
    {
        int itemIndex = conversations.indexOf(conversation);
        // Shifts the list index by one to skip the header row; e.g. the third conversation (index
        // 2) is redrawn at position 3.
        notifyItemChanged(itemIndex + 1);
    }

    @Override
    public int getItemCount()
    {
        //多一个head
        return conversations.size() + 1;
    }

    @Override
    public long getItemId(int position)
    {
        // The header always reports id 0; a conversation's id is the hashCode of its conversation
        // id, so it follows the conversation rather than its position.
        if (position > 0)
        {
            EMConversation item = conversations.get(position - 1);
            return item.conversationId().hashCode();
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
        {
            // 1000 marks the invite header and 1001 a conversation row; onCreateViewHolder only
            // tests for 1000.
            return 1000;
        }
        else
        {
            return 1001;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (position == 0)
        {
            InviteHeaderViewHolder headerHolder = (InviteHeaderViewHolder)holder;

            // The newest invite is read from the repository on every header bind rather than held
            // by the adapter, so rebinding position 0 picks up new invites.
            InviteMessageRepository repo = new InviteMessageRepository();

            final InviteMessage latestInvite = repo.getLatestInvite();
            if (latestInvite == null)
            {
                // With no invite the accept button is hidden, so its listener below can't be
                // reached while latestInvite is null.
                headerHolder.acceptButton.setVisibility(View.GONE);
                headerHolder.headContent.setText(context.getString(R.string.has_no_message));
            }
            else
            {
                headerHolder.acceptButton.setVisibility(View.VISIBLE);

                // Status 0 counts as not yet answered and leaves the button clickable; any other
                // status shows it as already agreed and disabled.
                if (latestInvite.getStatus() == 0)
                {
                    headerHolder.acceptButton.setText(context.getString(R.string.agree));
                    headerHolder.acceptButton.setEnabled(true);
                }
                else
                {
                    headerHolder.acceptButton.setText(context.getString(R.string.agreed));
                    headerHolder.acceptButton.setEnabled(false);
                }

                // The sender name is put straight before the request text, e.g. sender "userA"
                // gives "userA" followed by the request_to_be_friend string.
                headerHolder.headContent.setText(String.format("%s%s", latestInvite.getFromUser(), context.getString(R.string
                        .request_to_be_friend)));
            }

            // Listeners are set again on each bind; headerListener is read at click time, so one
            // set after binding still receives clicks.
            headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (headerListener != null)
                    {
                        headerListener.onHeaderClick(v);
                    }
                }
            });

            headerHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (headerListener != null)
                    {
                        headerListener.onHeaderAcceptClick(v, latestInvite);
                    }
                }
            });

        }
        else
        {
            ConversationViewHolder conversationHolder = (ConversationViewHolder)holder;

            // Minus one for the header row.
            final EMConversation conversation = conversations.get(position - 1);

            conversationHolder.bind(conversation);

            // The click handlers capture this bind's conversation, so a recycled holder reports
            // the conversation it was last bound to.
            conversationHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        clickListener.onConversationClick(v, conversation);
                    }
                }
            });

            conversationHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        clickListener.onConversationDelete(v, conversation);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == 1000)
        {
            // Any view type other than 1000 gets a conversation row.
            View view = getInflater().inflate(R.layout.item_conversation_list_header, parent, false);
            return new InviteHeaderViewHolder(view);
        }
        else
        {
            View view = getInflater().inflate(R.layout.item_conversation, parent, false);
            return new ConversationViewHolder(view);
        }
    }

    public class InviteHeaderViewHolder
            extends RecyclerView.ViewHolder
    {

        TextView headContent;
        Button acceptButton;

        public InviteHeaderViewHolder(View itemView)
        {
            super(itemView);

            headContent = (TextView)itemView.findViewById(R.id.conversation_head_content);
            acceptButton = (Button)itemView.findViewById(R.id.conversation_head_accept_btn);
        }

    }

    /**
     * Holds one conversation row; as a SwipeableItem it tells the swipe listener which view slides
     * and how far.
     */
    public class ConversationViewHolder
            extends RecyclerView.ViewHolder
            implements SwipeableItem
    {
        ImageView avatarView;
        TextView nameView;
        TextView messageView;
        TextView timeView;
        View deleteView;
        View actionContainer;
        View contentView;
        TextView unreadView;

        public ConversationViewHolder(View itemView)
        {
            super(itemView);

            avatarView = (ImageView)itemView.findViewById(R.id.conversation_avatar);

            nameView = (TextView)itemView.findViewById(R.id.conversation_name);
            messageView = (TextView)itemView.findViewById(R.id.conversation_latest_message);
            timeView = (TextView)itemView.findViewById(R.id.conversation_latest_time);
            deleteView = itemView.findViewById(R.id.conversation_action_delete);

            contentView = itemView.findViewById(R.id.conversation_item_contant);
            actionContainer = itemView.findViewById(R.id.conversation_action_container);

            unreadView = (TextView)itemView.findViewById(R.id.conversation_unread_count);

        }

        /**
         * The conversation id is used as the friend's session user to find the avatar;
         * conversations with no matching friend get the launcher icon.
         */
        private void loadAvatar(ImageView container, EMConversation conversation)
        {
            String unityId = conversation.conversationId();
            FriendBean.FriendData data = CloudDataStore.getInstance().getFriendBySessionUser(unityId);

            if (data != null)
            {
                ImageLoader.getInstance().loadDefault(context, data.getAvatar(), container);
            }
            else
            {
                ImageLoader.getInstance().loadResource(context, R.drawable.ic_launcher, container);
            }
        }

        private void showUnreadCount(TextView view, EMConversation conversation)
        {
            int unreadCount = conversation.getUnreadMsgCount();
            // Visibility is reset first because a recycled holder may have been hidden; e.g. 0
            // hides the badge, 7 shows "7", 150 shows "99+".
            view.setVisibility(View.VISIBLE);

            if (unreadCount == 0)
            {
                view.setVisibility(View.GONE);
            }
            else if (unreadCount > 99)
            {
                view.setText("99+");
            }
            else
            {
                view.setText(String.valueOf(unreadCount));
            }
        }

        private void showConversationName(TextView view, EMConversation conversation)
        {
            String unityId = conversation.conversationId();
            FriendBean.FriendData data = CloudDataStore.getInstance().getFriendBySessionUser(unityId);

            // With no matching friend, the conversation id is checked against the service friend's
            // session user and shows its nick name, otherwise the bare conversation id.
            if (data == null)
            {
                FriendBean.FriendData kefuData = CloudDataStore.getInstance().getServiceFriend();

                if (unityId.equals(kefuData.getSession_user()))
                {
                    view.setText(kefuData.getNick_name());
                }
                else
                {
                    view.setText(unityId);
                }
            }
            else
            {
                // The fname value is shown when non-empty, otherwise the nick name.
                String showName = TextUtils.isEmpty(data.getFname()) ? data.getNick_name() : data.getFname();
                view.setText(showName);
            }
        }

        @Override
        public float getSwipeWidth()
        {
            // The action container's current width is how far the content view can be swiped, so
            // it is 0 until that view has been laid out.
            return actionContainer.getWidth();
        }

        @Override
        public View getSwipeView()
        {
            return contentView;
        }

        public void bind(EMConversation conversation)
        {
            // A null conversation or one with no last message returns before any view is touched.
            if (conversation == null)
            {
                return;
            }

            EMMessage latestMessage = conversation.getLastMessage();
            if (latestMessage == null)
            {
                return;
            }

            //未读数量
            showUnreadCount(unreadView, conversation);

            loadAvatar(avatarView, conversation);

            showConversationName(nameView, conversation);

            messageView.setText(MessageSummary.getSummary(conversation.getLastMessage(), context), TextView.BufferType.SPANNABLE);

            timeView.setText(DateUtils2.formatShortDate(new Date(conversation.getLastMessage().getMsgTime())));

            // On each touch-down the row attaches itself to swipeListener, so setSwipeListener
            // must be called before the first touch; returning true consumes every touch event on
            // the row.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (MotionEventCompat.getActionMasked(event) ==  MotionEvent.ACTION_DOWN)
                    {
                        swipeListener.attach(ConversationViewHolder.this);
                    }

                    return true;
                }
            });
        }

    }


    /**
     * Callbacks for the header row: a tap on the row, and a tap on its accept button, which passes
     * the invite shown.
     */
    public interface InviteHeaderListener
    {

        public void onHeaderClick(View view);

        public void onHeaderAcceptClick(View view, InviteMessage invite);

    }


    /**
     * Callbacks for a conversation row: a tap on its content and a tap on its delete action.
     */
    public interface ConversationClickListener
    {

        public void onConversationClick(View view, EMConversation conversation);

        public void onConversationDelete(View view, EMConversation conversation);
    }

}
