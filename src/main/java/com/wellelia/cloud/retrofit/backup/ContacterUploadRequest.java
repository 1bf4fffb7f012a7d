/*
 * Uploads the address book, given as one string, as method "contacter_up". getParams adds it under
 * "address_book" with session, uid and phone name to a map cached for the instance. buildRequest
 * sends a form-encoded POST whose body carries v and _r and whose query string carries dveid; the
 * response is the raw BaseResponse.
 */
package com.wellelia.cloud.retrofit.backup;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceInfo;

import io.reactivex.Flowable;

import java.util.Map;

public class ContacterUploadRequest extends DeviceRequest {

    private String addressBook;
    private Map<String, Object> params;

    public ContacterUploadRequest(String addressBook) {
        this.addressBook = addressBook;
    }

    @Override
    protected String getMethod() {
        return "contacter_up";
    }


    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(ContacterUploadApi.class).request(buildSignature(), "1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        // Created on first use and reused, so each call rewrites the same keys in one map.
        if (null == params) params = super.getParams();
        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());
        params.put("phone_name", DeviceInfo.getPhoneName());
        params.put("address_book", addressBook);
        return params;
    }

    private interface ContacterUploadApi {

        @FormUrlEncoded
        @POST(value = "/app/mobile_data.html")
        Flowable<BaseResponse> request(
                @Query(value = "dveid") String signature,
                @Field(value = "v") String version,
                @Field(value = "_r") String randomNumber
        );
    }
}
