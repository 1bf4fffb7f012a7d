/*
 * Fetches backup times for the entries listed in the constructor argument, whose maps hold String
 * values, unlike the Object-valued list of the set request. The list goes under "backup" with
 * session, uid and phone name. The GET result is parsed as BackupFileTime.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.backup.BackupFileTime;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

public class BackupFileTimeGetRequest extends DeviceRequest {

    private List<Map<String, String>> backupList;
    /**
     * Built from super.getParams() on first use and kept, so repeated getParams calls return one
     * map and overwrite its entries.
     */
    private Map<String, Object> params;

    public BackupFileTimeGetRequest(List<Map<String, String>> backupList) {
        this.backupList = backupList;
    }

    @Override
    protected String getMethod() {
        return "backup_file_time_get";
    }


    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(BackupFileTimeGetApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("backup", backupList);
        return params;
    }

    private interface BackupFileTimeGetApi {

        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<BackupFileTime>> request(
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
}
