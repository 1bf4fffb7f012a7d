/*
 * Searches files by keyword, one page at a time, optionally narrowed to a folder, a set of
 * categories and a time-axis value. The three constructors differ only in which of these filters
 * they set; unset filters stay null, and getParams leaves their fields out. getParams starts from
 * the inherited map and adds session, uid, sort order and the search fields. buildRequest signs
 * the map under "search" and posts it to /app/files.html, reading the reply as NetdiskSearch.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Flowable;

import java.util.Map;

public class SearchRequest extends DeviceRequest {

    private final String search;
    private final int page;
    private final String path;
    private final int categories[];
    private final String timeaxis;

    /**
     * Leaves both categories and timeaxis null, so neither a category nor a timeaxis field is
     * sent.
     */
    public SearchRequest(String path, String search, int page) {
        this.path = path;
        this.search = search;
        this.page = page;
        this.categories = null;
        this.timeaxis = null;
    }

    public SearchRequest(String path, String search, int[] categories, int page) {
        this.path = path;
        this.search = search;
        this.page = page;
        this.categories = categories;
        this.timeaxis = null;
    }

    public SearchRequest(String path, String search, int[] categories, String timeaxis, int page) {
        this.path = path;
        this.search = search;
        this.page = page;
        this.categories = categories;
        this.timeaxis = timeaxis;
    }

    @Override
    protected String getMethod() {
        return "search";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        return retrofit.create(SearchApi.class).fetchFiles(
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
        params.put("sort_name", sortName);
        params.put("sort_mode", sortMode);
        params.put("search", search);
        // deep is always the string "1" here, whereas CategoryFileListRequest sends an integer 1
        // or 0 chosen by the caller.
        params.put("deep", "1");
        if (categories != null) {
            // The array is serialized by JsonUtils into one string value; an empty array is not
            // null, so it is still sent.
            params.put("category", JsonUtils.toJson(categories));
        }
        if (timeaxis != null) {
            params.put("timeaxis", timeaxis);
        }
        // A null path and the root "/" are both left out, which drops the folder filter.
        if (path != null && !"/".equals(path)) {
            params.put("path", path);
        }
        // The page size is fixed at 300, the same as the other listing requests.
        params.put("page", page);
        params.put("page_size", 300);


        return params;
    }

    private interface SearchApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<NetdiskSearch>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }

}
