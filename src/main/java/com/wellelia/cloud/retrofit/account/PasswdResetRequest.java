package com.wellelia.cloud.retrofit.account;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.c_2;

import java.util.Map;

public class PasswdResetRequest extends BaseUserRequest {
    private String account;
    private String vcode;
    private String password;

    public PasswdResetRequest(String account, String vcode, String password) {
        this.account = account;
        this.vcode = vcode;
        this.password = password;
    }

    @Override
    protected String getMethod() {
        return "passwd_reset";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        PasswdResetApi api = retrofit.a(PasswdResetApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("vcode", vcode);
        params.put("passwd", Md5Util.encrypt(password));
        return params;
    }

    private interface PasswdResetApi {
        @f(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);
    }

}
