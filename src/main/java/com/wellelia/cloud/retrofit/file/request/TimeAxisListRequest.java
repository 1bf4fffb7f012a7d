/*
 * Lists one page of files in a single category, optionally limited to one time-axis value and to a
 * folder. getParams adds session, uid, the category, the paging fields and any non-null optional
 * fields to the inherited map. buildRequest signs the map under "timeaxis_list" and posts it to
 * /app/files.html, reading the reply as GetTimeAxisList.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.GetTimeAxisList;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Flowable;

import java.util.Map;

public class TimeAxisListRequest extends DeviceRequest {

    private final int category;
    private final String timeaxis;
    private final int page;
    private final String path;

    /**
     * Leaves timeaxis null, so the request covers the category with no timeaxis field.
     */
    public TimeAxisListRequest(int category, int page, String path) {
        this.category = category;
        this.timeaxis = null;
        this.page = page;
        this.path = path;
    }

    public TimeAxisListRequest(int category, String timeaxis, int page, String path) {
        this.category = category;
        this.timeaxis = timeaxis;
        this.page = page;
        this.path = path;
    }

    @Override
    protected String getMethod() {
        return "timeaxis_list";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(TimeAxisListApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount())
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();

        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // A single int, where CategoryFileListRequest and SearchRequest take an array of
        // categories.
        params.put("category", category);
        // The field is sent only when a value was given to the four-argument constructor.
        if (timeaxis != null) {
            params.put("timeaxis", timeaxis);
        }
        params.put("page", page);
        params.put("page_size", 300);

        // A null path and the root "/" are both left out; any other path limits the listing to
        // that folder.
        if (path != null && !"/".equals(path)) {
            params.put("path", path);
        }
        return params;
    }


    private interface TimeAxisListApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<GetTimeAxisList>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }

}
