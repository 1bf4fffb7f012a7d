/*
 * Uploads SMS messages, given as one string, as method "sms_backup". getParams adds the string
 * under "sms_list" with session, uid and phone name to a map kept per instance. buildRequest sends
 * a form-encoded POST with dveid in the URL and v and _r as body fields, returning the raw
 * BaseResponse.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class SmsBackupRequest extends DeviceRequest {

    private String smsList;
    private Map<String, Object> params;

    public SmsBackupRequest(String smsList) {
        this.smsList = smsList;
    }

    @Override
    protected String getMethod() {
        return "sms_backup";
    }


    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(SmsBackupApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }


    @Override
    protected Map<String, Object> getParams() {
        // Built once from the superclass and refreshed in place on every call; the SMS string is
        // put exactly as held.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("sms_list", smsList);
        return params;
    }

    private interface SmsBackupApi {

        @FormUrlEncoded
        @POST(value = "/app/mobile_data.html")
        Flowable<BaseResponse> request(
                @Query(value = "dveid") String signature,
                @Field(value = "v") String version,
                @Field(value = "_r") String randomNumber
        );
    }
}
