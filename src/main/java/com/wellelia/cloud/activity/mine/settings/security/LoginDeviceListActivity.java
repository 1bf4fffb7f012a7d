/*
 * Lists the devices logged in to the account and lets the user delete one. The list is fetched
 * through loadDevices on creation, on each pull-to-refresh and after each successful delete, and
 * each fetch replaces the adapter's data. A row tap stores the device id and opens a bottom sheet
 * whose delete button sends a delete request for that stored id. A shared loading dialog covers
 * requests, except pull-to-refresh loads, which rely on the pull header instead.
 */
package com.wellelia.cloud.activity.mine.settings.security;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.item.LoginDeviceAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.profile.ClientDevDelRequest;
import com.wellelia.cloud.retrofit.profile.ClientDevGetRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

public class LoginDeviceListActivity extends BaseActivity implements View.OnClickListener, LoginDeviceAdapter.DeviceClickListener {
    private PtrClassicFrameLayout refreshLayout;
    private LoginDeviceAdapter deviceAdapter;
    private LinearBottomSheetDialog deleteDialog;
    /**
     * Set by onDeviceClick and read when the bottom sheet's delete button is tapped; it is the
     * only link between the two.
     */
    private String selectedDeviceId;
    private ArsLoadingDialog loadingDialog;
    /**
     * Set by the pull-to-refresh handler. onStart reads it when deciding whether to show
     * loadingDialog.
     */
    private boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(R.string.login_device_list);

        loadingDialog = new ArsLoadingDialog();

        refreshLayout = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
        final RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        deleteDialog = new LinearBottomSheetDialog(this, R.layout.dialog_delete);
        deleteDialog.setClickListener(this);

        deviceAdapter = new LoginDeviceAdapter();
        recyclerView.setAdapter(deviceAdapter);
        deviceAdapter.setListener(this);

        refreshLayout.setLastUpdateTimeRelateObject(this);
        // The header stays visible while a refresh runs; the resistance and ratio values tune how
        // far the user must pull, and the two close durations are in milliseconds.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);

        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                isRefreshing = true;
                loadDevices();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is checked against the RecyclerView, so a refresh can start only when
                // the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });
        // This first load runs with isRefreshing false, so it shows the loading dialog instead of
        // the pull header.
        loadDevices();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog left showing by a request still running when the screen is destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void loadDevices() {
        ClientDevGetRequest devicesRequest = new ClientDevGetRequest();
        RetrofitClient.getDefault().request(this, devicesRequest, new BaseCallback<BaseResponse>() {
            @Override
            public void onFinish() {
                // Resetting the flag here means a later load started outside pull-to-refresh, such
                // as the reload after a delete, shows the loading dialog again.
                isRefreshing = false;
                refreshLayout.refreshComplete();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The payload is cast to a raw List and handed to the adapter as is, replacing the
                // current rows.
                List devices = (List) response.getData();
                deviceAdapter.setDevices(devices);
                refreshLayout.refreshComplete();
            }

            @Override
            public void onStart() {
                if (!isRefreshing && loadingDialog != null) {
                    loadingDialog.showLoading(getSupportFragmentManager());
                }
            }
        });
    }

    private void deleteDevice(String deviceId) {
        // The id is the one stored by the last row tap.
        ClientDevDelRequest deleteRequest = new ClientDevDelRequest(deviceId);
        RetrofitClient.getDefault().request(this, deleteRequest, new BaseCallback<BaseResponse>() {
            @Override
            public void onFinish() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                UiUtil.showShortToastRes(R.string.delete_succeed);
                // Reloads the whole list rather than removing the row locally, so the screen shows
                // what the next fetch returns.
                loadDevices();
            }

            @Override
            public void onStart() {
                // Unlike loadDevices, this always shows the loading dialog, since a delete never
                // starts from a pull.
                if (loadingDialog != null) {
                    loadingDialog.showLoading(getSupportFragmentManager());
                }
            }
        });
    }

    @Override
    public void onDeviceClick(String deviceId) {
        this.selectedDeviceId = deviceId;
        // The same bottom sheet instance is reused for every row; only selectedDeviceId changes.
        deleteDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn:
                deleteDevice(selectedDeviceId);
                break;
        }
    }
}
