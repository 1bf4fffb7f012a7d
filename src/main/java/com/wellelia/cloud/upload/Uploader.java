/*
 * Uploads one image file as a multipart form to a host given by a ModIcon, each upload on its own
 * new thread, and reports back on the main thread. The form carries the icon's access key id,
 * policy, signature, callback and key fields plus the file. A JSON reply with code 0 yields the
 * icon URL from data.icon, while a non-2xx reply, another code, or an exception thrown while
 * calling or parsing ends in onFailure.
 */
package com.wellelia.cloud.upload;

import android.os.Handler;
import android.os.Looper;

import com.wellelia.cloud.domain.sharecircle.ModIcon;
import com.wellelia.cloud.util.Logger2;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Uploader {

    private OkHttpClient httpClient;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface UploadCallback {

        void onFailure();

        void onSuccess(String iconUrl);
    }

    public Uploader() {
        // 20-second limits for connecting, writing and reading, shared by every upload from this
        // instance.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public void upload(ModIcon icon, String filePath, UploadCallback callback) {
        new UploadThread(icon, filePath, callback).start();
    }

    public class UploadThread extends Thread {

        private Call call;

        private ModIcon icon;

        private String filePath;

        private UploadCallback callback;

        public UploadThread(ModIcon icon, String filePath, UploadCallback callback) {
            this.icon = icon;
            this.filePath = filePath;
            this.callback = callback;
        }

        @Override
        public void run() {
            File file = new File(filePath);
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("OSSAccessKeyId", icon.getOSSAccessKeyId())
                    .addFormDataPart("policy", icon.getPolicy())
                    .addFormDataPart("signature", icon.getSignature())
                    .addFormDataPart("callback", icon.getCallback())
                    .addFormDataPart("key", icon.getKey())
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file))
                    .build();
            Request request = new Request.Builder().url(icon.getHost()).post(body).build();
            call = httpClient.newCall(request);
            try {
                Logger2.log("OkHttp上传开始", icon.getHost());
                Response response = call.execute();
                if (response.isSuccessful()) {
                    String result = response.body().string();
                    Logger2.log("上传返回", "返回的数据：" + result);
                    JSONObject json = new JSONObject(result);
                    // Reaching the return is the only way to skip the failure post below, so a run
                    // that gets this far posts one callback, never both.
                    if (json.getInt("code") == 0) {
                        // A missing data object makes optJSONObject return null, and the resulting
                        // exception leads to onFailure; a missing icon gives "".
                        String iconUrl = json.optJSONObject("data").optString("icon");
                        mainHandler.post(() -> callback.onSuccess(iconUrl));
                        return;
                    }
                }
            } catch (Exception e) {
                // The call is cancelled unless already cancelled, then the error is printed and
                // the failure is posted.
                if (!call.isCanceled()) {
                    call.cancel();
                }
                e.printStackTrace();
            }
            mainHandler.post(() -> callback.onFailure());
        }
    }
}
