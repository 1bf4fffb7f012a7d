/*
 * Sends method "contacter_del_phoneName" with no constructor input. Only the session and uid from
 * BackupPreferences and the current device's phone name go into the parameter map. The map is
 * built once per instance and refreshed on each getParams call. buildRequest issues a GET that
 * returns the raw BaseResponse.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class ContacterDeleteRequest extends DeviceRequest {

    private Map<String, Object> params;

    @Override
    protected String getMethod() {
        return "contacter_del_phoneName";
    }


    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(ContacterDeleteApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }


    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // The phone name always comes from DeviceInfo here; ContacterListRequest, by contrast,
        // accepts another name.
        params.put("phone_name", DeviceInfo.getPhoneName());
        return params;
    }


    private interface ContacterDeleteApi {

        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse> request(
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
}
