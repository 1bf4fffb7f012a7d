/*
 * Requests an album listing from the device by a GET to /app/files.html under the method name
 * "pathAlbum" and parses it as GetCloudBucket. getParams extends the base parameters with the
 * session and user id, read from BackupPreferences at call time. buildRequest passes
 * buildSignature as dveid, a fixed version and getSignature as _r.
 */
package com.wellelia.cloud.retrofit.album;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.wellelia.cloud.domain.chat.GetCloudBucket;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import java.util.Map;

public class PhotoAlbumRequest extends DeviceRequest {

    @Override
    protected String getMethod() {
        return "pathAlbum";
    }

    @Override
    protected Observable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(PhotoAlbumApi.class).fetchFiles(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        // Category 3 is the only value that sets this apart from VideoAlbumRequest, which sends 5
        // with the same method name and endpoint.
        params.put("category", 3);
        return params;
    }

    private interface PhotoAlbumApi {
        @GET("/app/files.html")
        Observable<BaseResponse<GetCloudBucket>> fetchFiles(
                @Query("dveid") String username,
                @Query("v") String version,
                @Query("_r") String signature);
    }
}
