/*
 * Shows the friend list with sticky letter headers, an A–Z side bar for jumping to a letter, and
 * pull-to-refresh. Pulling down calls loadContacts, which fetches the friends from the server,
 * stores them through FriendRepository and then forces ContactLoader to reload. The loader's
 * results arrive in onLoadFinished, which rebuilds contactLetters and replaces the adapter's rows.
 * A local "action_contact_changed" broadcast also triggers a reload through onContentChanged.
 * onCreate has to create the loader before onViewReady calls initLoader, because onCreateLoader
 * returns that instance. The broadcast receiver is registered in onCreate and unregistered in
 * onDestroy.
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
import com.wellelia.cloud.activity.chat.AddFriendActivity;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.chat.FriendInfoActivity;
import com.wellelia.cloud.adapter.chat.FriendListAdapter;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.loader.chat.ContactLoader;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.ListFriends;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.ServerConfig;
import com.bigkoo.quicksidebar.QuickSideBarTipsView;
import com.bigkoo.quicksidebar.QuickSideBarView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class ContactListFragment  extends BaseFragment implements LoaderManager.LoaderCallbacks<List<FriendBean.FriendData>> {

    /**
     * Built in onCreate and handed to the LoaderManager by onCreateLoader. The server refresh and
     * the broadcast reload both go through this one instance.
     */
    private ContactLoader contactLoader;

    private QuickSideBarTipsView quickSideBarTips;

    private QuickSideBarView quickSideBar;

    private RecyclerView recyclerView;

    private PtrClassicFrameLayout refreshLayout;

    /**
     * True while a finger is on the side bar. checkCanDoRefresh refuses a pull during that time,
     * so dragging down the side bar does not start a refresh.
     */
    private boolean isTouchingSideBar;

    private FriendListAdapter contactAdapter;
    /**
     * Kept in the same order as the list given to the adapter. The index of a letter plus one (the
     * add-friend row above the contacts) is therefore the scroll position of that letter's first
     * contact.
     */
    private List<String> contactLetters = new ArrayList<>();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The LoaderManager keys the loader by this id. A later initLoader with the same id reuses the
     * existing loader instead of calling onCreateLoader again.
     */
    private int loaderId = 10011;
    private BroadcastReceiver contactReceiver;

    /**
     * Only success is handled. On success the refresh header closes, the response is saved
     * locally, and the loader reloads, so the list is filled from the repository rather than
     * straight from the response.
     */
    private void loadContacts(){
        RetrofitClient.getSecure().enqueue(this, new ListFriends(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                refreshLayout.refreshComplete();
                Logger2.info("huanxin-----------获取联系人成功");
                FriendBean friendBean = (FriendBean) response.getData();
                // With no data the save is skipped, but the loader still reloads from what is
                // already stored.
                if(friendBean!=null){
                    List<FriendBean.FriendData> friendDatas = friendBean.Friend.data;
                    new FriendRepository().saveFriends(friendDatas);
                }
                if(contactLoader!=null){
                    contactLoader.forceLoad();
                }
            }
        });
    }

    /**
     * LocalBroadcastManager delivers only within this app process. Called from onCreate, after
     * contactLoader exists, because the receiver calls reloadContacts.
     */
    private void registerContactReceiver(){
        localBroadcastManager = LocalBroadcastManager.getInstance(getBaseActivity());
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_contact_changed");
        contactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_contact_changed")) {
                    Logger2.info("huanxin----------recieve ACTION_CONTACT_CHANAGED");
                    reloadContacts();
                }
            }
        };
        localBroadcastManager.registerReceiver(contactReceiver, intentFilter);
    }
    private void reloadContacts(){
        // On a started loader, onContentChanged starts a new load. On a stopped loader it records
        // the change, and the load runs when the loader starts again.
        contactLoader.onContentChanged();
    }
    private void unregisterContactReceiver(){
        // Balances the registration made in onCreate, so the receiver does not outlive the
        // fragment.
        localBroadcastManager.unregisterReceiver(contactReceiver);
    }



    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_contact_list, parent, false);
    }

    @Override
    public Loader<List<FriendBean.FriendData>> onCreateLoader(int id, Bundle args) {
        // Returns the instance built in onCreate rather than a new one, so contactLoader and the
        // LoaderManager share the same loader.
        return contactLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<FriendBean.FriendData>> loader, List<FriendBean.FriendData> data) {
        // The list is rebuilt in the same order as data. For example, contacts with letters A, A,
        // C give contactLetters [A, A, C]. indexOf("C") is 2, and with the row above the contacts,
        // C's first contact sits at position 3.
        contactLetters.clear();
        for (FriendBean.FriendData contact : data) {
            contactLetters.add(contact.getLetter());
        }
        contactAdapter.replaceFriends(data);
    }

    @Override
    public void onLoaderReset(Loader<List<FriendBean.FriendData>> loader) {

    }

    @Override
    public void onViewReady() {
        getLoaderManager().initLoader(loaderId,null,this);

        recyclerView = findView(R.id.contact_recyclerView);
        quickSideBar =  findView(R.id.contact_quickSideBarView);
        quickSideBarTips =findView(R.id.contact_quickSideBar_TipsView);

        quickSideBar.setOnQuickSideBarTouchListener(new SideBarTouchListener());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        contactAdapter = new FriendListAdapter();
        contactAdapter.setHeaderLayoutId(R.layout.item_contact_list_header);
        contactAdapter.setOnFriendClickListener(new FriendItemListener());

        recyclerView.setAdapter(contactAdapter);
        // Draws the sticky section headers that the adapter supplies for each letter group.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(contactAdapter);
        recyclerView.addItemDecoration(headersDecor);

        refreshLayout = findView(R.id.refresh);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        // With a resistance of 1.7 the header moves less than the finger does. With a ratio of 1.2
        // a refresh starts once the pull passes 1.2 times the header height. The close durations
        // are in milliseconds.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                loadContacts();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the side bar is not being touched and the list is
                // already scrolled to its top.
                return !isTouchingSideBar && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });

    }
    private class SideBarTouchListener implements com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener {
        @Override
        public void onLetterChanged(String letter, int position, int y) {
            // Shows the touched letter in a bubble at the touch height.
            quickSideBarTips.setText(letter, position, y);
            // Jump to the nearest letter at or before the touched one that has contacts
            for (int i=letter.charAt(0);i>='A';i--){
                // For example, touching "D" when contacts exist only under A and C checks D, then
                // C, finds C and stops. A letter whose code is below 'A', such as '#', skips the
                // loop, so the list does not scroll.
                if(contactLetters.contains(String.valueOf(((char)i)))){
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // indexOf returns the first occurrence, so the list lands on the first contact
                    // of that letter, placed at the top with offset 0.
                    linearLayoutManager.scrollToPositionWithOffset(contactLetters.indexOf(String.valueOf(((char)i))) + 1, 0);
                    break;
                }
            }
        }

        @Override
        public void onLetterTouching(boolean touched) {
            isTouchingSideBar = touched;
            // The tip bubble is shown only while the side bar is pressed.
            quickSideBarTips.setVisibility(touched ? View.VISIBLE : View.INVISIBLE);
        }
    }
    private class FriendItemListener implements FriendListAdapter.FriendClickListener{
        @Override
        public void onFriendClick(View v) {
            startActivity(new Intent(getActivity(), AddFriendActivity.class));
        }

        @Override
        public void onFriendItemClick(View v, int position) {
            FriendBean.FriendData friendData = contactAdapter.getFriend(position);
            Intent intent;
            // A row with id "-1" is swapped for the stored friend of ServerConfig.getKefuAccount()
            // and opens a chat directly. Every other row opens the friend's profile screen.
            if("-1".equals(friendData.getId())){
                FriendRepository repository = new FriendRepository();
                friendData = repository.getFriend(ServerConfig.getKefuAccount());
                intent = new Intent(getActivity(), ArsChatActivity.class);
                intent.putExtra("extra_service_im_number", ServerConfig.getKefuAccount());
                intent.putExtra("extra_friend_data",friendData);
            }else{
                intent = new Intent(getActivity(), FriendInfoActivity.class);
                intent.putExtra("bundle_key_fid", friendData.getId());
                intent.putExtra("bundle_key_friend_user_name", friendData.getSession_user());
                intent.putExtra("bundle_key_friend_nickname", friendData.getNick_name());
            }
            startActivity(intent);
        }

        @Override
        public boolean onFriendItemLongClick(View v, int position) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is created before registerContactReceiver, because the receiver's reload uses
        // contactLoader.
        contactLoader = new ContactLoader(getActivity());
        registerContactReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here, in onDestroy, to pair with the registration in onCreate.
        unregisterContactReceiver();
    }



    @Override
    public void onResume() {
        super.onResume();
    }
}
