package com.wellelia.cloud.retrofit.account;

import a.c.f;
import a.c.t;
import a.n;

import android.text.TextUtils;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.c_2;

import java.util.Map;

public class UserLockRequest extends BaseUserRequest {
    private String account;
    private String password;
    private String checkCode;

    public UserLockRequest(String account, String password) {
        this(account, password, "");
    }

    public UserLockRequest(String account, String password, String checkCode) {
        this.account = account;
        this.password = password;
        this.checkCode = checkCode;
    }

    @Override
    protected String getMethod() {
        return "user_lock";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        UserLockApi api = retrofit.a(UserLockApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("passwd", Md5Util.encrypt(password));
        if (!TextUtils.isEmpty(checkCode)) {
            params.put("check_code", checkCode);
        }
        return params;
    }

    private interface UserLockApi {
        @f(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);
    }

}
