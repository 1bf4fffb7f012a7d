package com.wellelia.cloud.retrofit.backup;

import a.c.f;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.SmsListBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.c_2;

import java.util.Map;

/**
 * Lists SMS messages with caller-chosen mode and type; the four-argument form also sends an
 * address.
 */
public class SmsListRequest extends DeviceRequest {

    private String address;
    private String listMode;
    private String listType;
    private String minId;
    private Map<String, Object> params;

    /**
     * Leaves address null; getParams still puts that null under "address" rather than leaving the
     * key out.
     */
    public SmsListRequest(String minId, String listMode, String listType) {
        this.minId = minId;
        this.listMode = listMode;
        this.listType = listType;
    }

    /**
     * Argument order differs from the shorter constructor: address first, then minId, listMode,
     * listType; all are Strings, so a slip still compiles.
     */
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
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(SmsListApi.class).request(buildSignature(), "1.0.0.0", getSignature());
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
        // 100 per page, half the page size of the contact and call-record lists.
        params.put("pageSize", 100);
        params.put("address", address);
        return params;
    }

    private interface SmsListApi {
        @f(a = "/app/mobile_data.html")
        c_2<BaseResponse<SmsListBean>> request(@t(a = "dveid") String signature, @t(a = "v") String version, @t(a = "_r") String randomNumber);
    }
}
