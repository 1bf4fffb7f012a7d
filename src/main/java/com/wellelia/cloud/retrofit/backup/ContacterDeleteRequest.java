package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.Map;

/**
 * Takes no arguments: the only selector sent is phone_name from DeviceInfo, so this class cannot
 * name another phone.
 */
public class ContacterDeleteRequest extends DeviceRequest {

    private Map<String, Object> params;

    @Override
    protected String getMethod() {
        return "contacter_del_phoneName";
    }


    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(ContacterDeleteApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }


    @Override
    protected Map<String, Object> getParams() {
        // Cached after the first call; its values are rewritten on each call.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        return params;
    }


    private interface ContacterDeleteApi {

        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse> request(
                @t(a = "dveid") String signature,
                @t(a = "v") String version,
                @t(a = "_r") String randomNumber
        );
    }
}
