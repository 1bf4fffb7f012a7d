/*
 * Fetches the list of client devices logged into the account via clientdev_get. The request takes
 * no arguments: getParams supplies only the account, user id and session from AccountPreferences.
 * buildRequest sends a GET to apps/user.html with the version and getSignature().
 */
package com.wellelia.cloud.retrofit.profile;

import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.mine.LoginDeviceBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

public class ClientDevGetRequest extends BaseUserRequest {
    @Override
    protected String getMethod() {
        return "clientdev_get";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        ClientDevGetApi clientDevGetApi = retrofit.create(ClientDevGetApi.class);
        return clientDevGetApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        return params;
    }

    private interface ClientDevGetApi {
        /**
         * The response is declared as a List of LoginDeviceBean, the only list payload among these
         * requests. buildRequest returns a raw Flowable, so callers must cast to reach it.
         */
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<List<LoginDeviceBean>>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
