/*
 * Asks apps/UserDevice.html for the members of a box and takes no constructor arguments. getParams
 * takes the account, uid and session from AccountPreferences and the box's hardware id from
 * BackupPreferences, all read when it runs.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.AgreeListBean;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Lists the users who have joined the current box.
 */
public class AgreeListRequest extends BaseUserRequest {

    @Override
    protected String getMethod() {
        return "agreeList";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        AgreeListApi api = retrofit.create(AgreeListApi.class);
        // Several requests here send the same GET with the same two query values; they differ only
        // in getMethod and getParams.
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        // The box is whichever one BackupPreferences holds at that moment, so the list follows the
        // current box rather than one fixed when the request was made.
        params.put("hardware_id", BackupPreferences.getInstance().getHardwareId());
        return params;
    }

    private interface AgreeListApi {
        @retrofit2.http.GET(value = "apps/UserDevice.html")
        Flowable<BaseResponse<AgreeListBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
