package com.wellelia.cloud.retrofit.tasklist;

import a.c.d;
import a.c.e;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.netdisk.TaskList;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.RequestSigner;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.c_2;

import java.util.List;
import java.util.Map;

/**
 * Calls the getTaskList method; the signed parameters and the buildSignature() value go to
 * /app/files.html.
 */
public class TaskListApi extends DeviceRequest {

    @Override
    protected String getMethod() {
        return "getTaskList";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        TaskListService service = retrofit.a(TaskListService.class);
        // The params are signed together with the method name, uid and account, so a key added to
        // getParams after signing would not be covered.
        return service.fetchTaskList(buildSignature(), RequestSigner.sign(getMethod(), getParams(), getUid(), getAccount()));
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();

        // Both values are re-read from preferences on each call and overwrite any same-named keys
        // from super.getParams().
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        return params;
    }

    public interface TaskListService {

        @e
        @a.c.o(a = "/app/files.html")
        c_2<BaseResponse<List<TaskList>>> fetchTaskList(@t(a = "dveid") String dveid, @d Map<String, Object> params);
    }

}
