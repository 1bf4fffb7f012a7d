/*
 * Uploads backup times, given as a list of Object-valued maps, under method "backup_file_time_set"
 * of the mobile data endpoint. getParams lazily creates one map per instance and fills it with
 * session, uid, phone name and the list. buildRequest sends a GET that yields the raw
 * BaseResponse.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

public class BackupFileTimeSetRequest extends DeviceRequest {

    private List<Map<String, Object>> backupList;
    private Map<String, Object> params;

    public BackupFileTimeSetRequest(List<Map<String, Object>> backupList) {
        this.backupList = backupList;
    }

    @Override
    protected String getMethod() {
        return "backup_file_time_set";
    }


    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(BackupFileTimeSetApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // Keys are put again on every call, so session and uid follow the preference values at the
        // latest call rather than at construction.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("backup", backupList);
        return params;
    }

    private interface BackupFileTimeSetApi {

        /**
         * Returns the raw BaseResponse, so callers get no typed payload from this call.
         */
        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse> request(
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
}
