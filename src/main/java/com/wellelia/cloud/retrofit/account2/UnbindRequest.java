package com.wellelia.cloud.retrofit.account2;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import io.reactivex.c_2;

import java.util.Map;

/**
 * Sends the "UnBind" call to /app/CloudSetting.html, not to the backup path; unbindAccount and
 * unbindUid name the account being released.
 */
public class UnbindRequest extends DeviceRequest {
    private final String unbindAccount;
    private final String unbindUid;
    private final String account;
    @Override
    protected String getMethod() {
        return "UnBind";
    }
    /**
     * Argument order is account, then unbindAccount, then unbindUid; all are Strings, so a swap
     * still compiles.
     */
    public UnbindRequest (String account, String unbindAccount, String unbindUid) {
        this.account = account;
        this.unbindAccount = unbindAccount;
        this.unbindUid = unbindUid;
    }
    @Override
    protected c_2 buildRequest(n retrofit) {
        return retrofit.a(UnbindApi.class).unbind(buildSignature(), "1.0.0.0", getSignature());
    }

    private interface UnbindApi{
        @f(a = "/app/CloudSetting.html")
        c_2<BaseResponse<OperationBean>> unbind (
                @t(a = "dveid") String signature,
                @t(a = "v") String version,
                @t(a = "_r") String randomNumber
        );
    }
    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> map = super.getParams();
        map.put("unbind_uid", unbindUid);
        map.put("unbind_account", unbindAccount);
        map.put("account", account);
        // Both session stores are sent: session_id from AccountPreferences and session from
        // BackupPreferences.
        map.put("session_id", AccountPreferences.getInstance().getArsSession());
        map.put("session", BackupPreferences.getInstance().getUserSession());
        // uid comes from AccountPreferences here, while the backup requests take it from
        // BackupPreferences.
        map.put("uid", AccountPreferences.getInstance().getUserId());
        return map;
    }
}
