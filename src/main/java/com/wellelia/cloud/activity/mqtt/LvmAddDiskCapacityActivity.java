/*
 * Shows the size of each of the two disk bays and their sum as the capacity available in LVM mode,
 * fetched with HardDiskSpaceRequest through the local secure client. The screen's opening and the
 * pull-to-refresh gesture both call loadDiskSpace, which fills three TextViews through
 * showCapacity. One button opens LvmAddDiskCapacityStepActivity and the other closes the screen.
 */
package com.wellelia.cloud.activity.mqtt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.disk.HardDiskSpaceBean;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.disk.HardDiskSpaceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class LvmAddDiskCapacityActivity extends BaseActivity implements View.OnClickListener {

    private PtrClassicFrameLayout refreshLayout;

    /**
     * Each call sends a new request and passes both sizes to showCapacity on success. The refresh
     * header is closed in onStart, as soon as the request is sent, rather than when the reply
     * arrives.
     */
    private void loadDiskSpace() {
        RetrofitClient.getLocalSecure().request(this, new HardDiskSpaceRequest(),
                new BaseCallback() {
                    @Override
                    public void onStart() {
                        refreshLayout.refreshComplete();
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        HardDiskSpaceBean data = (HardDiskSpaceBean) response.getData();

                        showCapacity(data.hd1, data.hd2);
                    }
                });
    }

    /**
     * LVM capacity is the plain sum of both bays: hd1 = 500,000,000,000 and hd2 =
     * 1,000,000,000,000 bytes show the formatted value of 1,500,000,000,000 bytes.
     */
    private void showCapacity(long hd1, long hd2) {
        ((TextView) findView(R.id.hd1)).setText("盘位1：" + FileSizeFormatter.formatBytes(hd1));
        ((TextView) findView(R.id.hd2)).setText("盘位2：" + FileSizeFormatter.formatBytes(hd2));
        ((TextView) findView(R.id.lvm)).setText("LVM模式下可用容量：" + FileSizeFormatter.formatBytes(hd1 + hd2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lvm_add_disk_capacity);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(getTitle());

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        // Tuning for the pull-to-refresh header: drag resistance 1.7, refresh triggered at 1.2
        // times the header height, 200 ms to release and 1000 ms to close the header.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.autoRefresh();

        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadDiskSpace();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // Loads the sizes directly when the screen opens, apart from the pull-to-refresh handler.
        loadDiskSpace();

        TextView button = (TextView) findView(R.id.continueBtn);
        button.setText("查看增长步骤");
        button.setOnClickListener(this);

        TextView exitBtn = (TextView) findView(R.id.exitBtn);
        exitBtn.setText(R.string.exit);
        exitBtn.setOnClickListener(this);
    }

    protected void doNext(View view) {
        Intent intent = new Intent(this, LvmAddDiskCapacityStepActivity.class);
        // CLEAR_TOP removes any screens above an existing step screen in the task before it is
        // shown.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void exit(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBtn:
                doNext(v);
                break;
            case R.id.exitBtn:
                exit(v);
                break;
        }
    }

}
