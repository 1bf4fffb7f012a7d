/*
 * Renames one item on the device through method "pathRname", posted as a form to /app/files.html;
 * the reply is parsed as a CloudFileBean. The path and new name are fixed at construction.
 * getParams adds them to the session and user id, and buildRequest signs the parameters with the
 * method name, uid and account through RequestSigner.sign, posting the signed map with
 * buildSignature as the dveid query.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Observable;

import java.util.Map;

public class PathRenameRequest extends DeviceRequest {
    private final String path;
    private final String newName;

    public PathRenameRequest(String path, String newName) {
        this.path = path;
        this.newName = newName;
    }

    @Override
    protected String getMethod() {
        return "pathRname";
    }

    @Override
    protected Observable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // The parameters are signed together with the method name, uid and account, and the signed
        // map is sent as the form fields.
        return retrofit.create(PathRenameApi.class).renameFile(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount()));
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("path", path);
        // The new name goes under "rname_to" beside the item's current path; neither value is
        // checked before sending.
        params.put("rname_to", newName);
        return params;
    }

    private interface PathRenameApi {
        @FormUrlEncoded
        @POST("/app/files.html")
        Observable<BaseResponse<GetFileList.CloudFileBean>> renameFile(
                @Query("dveid") String clientId,
                @FieldMap Map<String, Object> fields);
    }
}
