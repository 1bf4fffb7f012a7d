/*
 * Shares selected files through method "ownAppUpload", a GET to /app/files.html whose reply is
 * parsed as ShareFileNewBean. The constructor fixes all values at once: a JSON list of the files,
 * a deadline seven days ahead and a source type taken from the first file's path. getParams
 * combines them with the stored session, user id, account session and username, and buildRequest
 * sends buildSignature as dveid, a fixed version and getSignature as _r.
 */
package com.wellelia.cloud.retrofit.file.request;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.domain.ShareFileNewBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.DateUtils2;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ShareFileUploadRequest extends DeviceRequest {
    private final String uploadType;
    private final String shareTo;
    private final String shareCode;
    private final String fileListJson;
    private final String deadline;
    private final String fromType;

    public ShareFileUploadRequest(String shareTo, List<GetFileList.CloudFileBean> selectedFiles) {
        // The upload type is always "4" for this request.
        uploadType = "4";
        this.shareTo = shareTo;
        shareCode = "";
        fileListJson = buildShareJson(selectedFiles);
        // 分享有效期为 7 天
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 7);
        // The deadline is computed once at construction, so a request built now and sent later
        // still carries the original date.
        String lastTimeStr = DateUtils2.formatTime(cal.getTimeInMillis());
        Logger2.log("shareFile", "lastTimeStr = " + lastTimeStr);
        deadline = lastTimeStr;
        if (selectedFiles != null && selectedFiles.size() > 0) {
            GetFileList.CloudFileBean bean = selectedFiles.get(0);
            if (bean != null && bean.getPath() != null && bean.getPath().startsWith("/*public*")) {
                fromType = "C";
            } else {
                fromType = "U";
            }

        } else {
            fromType = "U";
        }
    }

    // [{"type":"file","path":"..."}, ...] 形式
    private String buildShareJson(List<GetFileList.CloudFileBean> selectedFiles) {
        JsonArray jsonArray = new JsonArray();
        JsonObject obj;
        for (GetFileList.CloudFileBean file : selectedFiles) {
            obj = new JsonObject();
            obj.addProperty("type", "file");
            obj.addProperty("path", file.getFullPath());
            jsonArray.add(obj);
        }
        return jsonArray.toString();
    }

    @Override
    protected String getMethod() {
        return "ownAppUpload";
    }

    @Override
    protected Observable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(ShareFileApi.class).shareFiles(buildSignature(), "1.0.0.0", getSignature());
    }


    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session",BackupPreferences.getInstance().getUserSession());
        params.put("uid",BackupPreferences.getInstance().getUserId());
        params.put("upload_type",uploadType);
        // The share call also needs the account session and username from AccountPreferences,
        // along with the backup session and user id.
        params.put("session_id", AccountPreferences.getInstance().getArsSession());
        params.put("deadline",deadline);
        params.put("share_to",shareTo);
        params.put("account",AccountPreferences.getInstance().getUsername());
        // The JSON built at construction is sent as is, so later changes to the caller's list have
        // no effect.
        params.put("list",fileListJson);
        params.put("from",fromType);
        return params;

    }

    private interface ShareFileApi{
        @GET(value = "/app/files.html")
        Observable<BaseResponse<ShareFileNewBean>> shareFiles(@Query("dveid") String username,
                                                              @Query("v") String version,
                                                              @Query("_r") String signature);
    }
}
