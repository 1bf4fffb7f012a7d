/*
 * Changes profile fields through mod_userinfo. There is no constructor argument: callers set any
 * of nickname, sex, remarks and email through the setters before the request is built. getParams
 * sends only the fields that were set, together with the account, user id and session from
 * AccountPreferences. buildRequest then issues the GET to apps/user.html with the version and
 * getSignature().
 */
package com.wellelia.cloud.retrofit.profile;

import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.Flowable;

import java.util.Map;

public class ModUserInfoRequest extends BaseUserRequest {

    private String nickName;
    /**
     * The field is a boxed Integer so that null means not set. setSex takes an int, so once it is
     * called the value cannot be cleared again.
     */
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
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        ModUserInfoApi modUserInfoApi = retrofit.create(ModUserInfoApi.class);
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
        // Each field is sent only when it is non-null. An empty string is not null, so
        // setRemarks("") sends remarks with an empty value, while never calling setRemarks leaves
        // the key out.
        if (nickName != null){
            // The key is "nick_name", while MobileRegRequest sends its nickname under "nickname".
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
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);

    }
}
