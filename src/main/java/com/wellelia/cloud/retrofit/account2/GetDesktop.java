/*
 * Fetches desktop data for the device with a GET to the desktop endpoint, parsed as a DesktopBean.
 * Unlike most sibling requests it adds no account key: the map holds only the device defaults plus
 * the backup session and user id.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.DesktopBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class GetDesktop extends DeviceRequest {
    @Override
    protected String getMethod() {
        return "desktop";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // Only dveid, v and _r are sent as query fields; the parameter map built below is not
        // passed in this call.
        return retrofit.create(GetDesktopApi.class).send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid",BackupPreferences.getInstance().getUserId());
        return params;
    }

    private interface GetDesktopApi{
        @GET("/app/desktop.html")
        Flowable<BaseResponse<DesktopBean>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
