/*
 * Locks an account through user_lock, proving ownership with the account name and the hashed
 * password, plus an optional check code. Both constructors end in the three-argument one.
 * getParams decides whether check_code is sent, and buildRequest issues the GET to apps/user.html
 * with the version and getSignature().
 */
package com.wellelia.cloud.retrofit.account;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import android.text.TextUtils;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.Flowable;

import java.util.Map;

public class UserLockRequest extends BaseUserRequest {
    private String account;
    private String password;
    private String checkCode;

    /**
     * Passing "" as the check code makes getParams leave check_code out of the map entirely.
     */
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
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        UserLockApi api = retrofit.create(UserLockApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("passwd", Md5Util.encrypt(password));
        // TextUtils.isEmpty is true for both null and "", so either value omits the key rather
        // than sending it blank. A code of "1234" would be sent as check_code=1234.
        if (!TextUtils.isEmpty(checkCode)) {
            params.put("check_code", checkCode);
        }
        return params;
    }

    private interface UserLockApi {
        @GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }

}
