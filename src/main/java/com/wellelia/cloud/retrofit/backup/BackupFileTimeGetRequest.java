package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.backup.BackupFileTime;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.List;
import java.util.Map;

/**
 * Sends backupList under "backup" with "backup_file_time_get"; the reply type is BackupFileTime.
 */
public class BackupFileTimeGetRequest extends DeviceRequest {

    /**
     * Entries are String-to-String maps, while the count requests and the time set request take
     * String-to-Object maps.
     */
    private List<Map<String, String>> backupList;
    private Map<String, Object> params;

    public BackupFileTimeGetRequest(List<Map<String, String>> backupList) {
        this.backupList = backupList;
    }

    @Override
    protected String getMethod() {
        return "backup_file_time_get";
    }


    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(BackupFileTimeGetApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        // The list reference itself is put, not a copy, so later edits by the caller reach the
        // params.
        params.put("backup", backupList);
        return params;
    }

    private interface BackupFileTimeGetApi {

        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse<BackupFileTime>> request(
                @t(a = "dveid") String signature,
                @t(a = "v") String version,
                @t(a = "_r") String randomNumber
        );
    }
}
