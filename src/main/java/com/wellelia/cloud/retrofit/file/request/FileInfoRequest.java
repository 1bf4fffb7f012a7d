/*
 * Fetches the details of a single file by its path. getParams adds session, uid and the path to
 * the inherited parameter map. buildRequest signs that map under "fileInfo" and posts it to
 * /app/files.html, with buildSignature() as the dveid query value. The reply is read as one
 * GetFileList.CloudFileBean rather than a list.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Flowable;

import java.util.Map;

public class FileInfoRequest extends DeviceRequest {


    /**
     * Unlike the listing requests, this path is sent unchanged, with no special case for "/" or
     * null.
     */
    String path;


    public FileInfoRequest(String path) {
        this.path = path;
    }

    @Override
    protected String getMethod() {
        return "fileInfo";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(FileInfoApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount())
        );
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("path",path);

        return params;
    }

    private interface FileInfoApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<GetFileList.CloudFileBean>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }
}
