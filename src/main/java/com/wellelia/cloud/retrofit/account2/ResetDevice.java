/*
 * Asks the device to reset for a given account through the CloudSetting endpoint under method
 * ReSet, with an OperationBean response. The account comes from the constructor. The backup user
 * id, backup session and account session complete the map on top of the device defaults.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ResetDevice extends DeviceRequest {
    private final String accountId;
    public ResetDevice(String accountId){this.accountId = accountId;}

    @Override
    protected String getMethod() {
        return "ReSet";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        // The query carries only the stored device's hardware id, the fixed version and the base
        // class signature.
        return retrofit.create(ResetDeviceApi.class)
                .send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("uid",BackupPreferences.getInstance().getUserId());
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("session_id",AccountPreferences.getInstance().getArsSession());
        // account is the constructor's accountId, not the logged-in username; a null id is put as
        // null.
        params.put("account",accountId);
        return params;
    }

    private interface ResetDeviceApi{
        @GET("/app/CloudSetting.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
