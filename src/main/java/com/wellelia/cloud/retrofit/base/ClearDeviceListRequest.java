/*
 * Builds a GET to apps/UserDevice.html whose reply is a DeviceListBean. The only choice is the
 * account name: a name given to the constructor is sent, otherwise the stored one. The uid and
 * session always come from AccountPreferences.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Ends the account's sessions on its boxes after the password or the account name changed, and
 * gives the boxes, so that the caller can send each box the new password or name. The account is
 * the stored one, or the new name when the name has just changed.
 */
public class ClearDeviceListRequest extends BaseUserRequest {
    private String account;

    /**
     * Passes null, which makes getParams fall back to the stored username.
     */
    public ClearDeviceListRequest() {
        this(null);
    }

    public ClearDeviceListRequest(String account) {
        this.account = account;
    }

    @Override
    protected String getMethod() {
        return "clearDeviceList";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        ClearDeviceListApi api = retrofit.create(ClearDeviceListApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // Only the account can be overridden: with the new name new_name the request sends
        // account=new_name together with the uid and session of the stored account.
        params.put("account", account != null ? account : AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        return params;
    }

    private interface ClearDeviceListApi {
        @retrofit2.http.GET(value = "apps/UserDevice.html")
        Flowable<BaseResponse<DeviceListBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
