/*
 * Asks the mobile data endpoint for a count of one backup type, named by the constructor's cntType
 * and sent as method "cnt". getParams starts from the superclass map on each call and adds
 * session, phone name, uid and the type. buildRequest makes a GET whose response is parsed as
 * BackupCountBean.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.backup.BackupCountBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class BackupCountRequest extends DeviceRequest {

    /**
     * Three type strings with the same values as the fields in BackupTimeRequest; they are public
     * and static but not final, so any code can reassign them.
     */
    public static String contacterType = "contacter";
    public static String callRecordType = "call_record";
    public static String smsType = "sms";

    private String cntType;

    public BackupCountRequest(String cntType) {
        this.cntType = cntType;
    }

    @Override
    protected String getMethod() {
        return "cnt";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(BackupCountApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // The map is not cached in a field here, so each call starts again from whatever
        // super.getParams() returns.
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("cntType", cntType);
        return params;
    }

    private interface BackupCountApi {
        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<BackupCountBean>> request(@Query(value = "dveid") String signature, @Query(value = "v") String version, @Query(value = "_r") String randomNumber);
    }
}
