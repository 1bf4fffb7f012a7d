/*
 * Builds a GET to apps/user.html, read as an OperationBean, that confirms a QR sign-in for the
 * signed-in account. The uuid, device id and password come from the caller. getParams sends them
 * as uuid, devid and passwd through Md5Util.encrypt, after the stored account, uid and session.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.Md5Util;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Lets the device that showed the QR code sign in to this account; the account's password (as
 * MD5) confirms it.
 */
public class QrLoginConfirmRequest extends BaseUserRequest {
    private String uuid;
    private String deviceId;
    private String password;

    /**
     * uuid is the value of the scanned QR code, which QrLoginInfoRequest sends under the same key;
     * deviceId goes out as devid.
     */
    public QrLoginConfirmRequest(String uuid, String deviceId, String password) {
        this.uuid = uuid;
        this.deviceId = deviceId;
        this.password = password;
    }

    @Override
    protected String getMethod() {
        return "qrlogin_confirm";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        QrLoginConfirmApi api = retrofit.create(QrLoginConfirmApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("uuid", uuid);
        params.put("devid", deviceId);
        // The password goes through Md5Util.encrypt here, so callers pass it as typed.
        params.put("passwd", Md5Util.encrypt(password));
        return params;
    }

    private interface QrLoginConfirmApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
