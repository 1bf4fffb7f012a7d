package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.List;
import java.util.Map;

/**
 * Sends per-item maps under "backup" with "backup_file_cnt_set"; same list shape as
 * BackupFileCountGetRequest, but the reply is a raw BaseResponse.
 */
public class BackupFileCountSetRequest extends DeviceRequest {

    private List<Map<String, Object>> backupList;
    private Map<String, Object> params;

    public BackupFileCountSetRequest(List<Map<String, Object>> backupList) {
        this.backupList = backupList;
    }

    @Override
    protected String getMethod() {
        return "backup_file_cnt_set";
    }


    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(BackupFileCountSetApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        // The list is put by reference, so edits the caller makes afterwards show up in the
        // params.
        params.put("backup", backupList);
        return params;
    }

    private interface BackupFileCountSetApi {

        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse> request(
                @t(a = "dveid") String signature,
                @t(a = "v") String version,
                @t(a = "_r") String randomNumber
        );
    }
}
