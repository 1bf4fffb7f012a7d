package com.wellelia.cloud.retrofit.base;

import a.c.t;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.c_2;

import java.util.Map;

public class SetDefaultStorageRequest extends BaseUserRequest {
    private String hardwareId;

    public SetDefaultStorageRequest(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    @Override
    protected String getMethod() {
        return "setDefaultStorage";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(a.n retrofit) {
        SetDefaultStorageApi api = retrofit.a(SetDefaultStorageApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("hardware_id", hardwareId);
        return params;
    }

    private interface SetDefaultStorageApi {
        @a.c.f(a = "apps/UserDevice.html")
        c_2<BaseResponse<OperationBean>> send(
                @t(a = "v") String version, @t(a = "_r") String signature);
    }

}
