/*
 * Queries the device's hard disk mode with a GET to the CloudSetting endpoint under method
 * GetHardDiskMode, returning a HardDiskStatusBean. The map is the device defaults plus username,
 * backup user id and backup session. The no-argument constructor sets no state, so every value is
 * read from the preference stores when getParams() runs.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.HardDiskStatusBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 获取硬盘状态
 */
public class GetHardDiskMode extends DeviceRequest {
    public GetHardDiskMode(){}

    @Override
    protected String getMethod() {
        return "GetHardDiskMode";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // dveid is the stored device's hardware id from buildSignature(); the version string is a
        // fixed literal.
        return retrofit.create(GetHardDiskModeApi.class)
                .send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account",AccountPreferences.getInstance().getUsername());
        params.put("uid",BackupPreferences.getInstance().getUserId());
        params.put("session", BackupPreferences.getInstance().getUserSession());
        return params;
    }

    private interface GetHardDiskModeApi{
        @GET("/app/CloudSetting.html")
        Flowable<BaseResponse<HardDiskStatusBean>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
