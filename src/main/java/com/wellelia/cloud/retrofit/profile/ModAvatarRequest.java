/*
 * Uploads a new avatar image with mod_avatar. The constructor keeps only the file path.
 * buildRequest wraps that file in a multipart form and POSTs it to apps/user.html alongside the
 * version and getSignature() query values. getParams contributes the account, user id and session
 * from AccountPreferences.
 */
package com.wellelia.cloud.retrofit.profile;

import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.base.BaseUserRequest;

import io.reactivex.Flowable;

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
    protected Flowable buildRequest(Retrofit retrofit) {
        ModAvatarApi modAvatarApi = retrofit.create(ModAvatarApi.class);
        // new File does not touch the disk; OkHttp reads the file only when the body is written,
        // so a missing file fails during the call, not here.
        File file = new File(filePath);
        // The single part is named "file" and takes the last path segment as its file name, so
        // "/sdcard/pic/me.png" is sent as me.png. The part is labelled image/jpg whatever the
        // extension.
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
        @POST(value = "apps/user.html")
        Flowable<BaseResponse<OperationBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature, @retrofit2.http.Body MultipartBody body);
    }
}
