/*
 * Builds the sign-in GET to apps/user.html, read as a DeviceBean. Unlike most requests here, it
 * sends no stored uid or session. getParams puts the given account, the password through
 * Md5Util.encrypt, the phone's name and at most one code on top of the phone entries.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import android.text.TextUtils;

import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Signs in to the cloud account. The reply holds the session, the user and the devices of the
 * account. A code may go with it: a captcha (type 1) after error 2, or the SMS code of the phone
 * check (type 0) after error 1.
 */
public class MobileLoginRequest extends BaseUserRequest {

    /** The code is the captcha of the image. */
    private static final int CODE_TYPE_CAPTCHA = 1;

    private String account;
    private String password;
    private String code;
    private int codeType;

    /**
     * No code is given, so getParams adds no code entry and the captcha type passed here has no
     * effect.
     */
    public MobileLoginRequest(String account, String password) {
        this(account, password, null, CODE_TYPE_CAPTCHA);
    }

    /**
     * codeType decides the key the code goes under; a null or empty code is never sent, whatever
     * the type.
     */
    public MobileLoginRequest(String account, String password, String code, int codeType) {
        this.account = account;
        this.password = password;
        this.code = code;
        this.codeType = codeType;
    }

    @Override
    protected String getMethod() {
        return "mobile_login";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        MobileLoginApi api = retrofit.create(MobileLoginApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("passwd", Md5Util.encrypt(password));
        params.put("phone_name", DeviceInfo.getPhoneName());
        if (!TextUtils.isEmpty(code)) {
            // Type 1 sends check_code and any other value verifycode: code 123456 with type 0
            // gives verifycode=123456.
            params.put(codeType == CODE_TYPE_CAPTCHA ? "check_code" : "verifycode", code);
        }
        return params;
    }

    private interface MobileLoginApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<DeviceBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
