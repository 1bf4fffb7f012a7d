/*
 * Builds a GET to apps/user.html, read as an OperationBean, for a password change by the signed-in
 * account. getParams adds the stored account, uid and session, the two passwords through
 * Md5Util.encrypt, and the captcha only when one is given.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import android.text.TextUtils;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Changes the account's password; both passwords go as MD5. After error 2 the captcha goes with
 * them.
 */
public class ModPasswordRequest extends BaseUserRequest {
    private String oldPassword;
    private String newPassword;
    private String checkCode;

    /**
     * Passes an empty captcha, which getParams leaves out.
     */
    public ModPasswordRequest(String oldPassword, String newPassword) {
        this(oldPassword, newPassword, "");
    }

    public ModPasswordRequest(String oldPassword, String newPassword, String checkCode) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.checkCode = checkCode;
    }

    @Override
    protected String getMethod() {
        return "mod_passwd";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        ModPasswordApi api = retrofit.create(ModPasswordApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        // old_passwd carries the current password and passwd the new one; the constructor takes
        // them in that order.
        params.put("old_passwd", Md5Util.encrypt(oldPassword));
        params.put("passwd", Md5Util.encrypt(newPassword));
        // TextUtils.isEmpty is true for null and for an empty string, so either one leaves
        // check_code out.
        if (!TextUtils.isEmpty(checkCode)) {
            params.put("check_code", checkCode);
        }
        return params;
    }

    private interface ModPasswordApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
