/*
 * Lists the devices available for diagnosis and lets the user pick one to move on to
 * DiagnosisSwitchActivity. The list is filled by MgrPCSListLoader, which starts in onCreate and is
 * restarted after each pull-to-refresh. A refresh fetches the device list from the server, stores
 * the devices and the default storage id, then reloads. A RefreshEvent triggers the same
 * pull-to-refresh after a short delay. When the switch screen returns OK, its data is passed
 * straight back to this activity's caller.
 */
package com.wellelia.cloud.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.chat.DiagnosisListAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.event.RefreshEvent;
import com.wellelia.cloud.loader.MgrPCSListLoader;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.base.DeviceListRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.SessionManager;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class DiagnosisPCSListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<PcsInfo>>,
        View.OnClickListener, Consumer<RefreshEvent> {

    private RecyclerView recyclerView;
    private DiagnosisListAdapter adapter;
    private PtrClassicFrameLayout refreshLayout;
    private Disposable requestDisposable;
    /**
     * Holds the loader most recently created in onCreateLoader.
     */
    private MgrPCSListLoader loader;

    private void loadDevices() {
        // Any request still running is disposed first, so two refreshes never race to save
        // devices.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        requestDisposable = RetrofitClient.getDefault().request(this,
                new DeviceListRequest(), new BaseCallback() {
                    @Override
                    public void onFinish() {
                        refreshLayout.refreshComplete();
                        // Restarting loader 0 after the request rereads the list from storage, so
                        // devices saved in onSuccess appear in the list.
                        getSupportLoaderManager().restartLoader(0, null, DiagnosisPCSListActivity.this);
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        DeviceListBean deviceListBean = (DeviceListBean) response.getData();
                        List<DeviceBean.Device> devices = deviceListBean.deviceList;
                        if (devices != null) {
                            // The devices and the default storage id are stored only when the list
                            // is non-null; otherwise the stored data stays as it was.
                            SessionManager.saveDevices(devices, AccountPreferences.getInstance().getUsername());
                            new CcsUserStore().updateCcsUser(AccountPreferences.getInstance().getUsername(),
                                    deviceListBean.default_storage_id);
                        }
                    }
                });
    }

    @Override
    public Loader<List<PcsInfo>> onCreateLoader(int id, Bundle args) {
        loader = new MgrPCSListLoader(this);
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<List<PcsInfo>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<List<PcsInfo>> loader, List<PcsInfo> data) {
        adapter.setDiagnoses(data);
        Logger2.log("pcslist-------------->onLoadFinished");
    }

    @Override
    public void accept(RefreshEvent refreshEvent) throws Exception {
        // The refresh is posted 150 ms later on the layout's handler instead of being run directly
        // inside the callback.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 150);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case 1: {
                // Request code 1 is the DiagnosisSwitchActivity launch in onClick; its intent is
                // forwarded unchanged and this screen closes.
                setResult(RESULT_OK, data);
                finish();
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn: {
                // Nothing is launched until one device is checked; otherwise a toast asks the user
                // to pick one.
                PcsInfo selectedDiagnosis = adapter.getSelectedDiagnosis();
                if (selectedDiagnosis == null) {
                    UiUtil.showShortToast("请先勾选一台私有云");
                    return;
                }

                Intent intent = new Intent(this, DiagnosisSwitchActivity.class);
                intent.putExtra("hardwareId", selectedDiagnosis.getHardwareId());
                // The chosen device's hardware id is the only data passed on, and the result comes
                // back through onActivityResult with code 1.
                startActivityForResult(intent, 1);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_button);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.chat_diagnosis);

        recyclerView = findView(R.id.list);
        refreshLayout = findView(R.id.ptr_frame);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        adapter = new DiagnosisListAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadDevices();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the list is scrolled to its top, so a downward scroll is
                // not taken for a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(this);
        // Loader 0 fills the list from stored data at startup, before any network refresh.
        getSupportLoaderManager().initLoader(0, null, this);
    }
}
