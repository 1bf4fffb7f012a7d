/*
 * Builds the version check. getParams supplies the app type, version name and version code from
 * AppPreferences. getSignature packs them into _r with the default key and iv, since getUid and
 * getAccount stay null. buildRequest sends that as a GET next to the fixed v query.
 */
package com.wellelia.cloud.retrofit.request;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.update.CheckUpdateBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AppPreferences;

import io.reactivex.Flowable;

import java.util.Map;

/**
 * Asks the upgrade server (RetrofitClient.getDomain()) for the newest version of the Android app.
 * The caller compares the reply's version_code with its own and checks sys_hash.
 */
public class CheckUpdateRequest extends BaseRequest {

    @Override
    protected String getMethod() {
        return "checkUpdate";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // The reply's data decodes as CheckUpdateBean. A reply whose code falls in the login-error
        // range still fails through execute.
        return retrofit.create(CheckUpdateApi.class).send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("apptype", "android");
        params.put("appver", AppPreferences.getInstance().getAppVersionName());
        params.put("version_code", AppPreferences.getInstance().getAppVersionCode());
        return params;
    }

    private interface CheckUpdateApi {
        @GET(value = "apps/upgrade.html")
        Flowable<BaseResponse<CheckUpdateBean>> send(@Query(value = "v") String version,
                @Query(value = "_r") String signature);
    }
}
