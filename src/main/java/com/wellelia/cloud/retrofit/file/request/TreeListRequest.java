/*
 * Lists one page of entries under a path for the "treeList" method, adding a tid value nested
 * under ext. getParams adds session, uid, path, paging fields and ext to the inherited map on each
 * call. buildRequest signs the map and posts it to /app/files.html with buildSignature() as dveid,
 * reading the reply as GetTreeList.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.GetTreeList;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.Map;

public class TreeListRequest extends DeviceRequest {

    private final String path;
    private final int page;
    /**
     * Passed on only inside the nested ext map, never as a top-level field.
     */
    private final long tid;

    public TreeListRequest(String path, int page, long tid) {
        this.path = path;
        this.page = page;
        this.tid = tid;
    }

    @Override
    protected String getMethod() {
        return "treeList";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(TreeListApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount())
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();

        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // Always sent, including "/" and null; there is no root check here.
        params.put("path", path);
        params.put("page", page);
        params.put("page_size", 300);

        // A request built with tid 42 carries ext={tid=42}, the same shape PathListRequest
        // produces.
        Map<String, Object> ext = new HashMap<>();
        ext.put("tid", tid);
        params.put("ext", ext);

        return params;
    }

    private interface TreeListApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<GetTreeList>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }

}
