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
 * Uploads the SMS list, given as a single string, under the "sms_backup" method name.
 */
public class SmsBackupRequest extends DeviceRequest {

    private String smsList;
    private Map<String, Object> params;

    public SmsBackupRequest(String smsList) {
        this.smsList = smsList;
    }

    @Override
    protected String getMethod() {
        return "sms_backup";
    }


    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(SmsBackupApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }


    @Override
    protected Map<String, Object> getParams() {
        // The first map is cached, so calling getParams again refreshes session, uid and
        // phone_name in place.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        // smsList is put as given, even when null or empty.
        params.put("sms_list", smsList);
        return params;
    }

    private interface SmsBackupApi {

        @e
        @o(a = "/app/mobile_data.html")
        c_2<BaseResponse> request(
                @t(a = "dveid") String signature,
                @c(a = "v") String version,
                @c(a = "_r") String randomNumber
        );
    }
}
