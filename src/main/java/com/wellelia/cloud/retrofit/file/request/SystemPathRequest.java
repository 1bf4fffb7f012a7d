/*
 * Fetches the GetFileList returned for the "pathSystem" method. It sends no caller-supplied
 * values, only account, hardware, phone, session and uid identity. The constructor builds the
 * parameter map, and buildRequest signs that stored map and posts it to /app/files.html with
 * buildSignature() as dveid.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.RequestSigner;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.Map;

public class SystemPathRequest extends DeviceRequest {

    /**
     * Written only by initParams during construction; buildRequest signs it as it stands.
     */
    private Map<String, Object> params = new HashMap<>();

    public SystemPathRequest() {
        initParams();
    }

    private void initParams() {
        params.put("pub_account", AccountPreferences.getInstance().getUsername());
        params.put("hardware_id", BackupPreferences.getInstance().getHardwareId());
        params.put("phoneid", DeviceUtils.getPhoneId());
        params.put("phonetype", "android");

        // Read once at construction, so an instance keeps the session and uid it was created with.
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());

    }

    @Override
    protected String getMethod() {
        return "pathSystem";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(SystemPathApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), params, getUid(), getAccount())
        );
    }


    private interface SystemPathApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<GetFileList>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }
}
