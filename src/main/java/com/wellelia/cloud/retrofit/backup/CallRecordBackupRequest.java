package com.wellelia.cloud.retrofit.backup;

import a.c.c;
import a.c.e;
import a.c.o;
import a.c.t;
import a.n;

import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.Map;

/**
 * Uploads one call-record payload string to the shared /app/mobile_data.html path; getMethod is
 * what sets it apart from the other backup requests there.
 */
public class CallRecordBackupRequest extends DeviceRequest {

    private String callRecord;
    private Map<String, Object> params;

    public CallRecordBackupRequest (String callRecord){
        this.callRecord = callRecord;
    }


    @Override
    protected String getMethod() {
        return "call_record_backup";
    }
    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(CallRecordBackupApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // The map is created once and kept, so later calls rewrite the same keys with the current
        // session, uid and device name.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("call_record", callRecord);
        return params;
    }

    private interface CallRecordBackupApi{

        @e
        @o(a = "/app/mobile_data.html")
        c_2<BaseResponse> request (
                @t(a = "dveid") String signature,
                @c(a = "v") String version,
                @c(a = "_r") String randomNumber
        );
    }
}
