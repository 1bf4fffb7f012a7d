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
 * Uploads the address book, passed in as a single string, under the "contacter_up" method name.
 */
public class ContacterUploadRequest extends DeviceRequest {

    private String addressBook;
    private Map<String, Object> params;

    public ContacterUploadRequest(String addressBook) {
        this.addressBook = addressBook;
    }

    @Override
    protected String getMethod() {
        return "contacter_up";
    }


    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(ContacterUploadApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // Kept after the first call; later calls overwrite session, uid, phone_name and
        // address_book in that same map.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        // A null addressBook is still put under address_book; nothing here checks it.
        params.put("address_book", addressBook);
        return params;
    }

    private interface ContacterUploadApi {

        @e
        @o(a = "/app/mobile_data.html")
        c_2<BaseResponse> request(
                @t(a = "dveid") String signature,
                @c(a = "v") String version,
                @c(a = "_r") String randomNumber
        );
    }
}
