/*
 * Lets the user type a name and, by tapping a row that echoes the typed text, search for matching
 * users through the secure Retrofit client. SearchTextWatcher keeps keyword and the echo row in
 * step with the EditText, showing the row only while the text is non-empty. Tapping the row shows
 * a loading dialog and calls searchFriend. When the result has code 0 and at least one match, the
 * list goes to SearchFriendResultActivity and this screen finishes; an empty match list shows a
 * toast and keeps the screen open.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.SearchFriend;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.SearchFriend2;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class AddContactActivity extends BaseActivity {

    private ArsLoadingDialog loadingDialog;
    private TextView searchKeyView;
    private LinearLayout searchLayout;

    /**
     * Mirrors the EditText contents after each edit; null until the user first types.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        showBackButton();
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        EditText et_search_friend = (EditText) findViewById(R.id.et_search_friend);
        et_search_friend.addTextChangedListener(new SearchTextWatcher());
        et_search_friend.requestFocus();

        loadingDialog = new ArsLoadingDialog();
        searchKeyView = (TextView) findViewById(R.id.tv_search_key);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        // Hidden at start, so the search row cannot be tapped before the watcher has set keyword.
        searchLayout.setVisibility(View.GONE);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger2.log("执行搜索了-----" +keyword);
                loadingDialog.showLoading(AddContactActivity.this.getSupportFragmentManager());
                // Uses the field the watcher updates on every edit, so the search sends the text
                // that is visible when the row is tapped.
                searchFriend(keyword);
            }
        });
    }


    private class SearchTextWatcher implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An emptied field hides the row again, for example after the last character is
            // deleted.
            if (s.length() > 0) {
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchLayout.setVisibility(View.GONE);
            }
            // Echoes the raw text into the row label.
            searchKeyView.setText(s);
            keyword = s.toString();
        }
    }



    private void searchFriend(String keyword) {
        SearchFriend2 searchFriend = new SearchFriend2(keyword);
        RetrofitClient.getSecure().request(this, searchFriend, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                // Dismissed first so the dialog closes whichever branch runs below; the state-loss
                // variant lets it close even after the activity state has been saved.
                loadingDialog.dismissAllowingStateLoss();
                SearchFriend searchFriendResult = (SearchFriend) response.getData();
                // A non-zero code ends handling silently, with no toast and no navigation.
                if (searchFriendResult.getFriend().getCode() != 0) return;
                List<SearchFriend.FriendBean.DataBean> datas = searchFriendResult.getFriend().getData();
                if (datas.size() == 0) {
                    showToastResource(R.string.no_this_user);
                } else {
                    // The result screen is started before finish(), so it opens and this screen
                    // closes in one step.
                    openSearchResult(datas);
                    AddContactActivity.this.finish();
                }
            }
        });
    }

    private void openSearchResult(List<SearchFriend.FriendBean.DataBean> users) {
        Intent intent = new Intent(this, SearchFriendResultActivity.class);
        // The cast requires the response list to be an ArrayList of Parcelable items, or it throws
        // ClassCastException; the receiving activity has to read the same key.
        intent.putParcelableArrayListExtra("bundle_key_seach_friend_result", (ArrayList<? extends Parcelable>) users);
        startActivity(intent);
    }

}
