/*
 * Builds a GET to apps/user.html whose reply is read as a WaterStatusBean. The params hold only
 * the phone entries and the stored account, uid and session, so nothing is passed to the request.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.WaterStatusBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Reads whether the account has joined (is_join); the task centre shows it on its recommend entry.
 */
public class CheckUserJoinRequest extends BaseUserRequest {

    @Override
    protected String getMethod() {
        return "checkUserJoin";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        CheckUserJoinApi api = retrofit.create(CheckUserJoinApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // Read from AccountPreferences each time getParams runs, never kept in the request.
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        return params;
    }

    private interface CheckUserJoinApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<WaterStatusBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
