package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.backup.BackupFileCount;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.List;
import java.util.Map;

/**
 * Sends a list of per-item maps under "backup" and expects a BackupFileCount in reply;
 * BackupFileCountSetRequest uses the same key with "backup_file_cnt_set".
 */
public class BackupFileCountGetRequest extends DeviceRequest {

    private List<Map<String, Object>> backupList;
    private Map<String, Object> params;

    public BackupFileCountGetRequest(List<Map<String, Object>> backupList) {
        // The caller's list is held by reference, so changes made to it after construction appear
        // in later params.
        this.backupList = backupList;
    }

    @Override
    protected String getMethod() {
        return "backup_file_cnt_get";
    }


    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(BackupFileCountGetApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("backup", backupList);
        return params;
    }

    private interface BackupFileCountGetApi {

        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse<BackupFileCount>> request(
                @t(a = "dveid") String signature,
                @t(a = "v") String version,
                @t(a = "_r") String randomNumber
        );
    }
}
