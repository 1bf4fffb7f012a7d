/*
 * Defines the task-list request on top of DeviceRequest. It names the method "getTaskList" and
 * extends the inherited parameters with the stored session and user id. It then posts them, signed
 * by RequestSigner, to /app/files.html, with buildSignature() sent as the dveid query parameter.
 */
package com.wellelia.cloud.retrofit.tasklist;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.TaskList;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.RequestSigner;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

public class TaskListApi extends DeviceRequest {

    @Override
    protected String getMethod() {
        return "getTaskList";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        TaskListService service = retrofit.create(TaskListService.class);
        return service.fetchTaskList(buildSignature(), RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount()));
    }

    @Override
    protected Map<String, Object> getParams() {
        // session and uid are put after super's entries, so they replace any values super stored
        // under those keys.
        Map<String, Object> params = super.getParams();

        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        return params;
    }

    public interface TaskListService {

        @FormUrlEncoded
        @retrofit2.http.POST(value = "/app/files.html")
        Flowable<BaseResponse<List<TaskList>>> fetchTaskList(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);
    }

}
