/*
 * Sends the join application to the binding link itself rather than to a fixed path. The @Url
 * parameter makes Retrofit use bindUrl as the request URL, and the v and _r queries are added to
 * it. The params carry the stored account and session, but the uid passed in.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;
import retrofit2.http.Url;

import com.wellelia.cloud.domain.BindDeviceBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Applies to join a box through its binding link (UrlConstants.BindingPages.DeviceBinding: the
 * link already names type=bind and the box's devid). The reply says whether the user is now the
 * box's admin, already a member, or waiting for the admin, and describes the box.
 */
public class BindDeviceRequest extends BaseUserRequest {
    private String bindUrl;
    private String uid;

    public BindDeviceRequest(String bindUrl, String uid) {
        this.bindUrl = bindUrl;
        this.uid = uid;
    }

    @Override
    protected String getMethod() {
        return "bind";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        BindDeviceApi api = retrofit.create(BindDeviceApi.class);
        // The link goes first as the @Url argument; v and _r are appended after the query the link
        // already holds.
        return api.send(bindUrl, "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", uid);
        params.put("session", AccountPreferences.getInstance().getArsSession());
        return params;
    }

    private interface BindDeviceApi {
        @retrofit2.http.GET
        Flowable<BaseResponse<BindDeviceBean>> send(@Url String url,
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
