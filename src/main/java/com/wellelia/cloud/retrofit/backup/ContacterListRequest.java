/*
 * Lists contacts stored on the server in pages of 200 starting at minId, for the current device or
 * for a named phone. The two-argument constructor passes null as phoneName, and getParams then
 * falls back to the device's own name. One map per instance collects the parameters, and the GET
 * response is parsed as ContactListBean.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import android.text.TextUtils;

import com.wellelia.cloud.domain.ContactListBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class ContacterListRequest extends DeviceRequest {

    /**
     * Held as an int and autoboxed to Integer when put, unlike the String min_id in the other list
     * requests.
     */
    private int minId;
    private String listMode;
    private String phoneName;
    private Map<String, Object> params;

    public ContacterListRequest(int minId, String listMode) {
        this(minId, listMode, null);
    }

    public ContacterListRequest(int minId, String listMode, String phoneName) {
        this.minId = minId;
        this.listMode = listMode;
        this.phoneName = phoneName;
    }

    @Override
    protected String getMethod() {
        return "contacter_list";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(ContacterListApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    /**
     * Suppresses the IDE's constant-condition inspection for this method.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // Null and empty both fall back: new ContacterListRequest(0, mode) and a phoneName of ""
        // each send DeviceInfo.getPhoneName().
        params.put("phone_name", TextUtils.isEmpty(phoneName) ? DeviceInfo.getPhoneName() : phoneName);
        params.put("listMode", listMode);
        params.put("min_id", minId);
        params.put("pageSize", 200);
        return params;
    }

    private interface ContacterListApi {

        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<ContactListBean>> request(
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
}
