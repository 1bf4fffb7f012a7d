/*
 * Uploads call records, passed in as one string, under method "call_record_backup". getParams adds
 * the string under "call_record" with session, uid and phone name to a map cached per instance.
 * buildRequest sends a form-encoded POST with dveid in the query string and v and _r in the body.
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

public class CallRecordBackupRequest extends DeviceRequest {

    private String callRecord;
    private Map<String, Object> params;

    public CallRecordBackupRequest (String callRecord){
        this.callRecord = callRecord;
    }


    @Override
    protected String getMethod() {
        return "call_record_backup";
    }
    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(CallRecordBackupApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // The map is made once and reused; the record string held by the request is put again on
        // every call.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("call_record", callRecord);
        return params;
    }

    private interface CallRecordBackupApi{

        @FormUrlEncoded
        @POST(value = "/app/mobile_data.html")
        Flowable<BaseResponse> request (
                @Query(value = "dveid") String signature,
                @Field(value = "v") String version,
                @Field(value = "_r") String randomNumber
        );
    }
}
