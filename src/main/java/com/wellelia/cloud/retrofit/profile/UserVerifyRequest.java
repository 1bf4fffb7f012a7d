/*
 * Confirms the current user's password with user_verify. The password is held as a final field.
 * getParams sends it only as its Md5Util.encrypt hash, alongside the account name from
 * AccountPreferences. buildRequest issues the GET to apps/user.html with the version and
 * getSignature().
 */
package com.wellelia.cloud.retrofit.profile;

import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.Flowable;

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
    protected Flowable buildRequest(Retrofit retrofit) {
        UserVerifyApi userVerifyApi = retrofit.create(UserVerifyApi.class);
        return userVerifyApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        // Unlike the other profile requests, no uid or session is added; the account name and the
        // hashed password are the only fields this class contributes.
        params.put("passwd", Md5Util.encrypt(password));
        return params;
    }

    private interface UserVerifyApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }

}
