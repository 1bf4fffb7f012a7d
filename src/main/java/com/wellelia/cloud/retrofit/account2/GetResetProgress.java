/*
 * Polls the progress of a device reset through the CloudSetting endpoint under method
 * GetReSetProgress, parsed as ResetPcsProgress. The account sent is the id given to the
 * constructor, not the logged-in username, so the caller chooses which account is queried.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.mine.ResetPcsProgress;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class GetResetProgress extends DeviceRequest {
    private final String accountId;
    public GetResetProgress(String accountId){this.accountId = accountId;}

    @Override
    protected String getMethod() {
        return "GetReSetProgress";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(GetResetProgressApi.class)
                .send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("uid",BackupPreferences.getInstance().getUserId());
        params.put("session", BackupPreferences.getInstance().getUserSession());

        // account is the constructor argument and is put last; a null accountId is stored in the
        // map as null.
        params.put("account",accountId);
        return params;
    }

    private interface GetResetProgressApi{
        @GET("/app/CloudSetting.html")
        Flowable<BaseResponse<ResetPcsProgress>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
