/*
 * Builds the check_vcode call, which sends an account, a verification code and a verify type to
 * apps/user.html. The constructor stores the three values, and getParams adds them to the base map
 * under the server's key names. buildRequest creates the Retrofit proxy and issues a GET whose
 * only query values are the fixed version string and getSignature().
 */
package com.wellelia.cloud.retrofit.account;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.Flowable;

import java.util.Map;

public class CheckVcodeRequest extends BaseUserRequest {
    private String account;
    private String verifyCode;
    /**
     * verifyType is put into the map as an Integer, so it is always sent, even when it is zero.
     */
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
    protected Flowable buildRequest(Retrofit retrofit) {
        CheckVcodeApi api = retrofit.create(CheckVcodeApi.class);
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
        @GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
