package com.wellelia.cloud.retrofit.profile;

import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.c_2;

import java.util.Map;

public class UserVerifyRequest extends BaseUserRequest {

    private final String password;

    public UserVerifyRequest(String password) {
        this.password = password;
    }

    @Override
    protected String getMethod() {
        return "user_verify";
    }

    @Override
    protected c_2 buildRequest(n retrofit) {
        UserVerifyApi userVerifyApi = retrofit.a(UserVerifyApi.class);
        return userVerifyApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("passwd", Md5Util.encrypt(password));
        return params;
    }

    private interface UserVerifyApi {
        @a.c.f(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);
    }

}
