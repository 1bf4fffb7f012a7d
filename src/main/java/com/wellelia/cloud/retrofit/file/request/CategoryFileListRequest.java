/*
 * Builds a paged, signed request that lists the files of the given categories under a folder, with
 * an option to go into subfolders. getParams starts from the inherited parameter map, adds session
 * and uid from BackupPreferences, turns the stored sort preference into sort_name and sort_mode,
 * and adds the category, paging and depth fields. buildRequest signs that map with RequestSigner
 * under the method name "pathCategory". It posts the signed map as form fields to /app/files.html,
 * with buildSignature() as the dveid query value. The reply is read as a BaseResponse wrapping a
 * GetFileList.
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
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Flowable;

import java.util.Map;

public class CategoryFileListRequest extends DeviceRequest {

    private int[] categories;
    private int page;
    private String path;
    /**
     * The constructor always overwrites this, so the false initial value never reaches a request.
     */
    private boolean deep = false;

    public CategoryFileListRequest(int[] categories, String path, int page, boolean deep) {
        this.categories = categories;
        this.path = path;
        this.page = page;
        this.deep = deep;
    }

    @Override
    protected String getMethod() {
        return "pathCategory";
    }

    @Override
    protected Flowable buildRequest(Retrofit retrofit) {
        // getParams runs anew on each build, so the sort preference, session and uid are read when
        // the request is built, not when it is constructed.
        return retrofit.create(CategoryFileListApi.class)
                .fetchFiles(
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
        // The int array goes into the map as is, whereas SearchRequest JSON-encodes its categories
        // into a single string.
        params.put("category", categories);
        params.put("sort_name", sortName);
        params.put("sort_mode", sortMode);
        // Only the exact string "/" is left out; any other value, including null, goes into the
        // map.
        if (!"/".equals(path)) {
            params.put("path", path);
        }
        params.put("page", page);
        // The page size is fixed at 300 entries; callers move through results only by changing
        // page.
        params.put("page_size", 300);
        // The boolean becomes an integer field, so true sends deep=1 and false sends deep=0.
        params.put("deep", deep ? 1 : 0);


        return params;
    }

    /**
     * Retrofit turns this interface into the HTTP call, with dveid as a URL query parameter and
     * the signed map as the url-encoded form body.
     */
    private interface CategoryFileListApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<GetFileList>>fetchFiles
                (@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }

}
