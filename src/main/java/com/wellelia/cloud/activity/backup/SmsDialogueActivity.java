/*
 * Shows the SMS messages of one address as a list that grows page by page as the user scrolls.
 * onCreate reads the title and address from the launching intent, wires a RecyclerView to a
 * SmsDetailAdapter and an EndlessScrollListener, then fetches the first page. Each response stores
 * its min_id in minId, which the next request sends back, and sets hasMorePages. The scroll
 * listener asks loadSmsList for another page only while that flag is true, and onFinish tells the
 * listener that the request is over.
 */
package com.wellelia.cloud.activity.backup;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.backup.SmsDetailAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.SmsListBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.SmsListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.view.DividerItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import java.util.List;

public class SmsDialogueActivity extends BaseActivity {

    private EndlessScrollListener scrollListener;
    private SmsDetailAdapter adapter;
    /**
     * Starts false and is set only from a response, so onLoadMore does nothing until the first
     * page has arrived.
     */
    private boolean hasMorePages;
    /**
     * Null for the first request; after each page it holds that page's min_id and is passed back
     * in the next request.
     */
    private String minId;
    private String address;

    private void loadSmsList() {

        // Built fresh for each page from the fixed address and the latest minId.
        SmsListRequest smsListRequest = new SmsListRequest(address, minId, "pageMode", "0");

        RetrofitClient.getDefault().request(this, smsListRequest, new BaseCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                // Tells the scroll listener this request has ended; the null check covers a
                // callback arriving while scrollListener is unset.
                if (scrollListener != null) scrollListener.finishLoading();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                SmsListBean data = (SmsListBean) response.getData();

                if (data != null) {
                    // A null data leaves minId and hasMorePages as they were, so a later scroll
                    // repeats the same request if the flag was still true.
                    minId = data.getMin_id();
                    List<SmsListBean.ListBean> list = data.getList();
                    adapter.addItems(list);
                    // a full page of 100 means there may be more to load
                    hasMorePages = data.getPage_total() == 100;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sms_dialogue);

        getNavigationBar().applyDefaultStyle();
        getNavigationBar().show();
        String title = getIntent().getStringExtra("title");
        getNavigationBar().setTitle(title);

        address = getIntent().getStringExtra("address");

        RecyclerView rv = (RecyclerView) findView(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(asFragmentActivity());
        rv.setLayoutManager(layoutManager);
        rv.addItemDecoration(new DividerItemDecoration(asFragmentActivity(), 0));
        // Scrolling toward the end calls onLoadMore; once a short page is seen (for example
        // page_total 37), hasMorePages turns false and no further requests are made.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMorePages) {
                    loadSmsList();
                }
            }
        };
        rv.addOnScrollListener(scrollListener);
        adapter = new SmsDetailAdapter();
        rv.setAdapter(adapter);

        // First page, sent while minId is still null.
        loadSmsList();
    }
}
