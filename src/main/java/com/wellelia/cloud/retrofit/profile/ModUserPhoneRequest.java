package com.wellelia.cloud.retrofit.profile;

import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.c_2;

import java.util.Map;

public class ModUserPhoneRequest extends BaseUserRequest {

    private String phone;
    private String verifyCode;

    public ModUserPhoneRequest(String phone, String verifyCode) {
        this.phone = phone;
        this.verifyCode = verifyCode;
    }

    @Override
    protected String getMethod() {
        return "mod_userphone";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        ModUserPhoneApi modUserPhoneApi = retrofit.a(ModUserPhoneApi.class);
        return modUserPhoneApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("phone", phone);
        params.put("verifycode", verifyCode);
        return params;
    }


    private interface ModUserPhoneApi {
        @a.c.f(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);
    }
}
