package com.wellelia.cloud.retrofit.profile;

import a.c.t;
import a.n;

import com.wellelia.cloud.domain.UserInfoDetailBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.c_2;

import java.util.Map;

public class GetUserInfoRequest extends BaseUserRequest {

    @Override
    protected String getMethod() {
        return "get_userinfo";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        GetUserInfoApi getUserInfoApi = retrofit.a(GetUserInfoApi.class);
        return getUserInfoApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        return params;
    }

    private interface GetUserInfoApi {
        @a.c.f(a = "apps/user.html")
        c_2<BaseResponse<UserInfoDetailBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);
    }
}
