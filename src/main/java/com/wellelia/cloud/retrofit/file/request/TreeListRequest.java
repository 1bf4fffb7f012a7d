package com.wellelia.cloud.retrofit.file.request;

import a.c.d;
import a.c.e;
import a.c.o;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.netdisk.GetTreeList;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.c_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists one page under a path with a tid, like PathListRequest. Unlike it, this class rebuilds its
 * parameters on every getParams() call.
 */
public class TreeListRequest extends DeviceRequest {

    private final String path;
    private final int page;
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
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(TreeListApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount())
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();

        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // Sent as given, with no special case for "/" or null.
        params.put("path", path);
        params.put("page", page);
        params.put("page_size", 300);

        // A new ext map is created on each call, so repeated getParams() calls never share it.
        Map<String, Object> ext = new HashMap<>();
        ext.put("tid", tid);
        params.put("ext", ext);

        return params;
    }

    private interface TreeListApi {

        @e
        @o(a = "/app/files.html")
        c_2<BaseResponse<GetTreeList>>
        fetchFiles(@t(a = "dveid") String dveid, @d Map<String, Object> params);

    }

}
