/*
 * Shows a call-log history list that fills page by page from the server. onViewReady reads the
 * type argument, sets up a vertical RecyclerView with an endless-scroll listener and the adapter,
 * then asks for the first page. Each request carries the type and the minId cursor. A successful
 * response appends its entries, moves the cursor to the returned min_id and decides from the page
 * total whether scrolling may fetch again.
 */
package com.wellelia.cloud.fragment.backup;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.backup.CallLogHistoryAdapter;
import com.wellelia.cloud.domain.CallLogListBean;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.CallRecordListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.view.DividerItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

public class CalllogHistoryFragment extends BaseFragment {

    private CallLogHistoryAdapter adapter;
    /**
     * Paging cursor sent as a string with each request: 0 for the first page, then the min_id of
     * the last response that had data.
     */
    private int minId;
    /**
     * Starts false, so scrolling fetches nothing until a response with data has set it.
     */
    private boolean hasNextPage;
    private EndlessScrollListener loadMoreListener;
    private String type;


    /**
     * Stores type under the "type" key that onViewReady reads back.
     */
    public static CalllogHistoryFragment newInstance(String type) {
        CalllogHistoryFragment fragment = new CalllogHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(R.layout.fragment_calllog_history, container);
    }

    @Override
    public void onViewReady() {
        type = getArguments().getString("type");

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getHostActivity(), LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = (RecyclerView) findView(R.id.rv_fragment_calllog_history);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity()));
        // The listener is assigned before the first loadCallLogs, so that request's onFinish
        // already finds it. Later loads run only while hasNextPage holds.
        loadMoreListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if(hasNextPage) loadCallLogs();
            }
        };
        recyclerView.addOnScrollListener(loadMoreListener);

        adapter = new CallLogHistoryAdapter();
        recyclerView.setAdapter(adapter);

        loadCallLogs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadCallLogs(){
        RetrofitClient.getDefault().execute(CalllogHistoryFragment.this, new CallRecordListRequest(type,String.valueOf(minId)) ,
                new BaseCallback() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Ends the listener's loading state so that a later scroll can ask for the
                        // next page.
                        if(loadMoreListener!=null) loadMoreListener.finishLoading();
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        CallLogListBean data = (CallLogListBean) response.getData();
                        // With no data, the cursor and hasNextPage stay as they were, so the next
                        // allowed scroll sends the same cursor again.
                        if (data != null) {
                            adapter.addItems(data.getList());
                            // For example, a page whose smallest id is 5120 makes the next request
                            // send "5120".
                            minId = data.getMin_id();
                            // Only a full page of 200 entries allows loading more
                            hasNextPage = data.getPage_total() == 200;
                        }
                    }
                });
    }
}
