/*
 * Renames the device through the systeminfo endpoint, sending type nameset and the new name in the
 * parameter map. It adds only the backup session and user id to the device defaults, so no
 * username or account session is sent. The response is an OperationBean.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SetDeviceName extends DeviceRequest {
    private final String deviceName;
    public SetDeviceName(String newName) {
        this.deviceName = newName;
    }

    @Override
    protected String getMethod() {
        return "nameset";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(SetDeviceNameApi.class)
                .send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid",BackupPreferences.getInstance().getUserId());
        // type is a literal equal to getMethod()'s value, so changing one without the other makes
        // them differ.
        params.put("type","nameset");
        // name holds the constructor value unchanged; no trimming, null check or length check
        // happens here.
        params.put("name",deviceName);
        return params;
    }

    private interface SetDeviceNameApi {
        @GET("/app/systeminfo.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
