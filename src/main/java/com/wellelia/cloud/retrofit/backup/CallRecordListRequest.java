/*
 * Pages through call records on the server. listType and minId come from the constructor, while
 * listMode is fixed to "pageMode" and the page size to 200. getParams keeps one map per instance
 * and adds session, uid and phone name. buildRequest makes a GET parsed as CallLogListBean.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.CallLogListBean;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class CallRecordListRequest extends DeviceRequest {

    private String listType;
    /**
     * Sent unchanged as min_id; it is set only in the constructor, so asking for a different
     * min_id needs a new instance.
     */
    private String minId;
    private Map<String, Object> params;

    public CallRecordListRequest(String listType, String minId) {
        this.listType = listType;
        this.minId = minId;
    }

    @Override
    protected String getMethod() {
        return "call_record_list";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(CallRecordListApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        // Fixed paging values: the mode is always "pageMode" and pageSize is the Integer 200,
        // where SmsListRequest uses 100.
        params.put("listMode", "pageMode");
        params.put("listType", listType);
        params.put("min_id", minId);
        params.put("pageSize", 200);
        return params;
    }

    private interface CallRecordListApi {

        @GET(value = "/app/mobile_data.html")
        Flowable<BaseResponse<CallLogListBean>> request(
                @Query(value = "dveid") String signature,
                @Query(value = "v") String version,
                @Query(value = "_r") String randomNumber
        );
    }
}
