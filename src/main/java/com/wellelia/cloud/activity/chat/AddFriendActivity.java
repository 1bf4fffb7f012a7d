/*
 * Searches users by name and lists the matches so one can be opened for adding as a friend. The
 * title comes from getTitleText, and onSearch forwards each keyword to searchFriend, which queries
 * the secure Retrofit client. A response with code 0 and matches fills friendAdapter. Tapping a
 * listed user opens FriendInfoActivity with that user's id, session user name, nickname and the
 * whole data bean as extras.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.adapter.chat.FriendSearchAdapter;
import com.wellelia.cloud.domain.SearchFriend;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.SearchFriend2;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import java.util.List;

public class AddFriendActivity extends AbstractSearchActivity {

    private RecyclerView recyclerView;
    private FriendSearchAdapter friendAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onSearch(String keyWord) {
        searchFriend(keyWord);
    }


    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.add_friend);
    }

    /**
     * Runs after setContentView in onCreate because it looks up views in the inflated layout.
     */
    private void initViews() {
        getSearchView().setSearchHint(R.string.enter_user_name);

        friendAdapter = new FriendSearchAdapter(this);
        friendAdapter.setClickListener(new FriendSearchAdapter.OnFriendClickListener() {
            @Override
            public void onFriendClick(View view, SearchFriend.FriendBean.DataBean friend) {
                Intent intent = new Intent(AddFriendActivity.this, FriendInfoActivity.class);
                intent.putExtra("bundle_key_fid", friend.getId());
                intent.putExtra("bundle_key_friend_user_name", friend.getSession_user());
                intent.putExtra("bundle_key_friend_nickname", friend.getNick_name());
                // The bean itself is passed as well, so it must be Serializable or Parcelable for
                // putExtra to accept it.
                intent.putExtra("bundle_key_search_friend_data_bean", friend);
                startActivity(intent);
            }
        });
        // Adapter and layout manager are set before initSearch, so the list is ready by the time
        // the search is set up.
        recyclerView = (RecyclerView) findView(R.id.add_friend_recyclerview);
        recyclerView.setAdapter(friendAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initSearch();
    }

    private void searchFriend(String keyword) {
        SearchFriend2 searchFriend = new SearchFriend2(keyword);
        RetrofitClient.getSecure().request(this, searchFriend, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {

                SearchFriend searchFriendResult = (SearchFriend) response.getData();
                // A non-zero code returns without a message and leaves the earlier results in the
                // list.
                if (searchFriendResult.getFriend().getCode() != 0) return;
                List<SearchFriend.FriendBean.DataBean> datas = searchFriendResult.getFriend().getData();
                // An empty match shows a toast and also keeps the old list; for example, searching
                // a second name that has no user still shows the first name's matches.
                if (datas.size() == 0) {
                    showToastResource(R.string.no_this_user);
                } else {
                    friendAdapter.setFriends(datas);
                }
            }
        });
    }
}
