/*
 * Lists a device's backed-up SMS messages and loads them page by page. onCreate sets up the list
 * and its scroll listener, then requests the first page. Each reply appends messages to the
 * adapter, keeps its min_id as the cursor for the next request, and uses page_total to decide
 * whether scrolling may load more. The adapter gets the device name, or DeviceInfo's default name
 * when the intent carries none.
 */
package com.wellelia.cloud.activity.backup;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.backup.SmsHistoryAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.SmsListBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.backup.SmsListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

import java.util.List;

public class DeviceSmsActivity extends BaseActivity {

    private SmsHistoryAdapter smsAdapter;
    /**
     * Cursor for the next request, taken from each reply's min_id.
     */
    private String minId;
    private boolean hasMore;
    private EndlessScrollListener loadMoreListener;

    private void loadSmsList() {
        SmsListRequest request = new SmsListRequest(String.valueOf(minId), "oneMode", "0");
        RetrofitClient.getLocalSecure()
                .enqueue(this, request, new BaseCallback() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (loadMoreListener != null) {
                            // The reset sits in onFinish rather than onSuccess, so it does not
                            // depend on the reply carrying a bean.
                            loadMoreListener.reset();
                        }
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        SmsListBean bean = (SmsListBean) response.getData();
                        if (bean != null) {
                            minId = bean.getMin_id();
                            List<SmsListBean.ListBean> list = bean.getList();
                            smsAdapter.addItems(list);
                            // hasMore stays true only when page_total equals 100; any other count,
                            // say 40, stops further loads.
                            hasMore = bean.getPage_total() == 100;
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sms);
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle(R.string.sms);
        String deviceName = getIntent().getStringExtra("deviceName");
        deviceName = TextUtils.isEmpty(deviceName) ? DeviceInfo.getDefaultName() : deviceName;

        RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(asFragmentActivity());
        recyclerView.setLayoutManager(layoutManager);
        // onLoadMore ignores scrolls to the end of the list until a reply has set hasMore.
        loadMoreListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadSmsList();
                }
            }
        };
        recyclerView.addOnScrollListener(loadMoreListener);
        smsAdapter = new SmsHistoryAdapter(deviceName);
        recyclerView.setAdapter(smsAdapter);

        // The first page is requested last, after smsAdapter exists, since onSuccess appends to
        // it.
        loadSmsList();
    }
}
