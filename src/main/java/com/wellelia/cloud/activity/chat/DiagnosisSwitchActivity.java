/*
 * Shows and changes the remote-diagnosis flag for the one device whose id arrives in the
 * "hardwareId" extra. onCreate fetches the current status over HTTP behind a loading dialog. Only
 * when that reply arrives does updateSwitch set the switch and attach this activity as its
 * listener. After that, every toggle publishes the new flag over MQTT. Turning the flag on also
 * hands the id back to the caller with RESULT_OK and closes the screen.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;

import com.wellelia.cloud.R;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.DiagnosisStatusBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.RemoteDiagStatusRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.view.IOSSwitchView;

import java.util.HashMap;
import java.util.Map;

public class DiagnosisSwitchActivity extends BaseActivity implements IOSSwitchView.OnCheckedChangeListener {

    private ArsLoadingDialog loadingDialog;
    private String hardwareId; // 远程诊断开关作用于哪台硬件设备

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_switch);
        getTitleBar().useDarkStyle();
        getTitleBar().showBackButton();
        getTitleBar().setTitle(R.string.chat_diagnosis);

        loadingDialog = new ArsLoadingDialog();
        hardwareId = getIntent().getStringExtra("hardwareId");
        loadDiagnosisStatus(hardwareId);
    }

    /**
     * 加载远程诊断开关的状态
     */
    private void loadDiagnosisStatus(String hardwareId) {
        final RemoteDiagStatusRequest remoteDiagStatusRequest = new RemoteDiagStatusRequest(hardwareId);
        // onStart shows the loading dialog and onFinish dismisses it, so the dialog covers the
        // whole request; the null check only guards the dismiss side.
        RetrofitClient.getDefault().execute(this, remoteDiagStatusRequest, new BaseCallback() {
            @Override
            public void onFinish() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                DiagnosisStatusBean diagnosisStatusBean = (DiagnosisStatusBean) baseResponse.getData();
                // Only the exact string "1" counts as on; "0", any other value or a null field all
                // leave the switch off.
                boolean isChecked = "1".equals(diagnosisStatusBean.remotediag_status);
                updateSwitch(isChecked);
            }

            @Override
            public void onStart() {
                loadingDialog.showLoading(getSupportFragmentManager());
            }

        });
    }

    /**
     * 显示远程诊断开关的状态
     */
    private void updateSwitch(boolean isChecked) {
        IOSSwitchView diagnosisSwitch = (IOSSwitchView) findView(R.id.diagnosisSwitch);
        diagnosisSwitch.set(isChecked);
        // The listener is attached after set, so restoring the server state is not taken as a user
        // toggle and is not published back.
        diagnosisSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * 发布远程诊断开关的状态
     */
    private void publishFlag(boolean isChecked) {
        // The topic combines the target device, this phone's device id and the command suffix, so
        // the message is addressed to that one device.
        String topic = ArsMQTTClient.unicastPcsClientTopic(hardwareId, DeviceUtils.getDeviceId(), "set/remotediag/flag");
        // Resulting JSON shape: {"code":"CON","ext":{},"payload":{"set":1,"ext":{}}} when switched
        // on, with set 0 when switched off.
        Map<String, Object> payload = new HashMap<>();
        payload.put("code", "CON");
        payload.put("ext", new HashMap<>());

        Map<String, Object> content = new HashMap<>();
        content.put("set", isChecked ? 1 : 0);
        content.put("ext", new HashMap<>());
        payload.put("payload", content);

        ArsMQTTClient.getInstance().publish(topic, JsonUtils.toJson(payload), 2);
    }

    @Override
    public void onCheckedChanged(IOSSwitchView view, boolean isChecked) {
        // 发布远程诊断标志
        publishFlag(isChecked);
        // Switching off only publishes and keeps the screen open; switching on publishes and then
        // returns to the previous page.
        if (isChecked) {
            // 开启时把硬件ID返回给上一页
            Intent intent = new Intent();
            intent.putExtra("hardwareId", hardwareId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
