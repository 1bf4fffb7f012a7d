/*
 * Resets a password with the passwd_reset method. The account, the code the user received and the
 * new password are stored at construction and added to the base map in getParams. The call itself
 * is a GET to apps/user.html whose only query values are the version and getSignature().
 */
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

public class PasswdResetRequest extends BaseUserRequest {
    private String account;
    /**
     * This value goes out under the key "vcode", whereas the registration and code-check requests
     * use "verifycode".
     */
    private String vcode;
    private String password;

    public PasswdResetRequest(String account, String vcode, String password) {
        this.account = account;
        this.vcode = vcode;
        this.password = password;
    }

    @Override
    protected String getMethod() {
        return "passwd_reset";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        PasswdResetApi api = retrofit.create(PasswdResetApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("vcode", vcode);
        // The new password is hashed with Md5Util.encrypt each time getParams runs, while the
        // field keeps the plain text.
        params.put("passwd", Md5Util.encrypt(password));
        return params;
    }

    private interface PasswdResetApi {
        @GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }

}
