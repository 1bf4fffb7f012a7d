/*
 * Asks that administration of the current device pass to another account, with a GET to the
 * CloudSetting endpoint under method ChangeAdmin and an OperationBean response. The target account
 * and uid are fixed at construction. They are added to the parameter map after the current user's
 * account, both sessions and uid. The query itself carries only the device hardware id, a fixed
 * version and the base class signature.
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
 * 管理员切换请求类
 */
public class ChangeAdmin extends DeviceRequest {
    /**
     * Both target values are stored as given; null is not rejected and reaches the map unchanged.
     */
    private final String toAccount;
    private final String toUid;

    public ChangeAdmin(String toAccount, String toUid){
        this.toAccount = toAccount;
        this.toUid = toUid;
    }

    @Override
    protected String getMethod() {
        return "ChangeAdmin";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        // buildSignature() returns the stored device's hardware_id and becomes the dveid query
        // value, while getSignature() from the base class fills _r.
        return retrofit.create(ChangeAdminApi.class)
                .send(buildSignature(),"1.0.0.0",getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account",AccountPreferences.getInstance().getUsername());
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("session_id",AccountPreferences.getInstance().getArsSession());
        params.put("uid",BackupPreferences.getInstance().getUserId());

        // The target keys to_account and to_uid are distinct from the current user's account and
        // uid keys above, so neither pair overwrites the other.
        params.put("to_account",toAccount);
        params.put("to_uid",toUid);
        return params;
    }

    private interface ChangeAdminApi{
        @GET("/app/CloudSetting.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query("dveid") String dveid,
                @Query("v") String version,
                @Query("_r")String signature
        );
    }
}
