/*
 * Wraps one LogBean as a form post: withLogBean stores the record, getParams copies its fields
 * into a map, and buildRequest posts that map as it is. withLogBean has to be called before the
 * request runs, since getParams reads logBean without a null check.
 */
package com.wellelia.cloud.retrofit.request;

import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.wellelia.cloud.domain.log.LogBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.Collections;
import java.util.Map;

/**
 * Sends one stored log record to the log server (RetrofitClient.getService()). The record carries
 * its own check value (LogBean.getCode()), so its fields are posted as they are, without
 * {@code _r}.
 */
public class LogUploadRequest extends BaseRequest {

    private LogBean logBean;

    public LogUploadRequest withLogBean(LogBean logBean) {
        this.logBean = logBean;
        return this;
    }

    @Override
    protected String getMethod() {
        return "reportLog";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // getSignature is never used here, so getUid and getAccount have no effect on this
        // request.
        return retrofit.create(LogUploadApi.class).send(getParams());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("sysid", logBean.getSysid());
        params.put("version", logBean.getVersion());
        params.put("level", logBean.getLevel());
        params.put("title", logBean.getTitle());
        params.put("content", logBean.getContent());
        params.put("base64", logBean.getBase64());
        params.put("time", logBean.getTime());
        params.put("code", logBean.getCode());
        params.put("log_code", logBean.getLogCode());
        // Retrofit refuses a field map with a null value; an unset field is left out.
        params.values().removeAll(Collections.singleton(null));
        return params;
    }

    private interface LogUploadApi {
        @FormUrlEncoded
        @POST(value = "log.html")
        Flowable<BaseResponse<Object>> send(@FieldMap Map<String, Object> fields);
    }
}
