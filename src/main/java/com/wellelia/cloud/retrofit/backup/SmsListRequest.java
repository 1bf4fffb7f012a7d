/*
 * Lists SMS messages in pages of 100, optionally narrowed to one address. Both constructors set
 * minId, listMode and listType, but only the four-argument one sets address. getParams keeps one
 * map per instance and adds session, uid, phone name, the list settings, pageSize and address.
 * buildRequest sends a GET parsed as SmsListBean.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.SmsListBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class SmsListRequest extends DeviceRequest {

    private String address;
    private String listMode;
    private String listType;
    private String minId;
    private Map<String, Object> params;

    /**
     * Leaves address null; getParams still puts the "address" key, with a null value.
     */
    public SmsListRequest(String minId, String listMode, String listType) {
        this.minId = minId;
        this.listMode = listMode;
        this.listType = listType;
    }

    public SmsListRequest(String address, String minId, String listMode, String listType) {
        this.address = address;
        this.minId = minId;
        this.listMode = listMode;
        this.listType = listType;
    }

    @Override
    protected String getMethod() {
        return "sms_list";
    }


    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // The query carries only dveid, v and _r; the map built in getParams is not passed to this
        // call.
        return retrofit.create(SmsListApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("listMode", listMode);
        params.put("listType", listType);
        params.put("min_id", minId);
        // Page size is 100 here, half the 200 used by the contact and call record lists.
        params.put("pageSize", 100);
        params.put("address", address);
        return params;
    }

    private interface SmsListApi {
        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<SmsListBean>> request(@Query(value = "dveid") String signature, @Query(value = "v") String version, @Query(value = "_r") String randomNumber);
    }
}
