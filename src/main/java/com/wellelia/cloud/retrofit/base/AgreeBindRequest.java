/*
 * Builds the admin's answer to one join application as a GET to apps/UserDevice.html. getParams
 * adds to the phone entries of BaseUserRequest the signed-in account, uid and session, read from
 * AccountPreferences when it runs, plus the box and the applicant given to the constructor.
 * buildRequest sends the fixed version with getSignature as the _r query.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * The box's admin answers a user's application to join the box.
 */
public class AgreeBindRequest extends BaseUserRequest {
    private String hardwareId;
    private String applicantUid;
    private String applicantAccount;
    private boolean agree;

    /**
     * hardwareId names the box, and applicantUid and applicantAccount the applicant; all three are
     * sent as given.
     */
    public AgreeBindRequest(String hardwareId, String applicantUid, String applicantAccount, boolean agree) {
        this.hardwareId = hardwareId;
        this.applicantUid = applicantUid;
        this.applicantAccount = applicantAccount;
        this.agree = agree;
    }

    @Override
    protected String getMethod() {
        return "agreeBind";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(retrofit2.Retrofit retrofit) {
        // retrofit.create builds the AgreeBindApi proxy on the given Retrofit, so the relative
        // path resolves against that client's base URL.
        AgreeBindApi api = retrofit.create(AgreeBindApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("hardware_id", hardwareId);
        params.put("apply_uid", applicantUid);
        params.put("apply_account", applicantAccount);
        // 1 lets the applicant join the box, 0 turns the application down.
        params.put("agree", agree ? 1 : 0);
        return params;
    }

    private interface AgreeBindApi {
        @retrofit2.http.GET(value = "apps/UserDevice.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
