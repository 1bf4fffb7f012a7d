package com.wellelia.cloud.retrofit.profile;

import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.c_2;

import java.util.Map;

public class ClientDevDelRequest extends BaseUserRequest {
    private final String devId;

    public ClientDevDelRequest(String devId) {
        this.devId = devId;
    }

    @Override
    protected String getMethod() {
        return "clientdev_del";
    }

    @Override
    protected c_2 buildRequest(n retrofit) {
        ClientDevDelApi clientDevDelApi = retrofit.a(ClientDevDelApi.class);
        return clientDevDelApi.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("devid", devId);
        return params;
    }

    private interface ClientDevDelApi {
        @a.c.f(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(@t(a = "v") String version, @t(a = "_r") String signature);
    }
}
