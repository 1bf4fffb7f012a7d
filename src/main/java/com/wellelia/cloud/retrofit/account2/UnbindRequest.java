/*
 * Builds the account unbind call. The three constructor strings are stored once. getParams adds
 * them to the superclass map along with session and user values, which are read from the
 * preference singletons at call time rather than at construction. buildRequest issues a GET to the
 * cloud settings page. Its query carries only the buildSignature value, a fixed version and the
 * getSignature value.
 */
package com.wellelia.cloud.retrofit.account2;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import io.reactivex.Flowable;

import java.util.Map;

public class UnbindRequest extends DeviceRequest {
    private final String unbindAccount;
    private final String unbindUid;
    private final String account;
    @Override
    protected String getMethod() {
        return "UnBind";
    }
    public UnbindRequest (String account, String unbindAccount, String unbindUid) {
        this.account = account;
        this.unbindAccount = unbindAccount;
        this.unbindUid = unbindUid;
    }
    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(UnbindApi.class).unbind(buildSignature(), "1.0.0.0", getSignature());
    }

    private interface UnbindApi{
        @GET(value = "/app/CloudSetting.html")
        Flowable<BaseResponse<OperationBean>> unbind (
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
    @Override
    protected Map<String, Object> getParams() {
        // session_id is read from AccountPreferences but session is read from BackupPreferences,
        // so two stores feed different keys; uid also comes from AccountPreferences, unlike in the
        // backup requests.
        Map<String, Object> map = super.getParams();
        map.put("unbind_uid", unbindUid);
        map.put("unbind_account", unbindAccount);
        map.put("account", account);
        map.put("session_id", AccountPreferences.getInstance().getArsSession());
        map.put("session", BackupPreferences.getInstance().getUserSession());
        map.put("uid", AccountPreferences.getInstance().getUserId());
        return map;
    }
}
