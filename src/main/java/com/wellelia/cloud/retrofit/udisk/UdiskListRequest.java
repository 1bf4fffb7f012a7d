/*
 * Lists the USB disks on the device through method "usbList", a GET to /app/files.html whose reply
 * is parsed as UdiskListBean. getParams adds the session and user id from BackupPreferences to the
 * base parameters. buildRequest sends buildSignature as dveid, a fixed version and getSignature as
 * _r.
 */
package com.wellelia.cloud.retrofit.udisk;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.desktop.UdiskListBean;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import java.util.Map;

public class UdiskListRequest extends DeviceRequest{
    @Override
    protected String getMethod() {
        return "usbList";
    }

    @Override
    protected Observable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // getParams is not referenced here; the three query values are the only arguments the
        // Retrofit call receives.
        return retrofit.create(UdiskListApi.class).fetchUdiskList(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // Both values are read from BackupPreferences each time getParams runs, so a changed login
        // is picked up without rebuilding the request.
        params.put("session",BackupPreferences.getInstance().getUserSession());
        params.put("uid",BackupPreferences.getInstance().getUserId());
        return params;
    }

    private interface UdiskListApi{
        @GET(value = "/app/files.html")
        Observable<BaseResponse<UdiskListBean>> fetchUdiskList(@Query("dveid")String username,
                                                               @Query("v")String version,
                                                               @Query("_r")String signature);
    }
}
