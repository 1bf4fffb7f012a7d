/*
 * Changes the account's phone number with mod_userphone, sending the new phone and its
 * verification code to apps/user.html by GET with the version and getSignature(). The phone and
 * code come from the constructor. getParams combines them with the account name and session from
 * AccountPreferences and the user id from BackupPreferences.
 */
package com.wellelia.cloud.retrofit.profile;

import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.Flowable;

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
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        ModUserPhoneApi modUserPhoneApi = retrofit.create(ModUserPhoneApi.class);
        return modUserPhoneApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        // uid comes from BackupPreferences here, while every other request in these files reads it
        // from AccountPreferences. If the two stores hold different ids, this request sends a
        // different uid from the rest.
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("phone", phone);
        params.put("verifycode", verifyCode);
        return params;
    }


    private interface ModUserPhoneApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(@Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
