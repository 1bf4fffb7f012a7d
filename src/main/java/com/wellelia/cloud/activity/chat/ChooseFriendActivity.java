/*
 * Lets the user pick a friend to share files or text with, then opens a chat with that friend.
 * onCreate stores the share extras from its intent, sets up a friend list with sticky headers and
 * a letter side bar, and loads friends on an IO thread. Tapping a friend shows a ShareToChatDialog
 * of type 3002 that carries the friend in a Bundle. onBind wires that dialog's confirm button to
 * start ArsChatActivity with the friend and the stored extras, then finish. The side bar scrolls
 * by using letters, a list built in the same order as the friends given to the adapter.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.chat.FriendListAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.chat.ShareToChatDialog;
import com.wellelia.cloud.domain.FriendBean;
import com.bigkoo.quicksidebar.QuickSideBarTipsView;
import com.bigkoo.quicksidebar.QuickSideBarView;
import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.wellelia.cloud.media.MediaModel;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.schedulers.Schedulers;

/**
 * 选择好友
 */
public class ChooseFriendActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView mRecyclerView;
    private FriendListAdapter mAdapter;
    QuickSideBarView mQuickSideBarView;
    QuickSideBarTipsView mQuickSideBarTipsView;
    /**
     * Files to share, read from the "shareFiles" extra. It may be null, which the dialog shows as
     * zero files.
     */
    private ArrayList<MediaModel> shareFiles;
    /**
     * Read once in onCreate and passed unchanged to the chat screen on confirm.
     */
    private String from, hardwareId, pcsName, text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_friend);
        shareFiles = getIntent().getParcelableArrayListExtra("shareFiles");
        from = getIntent().getStringExtra("from");
        hardwareId = getIntent().getStringExtra("hardwareid");
        pcsName = getIntent().getStringExtra("pcsname");
        text = getIntent().getStringExtra("text");
        getTitleBar().show();
        getTitleBar().setTitle("选择好友");
        getTitleBar().enableBack();
        // Clicks on the search icon reach onClick, which handles no view id.
        getTitleBar().setRightIcon(R.drawable.ic_search_blue, this);
        mRecyclerView = (RecyclerView) findView(R.id.choose_friend_recyclerView);
        mQuickSideBarView = (QuickSideBarView) findView(R.id.choose_friend_quickSideBarView);
        mQuickSideBarTipsView = (QuickSideBarTipsView) findView(R.id.contact_quickSideBar_TipsView);
        mQuickSideBarView.setOnQuickSideBarTouchListener(new SideBarTouchListener());

        LinearLayoutManager layoutManager = new LinearLayoutManager(asFragmentActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new FriendListAdapter();
        mAdapter.setOnFriendClickListener(new FriendClickHandler());
        mRecyclerView.setAdapter(mAdapter);

        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(headersDecor);

        loadFriends();
    }

    /**
     * One entry per friend, in the order passed to replaceFriends, so letters.indexOf(x) is the
     * index of the first friend whose letter is x. Repeated letters are expected.
     */
    private List<String> letters = new ArrayList<>();


    private void loadFriends() {
        // getFriends(false) runs on the IO scheduler and the result is applied on the main thread.
        // The subscription has no error consumer.
        Flowable.just(0L).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(new Function<Long, List<FriendBean.FriendData>>() {
                    @Override
                    public List<FriendBean.FriendData> apply(Long aLong) throws Exception {
                        FriendRepository friendRepository = new FriendRepository();
                        return friendRepository.getFriends(false);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FriendBean.FriendData>>() {
                    @Override
                    public void accept(List<FriendBean.FriendData> mNewFriends) throws Exception {
                        // letters is rebuilt before the adapter update, so side-bar lookups match
                        // the new list.
                        letters.clear();
                        for (FriendBean.FriendData friendData : mNewFriends) {
                            letters.add(friendData.getLetter());
                        }
                        mAdapter.replaceFriends(mNewFriends);
                    }
                });
    }

    private class FriendClickHandler implements FriendListAdapter.FriendClickListener {

        @Override
        public void onFriendClick(final View v) {
        }

        @Override
        public boolean onFriendItemLongClick(View v, int pos) {
            return false;
        }

        @Override
        public void onFriendItemClick(View v, int pos) {
            FriendBean.FriendData contactBean = mAdapter.getFriend(pos);
            final Bundle bundle = new Bundle();
            // The friend goes into a Bundle under "FriendData" so onBind can read it back from the
            // dialog.
            bundle.putParcelable("FriendData", contactBean);
            final ShareToChatDialog dialog = ShareToChatDialog.newInstance()
                    .setAvatar(contactBean.getAvatar())
                    .setName(contactBean.getNick_name()).setFileCount(shareFiles == null ? 0 : shareFiles.size());

            // Type 3002 is the value onBind switches on to attach this dialog's buttons.
            dialog.setListener(ChooseFriendActivity.this, 3002, bundle).show(ChooseFriendActivity.this
                    .getSupportFragmentManager(), "dialog_share_to_chat");
        }
    }

    private class SideBarTouchListener implements OnQuickSideBarTouchListener {
        @Override
        public void onLetterChanged(String s, int index, int y) {
            mQuickSideBarTipsView.setText(s, index, y);
            // 从触摸的字母往前找，定位到第一个存在的字母
            for (char i = s.charAt(0); i >= 'A'; i--) {

                if (letters.contains(String.valueOf(i))) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    linearLayoutManager.scrollToPositionWithOffset(letters.indexOf(String.valueOf(i)), 0);
                    return;
                }
            }

        }

        @Override
        public void onLetterTouching(boolean touch) {
            mQuickSideBarTipsView.setVisibility(touch ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            case 3002: {
                helper.setOnClickListener(com.wellelia.cloud.R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm handler reads the friend from the dialog's own bundle, so it
                        // uses the friend that was tapped to open this dialog.
                        final Bundle bundle = dialog.getBundleData();
                        if (bundle != null) {
                            FriendBean.FriendData data = bundle.getParcelable("FriendData");
                            if (data != null) {
                                // The chat screen receives the friend's session user, the friend
                                // itself, and every share extra this activity received.
                                Intent intent = new Intent(ChooseFriendActivity.this, ArsChatActivity.class);
                                intent.putExtra("extra_service_im_number", data.getSession_user());
                                intent.putExtra("extra_friend_data", data);
                                intent.putParcelableArrayListExtra("shareFiles", shareFiles);
                                intent.putExtra("from", from);
                                intent.putExtra("hardwareid", hardwareId);
                                intent.putExtra("pcsname", pcsName);
                                intent.putExtra("text", text);
                                startActivity(intent);
                                // finish closes the picker after the chat screen has been started.
                                finish();
                            }
                        }
                        // The dialog is dismissed on every confirm, including when the bundle or
                        // friend is missing and nothing is started.
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(com.wellelia.cloud.R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // No case matches, so every click routed here, including the title bar search icon, does
        // nothing.
        switch (v.getId()) {
        }
    }
}
