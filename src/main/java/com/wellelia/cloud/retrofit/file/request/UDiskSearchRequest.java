/*
 * Drives a search under the "search" method on the target identified by uuid. The same request
 * class handles starting the search and the follow-up calls about it. The two-argument constructor
 * takes uuid and a mode for the follow-up calls, and the three-argument constructor fixes mode at
 * 0 and supplies search and path. getParams adds session, uid and uuid to the inherited map, then
 * fields that depend on mode. buildRequest signs the map and posts it to /app/files.html, reading
 * the reply as UDiskSearch.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.desktop.UDiskSearch;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Flowable;

import java.util.Map;

public class UDiskSearchRequest extends DeviceRequest {

    /**
     * Sent in every mode, so follow-up calls name the same uuid as the search they refer to.
     */
    private final String uuid;
    private final String search;
    private final int mode;
    private final String path;

    /**
     * path and search stay null here, so pairing this constructor with mode 0 would put null
     * search and path values in the map.
     */
    public UDiskSearchRequest(String uuid, int mode) {
        this.path = null;
        this.search = null;
        this.uuid = uuid;
        this.mode = mode;
    }

    /**
     * Mode is always 0 here, so this constructor is the one that supplies the search text and
     * path.
     */
    public UDiskSearchRequest(String path, String search, String uuid) {
        this.path = path;
        this.search = search;
        this.uuid = uuid;
        this.mode = 0;
    }

    @Override
    protected String getMethod() {
        return "search";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(UDiskSearchApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount())
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        String sortName;
        String sortMode;
        // Stored sort preference code; anything else sorts by name ascending
        switch (AccountPreferences.getInstance().getFileSortBy()) {
            case 12290:
                sortName = "name";
                sortMode = "desc";
                break;
            case 12291:
                sortName = "time";
                sortMode = "asc";
                break;
            case 12292:
                sortName = "time";
                sortMode = "desc";
                break;
            case 12293:
                sortName = "size";
                sortMode = "asc";
                break;
            case 12294:
                sortName = "size";
                sortMode = "desc";
                break;
            default:
                sortName = "name";
                sortMode = "asc";
                break;
        }

        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("uuid", uuid);
        // Mode 0 starts a search; 1 asks for progress, anything else cancels
        if (mode == 0) {
            // client_type 1, the sort fields, search, path and deep="1" are sent only when a
            // search is started.
            params.put("client_type", 1);
            params.put("sort_name", sortName);
            params.put("sort_mode", sortMode);
            params.put("search", search);
            params.put("path", path);
            params.put("deep", "1");
        } else {
            // Mode 1 sends check=percent, and any other non-zero mode, such as 2 or -1, sends
            // check=cancel; neither sends sort or search fields.
            params.put("check", mode == 1 ? "percent" : "cancel");
        }

        return params;
    }

    private interface UDiskSearchApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<UDiskSearch>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }


}
