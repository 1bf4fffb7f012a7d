/*
 * Lists friend search results passed in the launching intent and opens a friend's profile in
 * FriendInfoActivity, passing the friend's id, session user and nickname as extras. onCreate reads
 * the parcelled list, wires the ListView click handler in initViews, and then calls showResults.
 * showResults either jumps straight to the profile for a single match or fills the list through
 * FriendResultAdapter. The adapter binds avatar, nickname and session user to each row.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.CommonAdapter;
import com.wellelia.cloud.adapter.base.ViewHolder;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.SearchFriend;

import java.util.List;

public class SearchFriendResultActivity extends BaseActivity {
    /**
     * Null when the intent carries no list under the expected key; showResults then returns before
     * any adapter is set, leaving an empty screen.
     */
    private List<SearchFriend.FriendBean.DataBean> friendResults;
    private ListView listView;

    private void initViews() {
        listView = (ListView) findViewById(R.id.lv_search_friend_result);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked entry comes from the adapter set in showResults, which is built over
                // friendResults.
                SearchFriend.FriendBean.DataBean friend =
                        (SearchFriend.FriendBean.DataBean) parent.getItemAtPosition(position);
                Intent intent = new Intent(SearchFriendResultActivity.this, FriendInfoActivity.class);
                // These three extra keys must stay identical to the ones used for the single-match
                // shortcut in showResults.
                intent.putExtra("bundle_key_fid", friend.getId());
                intent.putExtra("bundle_key_friend_user_name", friend.getSession_user());
                intent.putExtra("bundle_key_friend_nickname", friend.getNick_name());
                startActivity(intent);
            }
        });
    }

    private void showResults() {
        if (friendResults == null) {
            return;
        }
        // A single match opens the friend's profile directly
        if (friendResults.size() == 1) {
            SearchFriend.FriendBean.DataBean friend = friendResults.get(0);

            Intent intent = new Intent(this, FriendInfoActivity.class);
            intent.putExtra("bundle_key_fid", friend.getId());
            intent.putExtra("bundle_key_friend_user_name", friend.getSession_user());
            intent.putExtra("bundle_key_friend_nickname", friend.getNick_name());
            startActivity(intent);
            // finish does not end this method, so the adapter below is still set on the closing
            // screen; an empty list also reaches that line and shows no rows.
            this.finish();
        }
        listView.setAdapter(new FriendResultAdapter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_search_friend_result);
        showBackButton();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getToolbar().setTitle(R.string.title_activity_search_result);

        // The extra key must match the sender's key exactly as written here.
        friendResults = getIntent().getParcelableArrayListExtra("bundle_key_seach_friend_result");

        // Order matters: showResults uses listView, which is assigned in initViews.
        initViews();
        showResults();
    }

    private class FriendResultAdapter extends CommonAdapter<SearchFriend.FriendBean.DataBean> {

        public FriendResultAdapter() {
            super(SearchFriendResultActivity.this, friendResults, R.layout.item_search_friend_result);
        }

        @Override
        public void convert(ViewHolder holder, SearchFriend.FriendBean.DataBean friendBean) {
            holder.loadImage(R.id.iv_avatar, friendBean.getAvatar());
            holder.setText(R.id.tv_nickname, friendBean.getNick_name());
            holder.setText(R.id.tv_friend_id, friendBean.getSession_user());
        }
    }
}
