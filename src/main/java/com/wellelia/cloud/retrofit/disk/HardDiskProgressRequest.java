/*
 * Polls the progress of a disk expansion with the method name "GetHardDiskIncreaseProgress", a GET
 * to /app/CloudSetting.html parsed as HardDiskIncreaseProgressBean. getParams adds the session and
 * user id, read from BackupPreferences when it runs. buildRequest sends buildSignature as dveid, a
 * fixed version and getSignature as _r.
 */
package com.wellelia.cloud.retrofit.disk;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.disk.HardDiskIncreaseProgressBean;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import java.util.Map;

/**
 * 我的磁盘扩容相关Request——扩容进度查询
 *
 * 获取硬盘扩容进度
 */
public class HardDiskProgressRequest extends DeviceRequest{
    @Override
    protected String getMethod() {
        return "GetHardDiskIncreaseProgress";
    }

    @Override
    protected Observable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // Each call creates a fresh Retrofit proxy, so polling repeatedly issues a new GET each
        // time with no state kept in this object.
        return retrofit.create(HardDiskProgressApi.class).fetchProgress(
                buildSignature(),
                "1.0.0.0",
                getSignature()
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        return params;
    }

    private interface HardDiskProgressApi{
        @GET("/app/CloudSetting.html")
        Observable<BaseResponse<HardDiskIncreaseProgressBean>> fetchProgress(@Query("dveid") String clientId,
                                                                             @Query("v") String version,
                                                                             @Query("_r") String signature);
    }
}
