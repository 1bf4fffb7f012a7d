/*
 * Reads per-file backup counts from the mobile data endpoint for the list of entries given to the
 * constructor. The list is added under "backup" along with session, uid and phone name. The GET
 * response is parsed as BackupFileCount.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.backup.BackupFileCount;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

public class BackupFileCountGetRequest extends DeviceRequest {

    private List<Map<String, Object>> backupList;
    /**
     * Cached parameter map, filled from super.getParams() on the first getParams call and reused
     * afterwards, so one instance returns the same map object every time.
     */
    private Map<String, Object> params;

    public BackupFileCountGetRequest(List<Map<String, Object>> backupList) {
        this.backupList = backupList;
    }

    @Override
    protected String getMethod() {
        return "backup_file_cnt_get";
    }


    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(BackupFileCountGetApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // Later calls overwrite the same keys, so session, uid and phone name reflect the
        // preference values at the latest call; the backup list is put by reference, not copied.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("backup", backupList);
        return params;
    }

    private interface BackupFileCountGetApi {

        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<BackupFileCount>> request(
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
}
