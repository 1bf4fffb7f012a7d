/*
 * Builds a GET to apps/user.html, read as a LoginAuthorizationBean, that looks up a QR sign-in by
 * its uuid. getParams sends the stored account, uid and session with the uuid given to the
 * constructor.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.LoginAuthorizationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Reads which device asks to sign in with the scanned QR code.
 */
public class QrLoginInfoRequest extends BaseUserRequest {
    private String uuid;

    /**
     * QrLoginConfirmRequest sends a uuid under the same key, so both requests can name one
     * sign-in.
     */
    public QrLoginInfoRequest(String uuid) {
        this.uuid = uuid;
    }

    @Override
    protected String getMethod() {
        return "qrlogin_info";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        QrLoginInfoApi api = retrofit.create(QrLoginInfoApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        // Sent as given, with no check for null or empty.
        params.put("uuid", uuid);
        return params;
    }

    private interface QrLoginInfoApi {
        @retrofit2.http.GET(value = "apps/user.html")
        Flowable<BaseResponse<LoginAuthorizationBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
