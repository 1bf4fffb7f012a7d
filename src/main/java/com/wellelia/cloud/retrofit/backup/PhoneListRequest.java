package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.backup.GetMobileContact;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;

import io.reactivex.c_2;

import java.util.Map;

/**
 * Sends only session and uid; unlike the other backup requests it adds no phone_name, and the
 * reply is a GetMobileContact.
 */
public class PhoneListRequest extends DeviceRequest {


    @Override
    protected String getMethod() {
        return "phone_list";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(PhoneListApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    private Map<String, Object> params;

    @Override
    protected Map<String, Object> getParams() {
        // Cached after the first call; later calls overwrite session and uid in place.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        return params;
    }

    private interface PhoneListApi {

        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse<GetMobileContact>> request(
                @t(a = "dveid") String signature,
                @t(a = "v") String version,
                @t(a = "_r") String randomNumber
        );
    }
}
