/*
 * Unlocks an account through user_unlock. It sends the account, the hashed password, a
 * verification code and, when one is given, a check code. The three-argument constructor forwards
 * "" for the check code. getParams builds the field map on top of the base map, and buildRequest
 * performs the GET to apps/user.html with only the version and getSignature() as query values.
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

public class UserUnlockRequest extends BaseUserRequest {

    private String account;
    private String password;
    /**
     * vcode is always put into the map, even when it is null or empty; only checkCode is
     * conditional.
     */
    private String vcode;
    private String checkCode;

    public UserUnlockRequest(String account, String password, String vcode) {
        this(account, password, vcode, "");
    }

    public UserUnlockRequest(String account, String password, String vcode, String checkCode) {
        this.account = account;
        this.password = password;
        this.vcode = vcode;
        this.checkCode = checkCode;
    }

    @Override
    protected String getMethod() {
        return "user_unlock";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        UserUnlockApi api = retrofit.create(UserUnlockApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("passwd", Md5Util.encrypt(password));
        params.put("vcode", vcode);
        // A null or empty checkCode leaves the check_code key out instead of sending a blank
        // value, the same rule UserLockRequest follows.
        if (!TextUtils.isEmpty(checkCode)) {
            params.put("check_code", checkCode);
        }
        return params;
    }

    private interface UserUnlockApi {
        @GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }

}
