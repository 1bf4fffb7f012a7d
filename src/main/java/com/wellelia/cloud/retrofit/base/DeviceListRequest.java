/*
 * Builds a GET to apps/UserDevice.html for the account's boxes, read as a DeviceListBean. Nothing
 * is passed in, and getParams adds the stored account, uid and session to the phone entries.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Lists the boxes of the account.
 */
public class DeviceListRequest extends BaseUserRequest {

    @Override
    protected String getMethod() {
        return "getDeviceList";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        // A new proxy is made on each build; only the method value and the params set this request
        // apart from the other UserDevice.html requests.
        DeviceListApi api = retrofit.create(DeviceListApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // super.getParams runs first so that phoneid and phonetype are in the map before the
        // account entries.
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        return params;
    }

    private interface DeviceListApi {
        @retrofit2.http.GET(value = "apps/UserDevice.html")
        Flowable<BaseResponse<DeviceListBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
