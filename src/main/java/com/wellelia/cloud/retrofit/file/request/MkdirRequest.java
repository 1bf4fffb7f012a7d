/*
 * Creates a folder on the device through method "mkdir", a GET to /app/files.html whose reply is
 * parsed as OperationBean. The target path is fixed at construction. getParams adds it to the
 * session and user id read from BackupPreferences, and buildRequest sends buildSignature as dveid,
 * a fixed version and getSignature as _r.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Observable;

import java.util.Map;

public class MkdirRequest extends DeviceRequest {
    private final String path;
    /**
     * The path is stored as given; it is neither checked nor normalised before it is sent.
     */
    public MkdirRequest(String path){
        this.path =path;
    }

    @Override
    protected String getMethod() {
        return "mkdir";
    }

    @Override
    protected Observable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(MkdirApi.class).makeDirectory(
                buildSignature(),
                "1.0.0.0",
                getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session",BackupPreferences.getInstance().getUserSession());
        params.put("uid",BackupPreferences.getInstance().getUserId());
        // The path is the only caller-supplied value; the other entries come from stored
        // preferences.
        params.put("path", path);
        return params;
    }

    private interface MkdirApi{

        @GET("/app/files.html")
        Observable<BaseResponse<OperationBean>> makeDirectory(
                @Query("dveid") String clientId,
                @Query("v") String version,
                @Query("_r") String signature);
    }
}
