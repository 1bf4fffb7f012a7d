/*
 * Shows the chat conversations from the Hyphenate EMClient SDK, with a friend-invite header and
 * rows that can be swiped to delete. ConversationLoader supplies the list, and onLoadFinished
 * passes it to the adapter. Reloads go through the loader's onContentChanged. They are started by
 * the local "action_contact_changed" broadcast, by EventDispatcher events whose data is not an
 * EMConversation, and by this fragment's own deletes and friend-accept commands. Tapping a row
 * marks its messages read, announces the change to unread counts and opens ArsChatActivity. Header
 * actions open or accept friend invites. onCreate registers the event listener and the receiver
 * and builds a loader, and onDestroy removes both registrations.
 */
package com.wellelia.cloud.fragment.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.chat.InvitedMessageActivity;
import com.wellelia.cloud.adapter.chat.ConversationListAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.huanxin.chat.event.EventDispatcher;
import com.wellelia.cloud.huanxin.domain.InviteMessage;
import com.wellelia.cloud.huanxin.listener.EventListener;
import com.wellelia.cloud.loader.chat.ConversationLoader;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.AcceptFriend;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.widget.swipe.SwipeActionCallback;
import com.wellelia.cloud.widget.swipe.SwipeTouchListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.List;

public class ConversationListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<EMConversation>>,EventListener {
    /**
     * Built in onCreate, returned by onCreateLoader when no loader with loaderId exists yet, and
     * reassigned from initLoader in onViewReady.
     */
    private ConversationLoader conversationLoader;
    private ConversationListAdapter conversationAdapter;

    private SwipeTouchListener.Callback swipeCallback;
    /**
     * Given the SwipeActionCallback, then attached to the RecyclerView and passed to the adapter
     * in onViewReady.
     */
    private SwipeTouchListener swipeHelper;

    private RecyclerView recyclerView;
    private int loaderId = 1000;
    private LocalBroadcastManager localBroadcastManager;

    private BroadcastReceiver conversationReceiver;

    /**
     * Reloads the conversations whenever contacts change, because conversation rows depend on the
     * stored friends.
     */
    private void registerConversationReceiver(){
        localBroadcastManager = LocalBroadcastManager.getInstance(getBaseActivity());
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_contact_changed");
         conversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_contact_changed")) {
                    Logger2.info("huanxin----------recieve ACTION_CONTACT_CHANAGED");
                    conversationLoader.onContentChanged();
                }
            }
        };
        localBroadcastManager.registerReceiver(conversationReceiver, intentFilter);
    }

    /**
     * Sends an AcceptFriend request built from the invite's reason. Only success is handled. On
     * success the friends are synced, the inviter is told through a command message, contact
     * listeners are notified, and the stored invite's status is updated. On failure none of this
     * runs, and the invite keeps its old status.
     */
    private void acceptInvite(final InviteMessage invite){
        RetrofitClient.getSecure().enqueue(this, new AcceptFriend(invite.getReason()), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                UiUtil.showShortToast(getString(R.string.add_friend_succeed));
                ServiceChatManager.getInstance().syncFriends();
                sendAgreeFriendCmd(invite.getUsername());
                ServiceChatManager.getInstance().notifyContactChanged();
                InviteMessageRepository messageRepository = new InviteMessageRepository();
                messageRepository.updateInviteStatus(invite.getMessageId(),1);

            }
        });
    }

    /**
     * Sends the inviter a command message, not a chat text, whose action string is the JSON
     * {"type":"agree_friend"}. It then asks the loader to reload the list.
     */
    private void sendAgreeFriendCmd(String toUserName){
            EMMessage cmdmsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmdmsg.setChatType(EMMessage.ChatType.Chat);

            org.json.JSONObject json = new org.json.JSONObject();
            try {
                json.put("type",(Object) "agree_friend");

            } catch (org.json.JSONException e) {
                // put declares JSONException. With a fixed key and a string value, the exception
                // is only logged, and the action falls back to an empty JSON object.
                ThrowableExtension.printStackTrace(e);
            }
            String action = json.toString();
            EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
            cmdmsg.setTo(toUserName);
            cmdmsg.addBody(cmdBody);
            EMClient.getInstance().chatManager().sendMessage(cmdmsg);

        conversationLoader.onContentChanged();
    }

    private void unregisterConversationReceiver(){
        localBroadcastManager.unregisterReceiver(conversationReceiver);
    }

    @Override
    public Loader<List<EMConversation>> onCreateLoader(int id, Bundle args) {
        // Returns the instance built in onCreate, so the first initLoader gives back that same
        // loader.
        return conversationLoader;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {

        return inflater.inflate( R.layout.fragment_conversation_list,parent,false);
    }

    @Override
    public void onLoadFinished(Loader<List<EMConversation>> loader, List<EMConversation> data) {
        Logger2.info("huanxin--------conversation onLoadFinished");
        // Replaces the whole list each time the loader delivers.
        conversationAdapter.replaceConversations(data);
    }

    @Override
    public void onLoaderReset(Loader<List<EMConversation>> loader) {

    }

    private class ConversationItemListener implements ConversationListAdapter.ConversationClickListener {

        @Override
        public void onConversationClick(View v, EMConversation conversation) {
            //先回执已读，再启动聊天窗口
            conversation.markAllMessagesAsRead();
            // Called after markAllMessagesAsRead, so listeners counting unread messages see this
            // conversation as read.
            sendUnreadBroadcast();
            conversationAdapter.refreshConversation(conversation);
            String username = conversation.conversationId();
            FriendRepository repository = new FriendRepository();
            // The conversation id is used as the friend's user name for the repository lookup.
            final FriendBean.FriendData friendData = repository.getFriend(username);
            Intent intent  = new Intent(getBaseActivity(), ArsChatActivity.class);
            intent.putExtra("extra_service_im_number", username);
            intent.putExtra("extra_friend_data",friendData);
            startActivity(intent);
        }

        @Override
        public void onConversationDelete(View v, EMConversation conversation) {
            // The true argument also deletes the conversation's stored messages.
            EMClient.getInstance().chatManager().deleteConversation(conversation.conversationId(), true);
            // The row is removed at once for immediate feedback, and the reload that follows
            // brings the list back in line with the SDK.
            conversationAdapter.removeConversation(conversation);
            conversationLoader.onContentChanged();
        }
    }

    private class InviteItemListener implements ConversationListAdapter.InviteHeaderListener{

        @Override
        public void onHeaderClick(View v) {
            Intent invitesIntent = new Intent(getActivity(), InvitedMessageActivity.class);
            InviteMessageRepository messageRepository = new InviteMessageRepository();
            // Opening the invite list marks the stored invites read first. The broadcast that follows lets
            // unread counts drop.
            messageRepository.markAllRead();
            sendUnreadBroadcast();
            startActivity(invitesIntent);
        }

        @Override
        public void onHeaderAcceptClick(View v, InviteMessage invite) {
            acceptInvite(invite);
            // acceptInvite only enqueues the request, so invites are marked read here without waiting
            // for the server's answer.
            InviteMessageRepository messageRepository = new InviteMessageRepository();
            messageRepository.markAllRead();
            sendUnreadBroadcast();

        }
    }
    @Override
    public void onViewReady() {
        // Calls the base class first, then binds this fragment's views.
        super.onViewReady();

        recyclerView = findView(R.id.conversation_recyclerview);

        conversationAdapter = new ConversationListAdapter(getBaseActivity());


        swipeCallback = new SwipeActionCallback();
        swipeHelper = new SwipeTouchListener(swipeCallback);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Stable ids let the RecyclerView keep each row's state across replaceConversations calls.
        conversationAdapter.setHasStableIds(true);
        recyclerView.setAdapter(conversationAdapter);
        conversationAdapter.setSwipeListener(swipeHelper);

        conversationAdapter.setHeaderListener(new InviteItemListener());
        conversationAdapter.setConversationClickListener(new ConversationItemListener());


        // Lets the swipe helper receive the list's touch events so rows can be swiped open.
        swipeHelper.attachToRecyclerView(recyclerView);
        // Started last, after the adapter is set up, because onLoadFinished writes into
        // conversationAdapter. A turned screen gets the loader kept from before, which the
        // reloads must reach.
        conversationLoader = (ConversationLoader) getLoaderManager().initLoader(loaderId,null,this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener and the receiver are registered before the loader is built. Both reach the
        // loader only when an event or broadcast arrives later.
        EventDispatcher.getInstance().addListener(this);
        registerConversationReceiver();
        conversationLoader = new ConversationLoader(getBaseActivity());
        super.onCreate(savedInstanceState);
     }

    @Override
    public void onDestroy() {
        // Both registrations are removed before super.onDestroy, so no events reach the fragment
        // after it is destroyed.
        EventDispatcher.getInstance().removeListener(this);
        unregisterConversationReceiver();
        super.onDestroy();

    }

    @Override
    public void onEvent(String action, Object data) {
        // A conversation payload only marks that conversation read and does not reload. Any other
        // payload reloads the whole list.
        if(data instanceof EMConversation){
            ((EMConversation) data).markAllMessagesAsRead();
        }else{
            conversationLoader.onContentChanged();
        }
    }

    private   void sendUnreadBroadcast(){
        // Sent through the application context, so the broadcast does not depend on this
        // fragment's activity still being attached.
        LocalBroadcastManager.getInstance(ArsCloudApplication.getInstance()).sendBroadcast(new Intent("action_getunread_message"));
        // Also notifies the EventDispatcher listeners.
        EventDispatcher.getInstance().dispatch("","");

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
