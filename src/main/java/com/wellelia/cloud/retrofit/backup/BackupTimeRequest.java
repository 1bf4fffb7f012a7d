/*
 * Requests the backup time for one type, named by the constructor's timeType and sent as method
 * "backup_time". getParams starts from the superclass map on each call and adds session, uid,
 * phone name and the type. The GET response is parsed as BackupTimeBean.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.backup.BackupTimeBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class BackupTimeRequest extends DeviceRequest {

    /**
     * The same three type strings as in BackupCountRequest; they are public, static and
     * reassignable rather than constants.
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
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(BackupTimeApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // No cached field here, so two calls each work on whatever map super.getParams() returns
        // at that time.
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("timeType", timeType);
        return params;
    }

    private interface BackupTimeApi {
        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<BackupTimeBean>> request(@Query(value = "dveid") String signature, @Query(value = "v") String version, @Query(value = "_r") String randomNumber);
    }
}
