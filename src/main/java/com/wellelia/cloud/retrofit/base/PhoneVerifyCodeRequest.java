/*
 * Builds the send_vcode GET to apps/user.html, read as an OperationBean, for an account given by
 * the caller rather than the stored one. Two paths set the fields. The type constructor leaves the
 * password and captcha null, so only account and verifytype go out. The password constructors fix
 * the type at 3 and add the password through Md5Util.encrypt and, when not empty, the captcha.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import android.text.TextUtils;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Asks the cloud to send an SMS code to the account's phone. The type says what the code is for;
 * CheckVcodeRequest checks a code of the same type. Unlocking a locked account sends the password
 * (and, after error 2, the captcha) with it.
 */
public class PhoneVerifyCodeRequest extends BaseUserRequest {

    /** Registration. */
    public static final int VERIFY_TYPE_1 = 1;
    /** Password reset. */
    public static final int VERIFY_TYPE_2 = 2;
    /** Unlocking the account. */
    private static final int VERIFY_TYPE_3 = 3;
    /** Sign-in from a phone the account has not seen. */
    public static final int VERIFY_TYPE_4 = 4;
    /** Changing the account's phone number. */
    public static final int TYPE_MODIFY_PHONE = 5;

    /**
     * password stays null on the type path, and that null is what keeps passwd out of the params.
     */
    private String account;
    private int verifyType;
    private String password;
    private String checkCode;

    /**
     * Any int is accepted and sent. The public constants name the types other callers use, while
     * type 3 is reachable only through the password constructors, since its constant is private.
     */
    public PhoneVerifyCodeRequest(String account, int verifyType) {
        this.account = account;
        this.verifyType = verifyType;
    }

    /**
     * An empty captcha, which getParams leaves out.
     */
    public PhoneVerifyCodeRequest(String account, String password) {
        this(account, password, "");
    }

    public PhoneVerifyCodeRequest(String account, String password, String checkCode) {
        this.account = account;
        this.verifyType = VERIFY_TYPE_3;
        this.password = password;
        this.checkCode = checkCode;
    }

    @Override
    protected String getMethod() {
        return "send_vcode";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        PhoneVerifyCodeApi api = retrofit.create(PhoneVerifyCodeApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", account);
        params.put("verifytype", verifyType);
        // Checked for null, not for emptiness: an empty password given to a password constructor
        // is still passed to Md5Util.encrypt and sent.
        if (password != null) {
            params.put("passwd", Md5Util.encrypt(password));
        }
        if (!TextUtils.isEmpty(checkCode)) {
            params.put("check_code", checkCode);
        }
        return params;
    }

    private interface PhoneVerifyCodeApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
