/*
 * Shows a device's backed-up contacts as a list that loads page by page. onCreate builds the
 * RecyclerView with a divider and an EndlessScrollListener, then asks for the first page. Each
 * reply appends its items to the adapter and stores min_id and whether more pages follow.
 * Scrolling to the end calls loadContacts again only while hasMore is true, and each request sends
 * the stored minId so the server continues from there.
 */
package com.wellelia.cloud.activity.backup;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.backup.ContactHistoryAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.ContactListBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.backup.ContacterListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.view.DividerItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;

public class DeviceContactActivity extends BaseActivity {
    private ContactHistoryAdapter contactAdapter;
    /**
     * Cursor sent with each request: 0 before the first reply, then the min_id of the latest page.
     */
    private int minId;
    /**
     * Stays false until a reply sets it, so a scroll to the end cannot start a load before the
     * first page has arrived.
     */
    private boolean hasMore;
    private EndlessScrollListener loadMoreListener;

    private void loadContacts() {
        ContacterListRequest request = new ContacterListRequest(minId, "pageMode");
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
                        ContactListBean bean = (ContactListBean) response.getData();
                        if (bean != null) {
                            minId = bean.min_id;
                            // Items are appended, not replaced, so each page extends the list
                            // already shown.
                            contactAdapter.addItems(bean.list);
                            // More pages are expected only when page_total is exactly 200; a
                            // page_total of 150, for example, sets hasMore to false and further
                            // scrolling fetches nothing.
                            hasMore = bean.page_total == 200;
                        }
                    }
                });
    }

    private void setupList(String deviceName) {
        RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(asFragmentActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(asFragmentActivity()));
        loadMoreListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadContacts();
                }
            }
        };
        recyclerView.addOnScrollListener(loadMoreListener);

        contactAdapter = new ContactHistoryAdapter();
        recyclerView.setAdapter(contactAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_contact);
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle(R.string.contact);
        String deviceName = getIntent().getStringExtra("deviceName");
        deviceName = TextUtils.isEmpty(deviceName) ? DeviceInfo.getDefaultName() : deviceName;
        // setupList must run before loadContacts, because onSuccess writes to contactAdapter,
        // which setupList creates.
        setupList(deviceName);
        loadContacts();
    }
}
