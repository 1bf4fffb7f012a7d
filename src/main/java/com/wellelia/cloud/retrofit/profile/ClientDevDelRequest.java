/*
 * Removes one client device from the account with clientdev_del on apps/user.html. The device id
 * is final and set once in the constructor. getParams adds it to the current account name, user id
 * and session read from AccountPreferences. buildRequest returns a raw Flowable from a GET that
 * carries only the version and getSignature().
 */
package com.wellelia.cloud.retrofit.profile;

import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.Flowable;

import java.util.Map;

public class ClientDevDelRequest extends BaseUserRequest {
    private final String devId;

    public ClientDevDelRequest(String devId) {
        this.devId = devId;
    }

    @Override
    protected String getMethod() {
        return "clientdev_del";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        ClientDevDelApi clientDevDelApi = retrofit.create(ClientDevDelApi.class);
        return clientDevDelApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        // The key is "devid", not the "hardware_id" key used by the UserDevice.html requests.
        params.put("devid", devId);
        return params;
    }

    private interface ClientDevDelApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
