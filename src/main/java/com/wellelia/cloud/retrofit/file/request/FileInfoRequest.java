package com.wellelia.cloud.retrofit.file.request;

import a.c.d;
import a.c.e;
import a.c.o;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.c_2;

import java.util.Map;

/**
 * Fetches the details of a single path. The response type is one GetFileList.CloudFileBean, not a
 * list.
 */
public class FileInfoRequest extends DeviceRequest {


    String path;


    public FileInfoRequest(String path) {
        this.path = path;
    }

    @Override
    protected String getMethod() {
        return "fileInfo";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        return retrofit.a(FileInfoApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount())
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // Unlike the list requests, "/" and null are put as given.
        params.put("path",path);

        return params;
    }

    private interface FileInfoApi {

        @e
        @o(a = "/app/files.html")
        c_2<BaseResponse<GetFileList.CloudFileBean>>
        fetchFiles(@t(a = "dveid") String dveid, @d Map<String, Object> params);

    }
}
