package com.wellelia.cloud.retrofit.profile;

import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.c_2;

import java.util.Map;

public class ModUserInfoRequest extends BaseUserRequest {

    private String nickName;
    private Integer sex;
    private String remarks;
    private String email;

    @Override
    protected String getMethod() {
        return "mod_userinfo";
    }

    public void setSex(int i) {
        this.sex = i;
    }

    public void setNickName(String nickname) {
        this.nickName = nickname;
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        ModUserInfoApi modUserInfoApi = retrofit.a(ModUserInfoApi.class);
        return modUserInfoApi.send("1.0.0.0", getSignature());
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        if (nickName != null){
            params.put("nick_name", nickName);
        }
        if (sex != null){
            params.put("sex", sex);
        }
        if (remarks != null){
            params.put("remarks", remarks);
        }
        if (email != null){
            params.put("email", email);
        }
        return params;
    }

    private interface ModUserInfoApi {
        @a.c.f(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);

    }
}
