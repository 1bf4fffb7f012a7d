/*
 * Shows stored friend invitations and notices in a list, and lets the user accept an invite or
 * clear all of them. A single InviteMessageLoader, built in onCreate and registered under
 * loaderId, feeds the adapter through onLoadFinished. Each change to the stored invites is
 * followed by loader.reload(), so the list is read again from the repository. Accepting calls the
 * server through RetrofitClient, and only on success updates chat contacts, sends a command
 * message to the inviter and rewrites the stored status. Clearing goes through a confirmation
 * dialog whose buttons are wired in onBind by the dialog type 2008.
 */
package com.wellelia.cloud.fragment.chat;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.chat.InviteMessageAdapter;
import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.huanxin.chat.event.EventDispatcher;
import com.wellelia.cloud.huanxin.domain.InviteMessage;
import com.wellelia.cloud.loader.chat.InviteMessageLoader;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.AcceptFriend;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.UiUtil;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import java.util.List;

public class InviteMessgeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<InviteMessage>>, View.OnClickListener {
    private InviteMessageAdapter adapter;
    /**
     * Loader id passed to initLoader; if the loader manager already holds a loader under this id,
     * it reuses that loader and does not call onCreateLoader again.
     */
    private int loaderId = 1000;
    private InviteMessageLoader loader;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_invite_message, container, false);
    }

    @Override
    public void onViewReady() {
        getNavigationBar().showBackButton();
        getNavigationBar().setTitle(R.string.application_and_notify);
        getNavigationBar().hideRightIcon();
        // Clicks on this right-hand text reach onClick below, which opens the clear confirmation.
        getNavigationBar().setRightText(R.string.clear_application, this).setTextColor(getResources().getColor(R.color.text_black));
        RecyclerView invite_msg_listview = findView(R.id.invite_message_recyclerview);
        invite_msg_listview.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new InviteMessageAdapter(getContext());
        // Accept clicks from list rows come back through InviteClickHandler to acceptInvite.
        InviteMessageAdapter.InviteActionListener listener = new InviteClickHandler();
        adapter.setInviteListener(listener);
        invite_msg_listview.setAdapter(adapter);
        // The cast holds because onCreateLoader only ever returns an InviteMessageLoader; keeping
        // the returned instance lets reload() act on the loader that delivers to onLoadFinished.
        loader = (InviteMessageLoader) getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This instance is returned from onCreateLoader; onViewReady keeps whichever loader the
        // manager holds, so every refresh goes through the loader the list is bound to.
        loader = new InviteMessageLoader(getContext());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rightTvBtn:
                // Passing this with type 2008 makes the dialog call back into onBind, where case
                // 2008 attaches the cancel and confirm handlers; back and outside touches are
                // disabled, so one of those two buttons must close it.
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage("确定要清除通知吗？", R.color.theme_blue)
                        .setCancelText(R.string.cancel)
                        .setConfirmText(R.string.confirm)
                        .setShowDivider(false)
                        .setDialogCancelable(false)
                        .setCancelOutside(false)
                        .setListener(this, 2008)
                        .show(getChildFragmentManager(), "dialog_clear_notification");
                break;
        }
    }

    @Override
    public Loader<List<InviteMessage>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored and the loader built in onCreate is handed back, so onCreate
        // must have run before initLoader is called.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<InviteMessage>> loader, List<InviteMessage> data) {
        // Replaces the adapter's rows with each fresh result, including results produced by
        // reload().
        adapter.setInvites(data);
    }

    @Override
    public void onLoaderReset(Loader<List<InviteMessage>> loader) {
    }

    @Override
    public void onBind(AlarmViewHelper viewHolder, final BaseAlarmDialog dialog) {
        switch (dialog.getType()) {
            case 2008: {
                viewHolder.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // dismissAllowingStateLoss lets the dialog close even if the fragment's
                        // state has already been saved.
                        dialog.dismissAllowingStateLoss();
                    }
                });
                viewHolder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearInviteState();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            }
        }
    }

    private void clearInviteState() {
        InviteMessageRepository repository = new InviteMessageRepository();
        // The database is updated first so that the reload reads the cleared list. Only after
        // that is the change broadcast through the dispatcher.
        repository.clearInvites();
        loader.reload();
        EventDispatcher.getInstance().dispatch("", "");
    }

    private class InviteClickHandler implements InviteMessageAdapter.InviteActionListener {
        @Override
        public void onAcceptClick(View view, InviteMessage msg) {
            acceptInvite(msg);
        }

        @Override
        public void onItemClick(View view, InviteMessage invite) {
        }
    }

    private void acceptInvite(final InviteMessage msg) {
        // The accept request is built from the invite's reason value.
        AcceptFriend acceptFriend = new AcceptFriend(msg.getReason());
        RetrofitClient.getSecure()
                .execute(InviteMessgeFragment.this, acceptFriend, new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        // Runs only on a successful response; nothing below runs on failure, so
                        // the stored invite keeps its old status.
                        UiUtil.showShortToastRes(R.string.add_friend_succeed);
                        ServiceChatManager.getInstance().syncFriends();
                        // The inviter is told of the acceptance by a command message rather than a
                        // visible chat message.
                        sendAgreeCommand(msg.getUsername());
                        ServiceChatManager.getInstance().notifyContactChanged();
                        InviteMessageRepository repository = new InviteMessageRepository();
                        // The stored status is set to 1 by message id, and the reload that follows
                        // shows the row with that status.
                        repository.updateInviteStatus(msg.getMessageId(), 1);
                        loader.reload();
                    }
                });
    }

    private void sendAgreeCommand(String username) {
        // A CMD message carries only an action string; here the action is a JSON object with type
        // agree_friend, sent to the given user in a one-to-one chat.
        EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        msg.setChatType(EMMessage.ChatType.Chat);
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("type", (Object) "agree_friend");
        } catch (org.json.JSONException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        String action = json.toString();
        EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
        msg.setTo(username);
        msg.addBody(cmdBody);
        EMClient.getInstance().chatManager().sendMessage(msg);
    }
}
