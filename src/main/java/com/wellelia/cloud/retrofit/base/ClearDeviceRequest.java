/*
 * Sends the clearDevice method to apps/UserDevice.html for one hardware id. The signed-in identity
 * is not passed in: getParams reads the username, user id and session from the AccountPreferences
 * singleton at the moment it runs. The request therefore reflects whoever is logged in at that
 * moment, not whoever was logged in when it was constructed.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

public class ClearDeviceRequest extends BaseUserRequest {
    private String hardwareId;

    public ClearDeviceRequest(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    @Override
    protected String getMethod() {
        return "clearDevice";
    }

    /**
     * Retrofit and the GET annotation are fully qualified here rather than imported; the proxy
     * still carries only the version and getSignature().
     */
    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        ClearDeviceApi api = retrofit.create(ClearDeviceApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("hardware_id", hardwareId);
        return params;
    }

    private interface ClearDeviceApi {
        @retrofit2.http.GET(value = "apps/UserDevice.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }

}
