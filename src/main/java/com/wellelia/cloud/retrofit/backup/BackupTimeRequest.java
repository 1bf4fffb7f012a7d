package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.backup.BackupTimeBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.Map;

/**
 * Asks for the backup time of one category, named by timeType; the reply type is BackupTimeBean.
 */
public class BackupTimeRequest extends DeviceRequest {

    /**
     * Same three type strings as BackupCountRequest, declared separately; they are public and not
     * final.
     */
    public static String contacterType = "contacter";
    public static String callRecordType = "call_record";
    public static String smsType = "sms";

    private String timeType;

    public BackupTimeRequest(String timeType) {
        this.timeType = timeType;
    }


    @Override
    protected String getMethod() {
        return "backup_time";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(BackupTimeApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // No stored map; each call starts from super.getParams().
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("timeType", timeType);
        return params;
    }

    private interface BackupTimeApi {
        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse<BackupTimeBean>> request(@t(a = "dveid") String signature, @t(a = "v") String version, @t(a = "_r") String randomNumber);
    }
}
