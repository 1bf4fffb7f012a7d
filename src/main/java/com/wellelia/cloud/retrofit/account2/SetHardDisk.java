/*
 * Sets the device's hard disk store mode through the CloudSetting endpoint under method
 * SetHardDiskMode. It builds the same identity keys as GetInitProgress, replacing the default
 * hardware id with the stored device's. The mode is added as a string.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 设置硬盘状态
 */
public class SetHardDisk extends DeviceRequest {
    /**
     * The int mode is only turned into text in getParams, so any value, including a negative one,
     * is sent unchecked.
     */
    private int storeMode;
    public SetHardDisk(int storeMode){
        this.storeMode = storeMode;
    }

    @Override
    protected String getMethod() {
        return "SetHardDiskMode";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(SetHardDiskApi.class)
                .send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        String account = AccountPreferences.getInstance().getUsername();
        Map<String, Object> params = super.getParams();
        // Replaces the hardware_id put by buildParams(null) with the stored device's hardware_id;
        // in a HashMap the last put to a key wins.
        params.put("hardware_id",buildSignature());
        params.put("pub_account",account);
        params.put("account",account);
        params.put("session", BackupPreferences.getInstance().getUserSession());
        // String.valueOf turns the int into text, so a mode of 1 is sent as 1 in string form.
        params.put("store_mode",String.valueOf(storeMode));
        params.put("uid",BackupPreferences.getInstance().getUserId());
        return params;
    }

    private interface SetHardDiskApi{
        @GET("/app/CloudSetting.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
