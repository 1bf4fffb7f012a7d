package com.wellelia.cloud.retrofit.profile;

import a.c.o;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.c_2;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ModAvatarRequest extends BaseUserRequest{

    private final String filePath;

    public ModAvatarRequest(String filePath) {
        this.filePath = filePath;
    }

    @Override
    protected String getMethod() {
        return "mod_avatar";
    }

    @Override
    protected c_2 buildRequest(n retrofit) {
        ModAvatarApi modAvatarApi = retrofit.a(ModAvatarApi.class);
        File file = new File(filePath);
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file))
                .build();
        return modAvatarApi.send("1.0.0.0", getSignature(), requestBody);
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        return params;
    }

    private interface ModAvatarApi {
        @o(a = "apps/user.html")
        c_2<BaseResponse<OperationBean>> send(
                @t(a = "v") String version, @t(a = "_r") String signature, @a.c.a_2 MultipartBody body);
    }
}
