/*
 * Runs a server-side batch delete through method "pathDelete", posted as a form to
 * /app/files.html. A start request carries a source folder and the selected files, serialised to
 * JSON at construction, while a follow-up carries only a uuid and asks for progress or
 * cancellation. getParams assembles the fields for the mode, and buildRequest passes them with the
 * method name, uid and account to RequestSigner.sign, whose result becomes the form body;
 * buildSignature fills the dveid query.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskFileOperationBean;
import com.wellelia.cloud.domain.netdisk.OperationalFile;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.RequestSigner;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PathDeleteRequest extends DeviceRequest {

    /**
     * Links the start, progress and cancel requests of one delete job.
     */
    private String uuid;

    private static final int MODE_FIRST = 0;
    private static final int MODE_PERCENT = 1;
    /**
     * MODE_FIRST starts the job; MODE_PERCENT asks for progress and any other value is sent as a
     * cancel.
     */
    private int mode;

    private final String srcPath;
    private String pathsJson;
    /**
     * batch -1 and totalBatch 0 act as "absent", so those fields are omitted, as they are for
     * every follow-up request.
     */
    private int batch = -1;
    private int totalBatch = 0;

    // 开始
    public PathDeleteRequest(String srcPath, List<GetFileList.CloudFileBean> cloudFiles, String uuid, int batchNum, int batchAll) {
        // srcPath is assigned first because buildFileListJson reads it while the JSON is built.
        this.srcPath = srcPath;
        this.pathsJson = buildFileListJson(cloudFiles);
        this.uuid = uuid;
        this.mode = MODE_FIRST;
        this.batch = batchNum;
        this.totalBatch = batchAll;
    }

    // 获取进度、取消
    public PathDeleteRequest(String uuid, int mode) {
        this.srcPath = null;
        this.pathsJson = null;
        this.uuid = uuid;
        this.mode = mode;
    }

    /**
     * With srcPath set, a folder entry holds its path relative to srcPath and a file entry holds
     * only its name; with no srcPath, each entry is a "file" with the full path. A null list gives
     * an empty JSON list.
     */
    private String buildFileListJson(List<GetFileList.CloudFileBean> cloudFiles) {
        List<OperationalFile> list = new ArrayList<>();
        if (cloudFiles != null) {
            for (GetFileList.CloudFileBean bean : cloudFiles) {
                if (srcPath != null) {
                    OperationalFile file;
                    // The full path has to begin with srcPath: srcPath "/pics" and "/pics/x" give
                    // "/x"; srcPath "/pics/" gives "x", which the next line prefixes with "/".
                    String path = bean.getFullPath().substring(srcPath.length());
                    if (!path.startsWith("/")) path = "/" + path;
                    if (MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.folder) {
                        file = new OperationalFile("folder", path);
                    } else {
                        file = new OperationalFile("file", bean.getName());
                    }
                    list.add(file);
                } else {
                    list.add(new OperationalFile("file", bean.getFullPath()));
                }
            }
        }
        return JsonUtils.toJson(list);
    }

    @Override
    protected String getMethod() {
        return "pathDelete";
    }

    @Override
    protected Observable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // The parameters are signed with the method name, uid and account, and the signed map is
        // posted as the form body.
        return retrofit.create(PathDeleteApi.class).deleteFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount()));
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("uuid", uuid);
        String check;
        String checkValue;
        if (mode == MODE_FIRST) {
            // Unlike copy and move, the source folder goes under "path", and no destination is
            // sent.
            if (srcPath != null) params.put("path", srcPath);
            check = "list";
            checkValue = pathsJson;
        } else {
            check = "check";
            //noinspection ConstantConditions
            checkValue = mode == MODE_PERCENT ? "percent" : "cancel";
        }
        // The key depends on mode: "list" with the JSON for a start request, "check" with
        // "percent" or "cancel" otherwise.
        params.put(check, checkValue);
        if (batch != -1) params.put("batch", batch);
        if (totalBatch != 0) params.put("total_batch", totalBatch);
        return params;
    }

    private interface PathDeleteApi {
        @FormUrlEncoded
        @POST("/app/files.html")
        Observable<BaseResponse<NetdiskFileOperationBean>> deleteFiles(
                @Query("dveid") String clientId,
                @FieldMap Map<String, Object> fields);
    }
}
