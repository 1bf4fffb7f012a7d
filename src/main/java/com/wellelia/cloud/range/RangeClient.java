/*
 * Fetches a file's upload range record from the server as JSON. fetchRange builds a GET URL from
 * the config and file record and passes it, with the session id, to requestRange. requestRange
 * sends it with a PHPSESSID cookie over a client whose connect, write and read timeouts are all 20
 * seconds.
 */
package com.wellelia.cloud.range;

import com.wellelia.cloud.transfer.BaseConfig;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.FileInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RangeClient
{
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build();

    /**
     * The query maps the record's type, name and mimeType to upload_type, share_id and file_id.
     */
    public JSONObject fetchRange(BaseConfig config, FileInfo fileInfo) {
        String uid = config.getUid();

        String urlRequest = new StringBuilder(config.getBaseUrl()).append("?")
                .append("controller=Upload&method=getPhoneLocalRange")
                .append("&upload_type=" + fileInfo.type)
                .append("&uid=" + uid)
                .append("&share_id=" + fileInfo.name)
                .append("&file_id=" + fileInfo.mimeType).toString();


        return requestRange(urlRequest, config.getSessionId());
    }

    /**
     * Returns null for a non-success status and for any exception, including a reply that is not
     * valid JSON; on an exception the call is cancelled unless it already was.
     */
    public JSONObject requestRange(String url, String sessid) {

        Logger2.log("getRange", "url : " + url);

        Request requests = new Request.Builder().url(url).header("Cookie", "PHPSESSID=" + sessid).build();

        Call call = httpClient.newCall(requests);

        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                String json = response.body().string();
                Logger2.log("getRange", "result = " + json + " & json = " + json);
                return new JSONObject(json);
            }
        } catch (Exception e) {
            if (!call.isCanceled()) {
                call.cancel();
            }
            Logger2.log("getRange", "ERRO:" + e.getClass().getName() + " & detail = " + e.getMessage());
        }

        return null;
    }
}
