/*
 * Requests the phone list for the user id stored in BackupPreferences. Only session and uid are
 * sent on top of the superclass parameters. The map is cached per instance and the GET response is
 * parsed as GetMobileContact.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.backup.GetMobileContact;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;

import io.reactivex.Flowable;

import java.util.Map;

public class PhoneListRequest extends DeviceRequest {


    @Override
    protected String getMethod() {
        return "phone_list";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(PhoneListApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    /**
     * Lazily created in getParams and kept; declared after the methods but read only by getParams.
     */
    private Map<String, Object> params;

    @Override
    protected Map<String, Object> getParams() {
        // No phone_name entry is added here, unlike the other backup requests.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        return params;
    }

    private interface PhoneListApi {

        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<GetMobileContact>> request(
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
}
