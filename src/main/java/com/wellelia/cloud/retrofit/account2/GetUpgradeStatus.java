/*
 * Reads the device's upgrade status with a GET to the systeminfo endpoint, parsed as
 * DeviceUpgradeStatus. It builds the same parameter set as the version query: username, account
 * session, backup session and the AccountPreferences user id. Only the type value differs.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.DeviceUpgradeStatus;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class GetUpgradeStatus extends DeviceRequest {

    @Override
    protected String getMethod() {
        return "statusget";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(GetUpgradeStatusApi.class)
                .send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account",AccountPreferences.getInstance().getUsername());
        params.put("session_id",AccountPreferences.getInstance().getArsSession());
        params.put("session", BackupPreferences.getInstance().getUserSession());
        // uid comes from AccountPreferences, matching GetDeviceVersion rather than the requests
        // that read BackupPreferences.
        params.put("uid",AccountPreferences.getInstance().getUserId());
        // type mirrors getMethod(), so it is statusget; this value is what separates this request
        // from the version query on the same path.
        params.put("type",getMethod());
        return params;
    }

    private interface GetUpgradeStatusApi{
        @GET("/app/systeminfo.html")
        Flowable<BaseResponse<DeviceUpgradeStatus>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
