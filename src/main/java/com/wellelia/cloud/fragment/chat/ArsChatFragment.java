package com.wellelia.cloud.fragment.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.AddFriendActivity;
import com.wellelia.cloud.adapter.ChatAdapter;
import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.huanxin.chat.event.EventDispatcher;
import com.wellelia.cloud.huanxin.listener.EventListener;
import com.wellelia.cloud.widget.LineTabsView;
import com.wellelia.cloud.widget.TipView;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat tab with a conversation page and a contact page. Its badge shows when there are unread chat
 * messages or unread invitations.
 */
public class ArsChatFragment extends BaseFragment implements View.OnClickListener,EventListener {
    private List<Fragment> fragments = new ArrayList<>();
    private TipView tipView;

    /**
     * The order must match the tab labels in onViewReady: conversations first, then friends.
     */
    private void addFragments() {
        fragments.add(new ConversationListFragment());
        fragments.add(new ContactListFragment());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewReady() {
        getNavigationBar().setTitle(R.string.chat);
        getNavigationBar().setRightButton1(R.drawable.ic_sharecircle_member_add, this);
        tipView = (TipView) findView(R.id.tip_view_chat_tab);
        LineTabsView tabsView = (LineTabsView) findView(R.id.tabs_chat);


        tabsView.setTabs(new int[]{R.string.conversation, R.string.friend});
        ViewPager viewPager = (ViewPager) findView(R.id.vp_chat);
        ChatAdapter chatAdapter = new ChatAdapter(getHostActivity(),getChildFragmentManager(), fragments);

        viewPager.setAdapter(chatAdapter);
        tabsView.bindViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn1:
                Intent intent = new Intent(getHostActivity(), AddFriendActivity.class);
                startActivity(intent);

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance, so a recreated view hands the same list to a new
        // adapter.
        addFragments();
        // Registered here and removed in onDestroy, so events arriving while no view exists still
        // call refreshUnreadBadge.
        EventDispatcher.getInstance().addListener(this);
    }

    @Override
    public void onEvent(String event, Object data) {
        // Every event, whatever its name or data, recomputes the badge.
        refreshUnreadBadge();
    }

    @Override
    public void onDestroy() {
        EventDispatcher.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUnreadBadge();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void refreshUnreadBadge() {
        int chatTotalUnread = EMClient.getInstance().chatManager().getUnreadMsgsCount();
        int inviteMsgs = new InviteMessageRepository().getUnreadCount();
        final int unreadCount = chatTotalUnread + inviteMsgs;
        // The counts are read on the calling thread. Only the visibility change is posted to the
        // UI thread.
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The badge is on or off. The total itself is never displayed.
                if (unreadCount > 0) tipView.setVisibility(View.VISIBLE);
                else tipView.setVisibility(View.GONE);
            }
        });
    }
}
