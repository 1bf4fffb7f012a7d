/*
 * Requests the time axis of one category, grouped by day, month or year, optionally within a
 * folder. getParams adds session, uid, the category, a mode label and the optional path to the
 * inherited map. buildRequest signs the map under "timeaxis" and posts it to /app/files.html,
 * reading the reply as GetTimeAxis.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.GetTimeAxis;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Flowable;

import java.util.Map;

public class TimeAxisRequest extends DeviceRequest {

    private final int category;
    /**
     * The int code is turned into a text label in getParams rather than sent as a number.
     */
    private final int mode;
    private final String path;

    public TimeAxisRequest(int category, int mode, String path) {
        this.category = category;
        this.mode = mode;
        this.path = path;
    }

    @Override
    protected String getMethod() {
        return "timeaxis";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(TimeAxisApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount())
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();

        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("category", category);
        // Mode 1 gives "day" and 2 gives "month"; any other value, such as 0 or 3, gives "year".
        params.put("mode", mode == 1 ? "day" : mode == 2 ? "month" : "year");
        // Both a null path and "/" omit the field, so the time axis spans every folder.
        if (path != null && !"/".equals(path)) {
            params.put("path", path);
        }
        return params;
    }


    private interface TimeAxisApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<GetTimeAxis>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }

}
