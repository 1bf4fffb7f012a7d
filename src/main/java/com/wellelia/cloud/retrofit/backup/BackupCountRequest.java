package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.backup.BackupCountBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.Map;

public class BackupCountRequest extends DeviceRequest {

    /**
     * Type names meant for cntType; BackupTimeRequest declares the same three strings on its own.
     */
    public static String contacterType = "contacter";
    public static String callRecordType = "call_record";
    public static String smsType = "sms";

    private String cntType;

    public BackupCountRequest(String cntType) {
        this.cntType = cntType;
    }

    @Override
    protected String getMethod() {
        return "cnt";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(BackupCountApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // Unlike most backup requests, no map is stored here; every call starts from
        // super.getParams().
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // The key is "cntType" in camel case, not snake case like phone_name.
        params.put("cntType", cntType);
        return params;
    }

    private interface BackupCountApi {
        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse<BackupCountBean>> request(@t(a = "dveid") String signature, @t(a = "v") String version, @t(a = "_r") String randomNumber);
    }
}
