/*
 * Polls the device's initialisation progress through the CloudSetting endpoint under method
 * GetInitProgress, parsed as InitProgressBean. It reads the username once and uses it for both
 * pub_account and account. It also replaces the default hardware id with the one held on the
 * stored device.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.InitProgressBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 获取初始化进度
 */
public class GetInitProgress extends DeviceRequest {
    public GetInitProgress(){}

    @Override
    protected String getMethod() {
        return "GetInitProgress";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(GetInitProgressApi.class).send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        String account = AccountPreferences.getInstance().getUsername();
        Map<String, Object> params = super.getParams();
        // Overwrites the hardware_id put by super.getParams(). The default comes from
        // BackupPreferences.getHardwareId(), this one from the stored device; if they were old-id
        // and dev-id, the map ends with dev-id.
        params.put("hardware_id",buildSignature());
        // buildParams already put the same username under pub_account, so this put leaves the
        // value unchanged.
        params.put("pub_account",account);
        params.put("account",account);
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid",BackupPreferences.getInstance().getUserId());
        return params;
    }

    private interface GetInitProgressApi{
        @GET("/app/CloudSetting.html")
        Flowable<BaseResponse<InitProgressBean>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
