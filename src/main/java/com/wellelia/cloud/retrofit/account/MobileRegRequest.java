package com.wellelia.cloud.retrofit.account;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.Flowable;

import java.util.Map;

public class MobileRegRequest extends BaseUserRequest {

    private String nickname;// 昵称
    private String account;// 手机号
    private String password;// 密码
    private String verifyCode;// 验证码

    public MobileRegRequest(String nickname, String account, String password, String verifyCode) {
        this.nickname = nickname;
        this.account = account;
        this.password = password;
        this.verifyCode = verifyCode;
    }

    @Override
    protected String getMethod() {
        return "mobile_reg";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        MobileRegApi api = retrofit.create(MobileRegApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("nickname", nickname);
        // agree is always 1, so every registration sent through this class reports the terms as
        // accepted, and no constructor argument can change that.
        params.put("agree", 1);
        params.put("account", account);
        // Only the Md5Util.encrypt result goes into the map; the plain password stays in the field
        // and is hashed again on every call to getParams.
        params.put("passwd", Md5Util.encrypt(password));
        params.put("verifycode", verifyCode);
        return params;
    }

    private interface MobileRegApi {
        @GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }

}
