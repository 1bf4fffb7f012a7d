package com.wellelia.cloud.retrofit.account;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.c_2;

import java.util.Map;

public class CheckVcodeRequest extends BaseUserRequest {
    private String account;
    private String verifyCode;
    private int verifyType;

    public CheckVcodeRequest(String account, String verifyCode, int verifyType) {
        this.account = account;
        this.verifyCode = verifyCode;
        this.verifyType = verifyType;
    }

    @Override
    protected String getMethod() {
        return "check_vcode";
    }

    @Override
    protected c_2 buildRequest(n retrofit) {
        CheckVcodeApi api = retrofit.a(CheckVcodeApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("verifycode", verifyCode);
        params.put("verifytype", verifyType);
        return params;
    }

    private interface CheckVcodeApi {
        @f(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);
    }
}
