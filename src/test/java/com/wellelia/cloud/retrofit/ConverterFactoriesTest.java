/*
 * Checks that each of the three Retrofit instances turns an AES-sealed reply into a BaseResponse,
 * and turns a reply it cannot decode into an ApiException. Each instance is tried with the key and
 * iv its converter holds. A plain-text body, a sealed body that is not JSON, and an empty body
 * each have to throw, and the flags each one carries are checked.
 */
package com.wellelia.cloud.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellelia.cloud.retrofit.client.RetrofitProvider;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.AesCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * What the three reply converters make of a reply: the cloud's (default key), the box's (the
 * device's pair) and the share circle's (the account's key and iv), each on the Retrofit the app
 * builds with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConverterFactoriesTest {

    @Test
    public void aReplyThatDoesNotDecodeIsAnApiExceptionToShowNotToRetry() throws Exception {
        // The box's Retrofit carries a CloudGsonConverterFactory whose key and iv are set here, so
        // that replies sealed with the second pair below can be opened by it.
        Retrofit box = RetrofitClient.getLocalSecure().getRetrofit();
        for (Converter.Factory factory : box.converterFactories()) {
            if (factory instanceof CloudGsonConverterFactory) {
                ((CloudGsonConverterFactory) factory).setPrimaryIv("prikey-1");
                ((CloudGsonConverterFactory) factory).setPrimaryKey("pubkey-1");
            }
        }
        Retrofit[] retrofits = {RetrofitClient.getDefault().getRetrofit(), box,
                RetrofitProvider.getInstance().getRetrofit("converter-test", "circle-key", "circle-iv")};
        // The pairs line up with retrofits by index. {null, null} makes AesCrypto use its default
        // key and iv, which AesCryptoTest shows matches the single-argument encrypt.
        String[][] pairs = {{null, null}, {"pubkey-1", "prikey-1"}, {"circle-key", "circle-iv"}};
        for (int i = 0; i < retrofits.length; i++) {
            String key = pairs[i][0];
            String iv = pairs[i][1];
            // A well-formed sealed reply has to decode through each converter; code 7 proves the
            // JSON was read rather than defaulted.
            BaseResponse reply = convert(retrofits[i], AesCrypto.encrypt("{\"code\":7,\"description\":\"no\"}", key, iv));
            assertEquals(7, reply.getCode());

            ApiException garbled = failure(retrofits[i], "<html>502 Bad Gateway</html>");
            ApiException notJson = failure(retrofits[i], AesCrypto.encrypt("<html>502</html>", key, iv));
            ApiException empty = failure(retrofits[i], "");
            // Both the unsealed body and the sealed non-JSON body end as code 0 with exactly the
            // toast flag and no other bit.
            for (ApiException e : new ApiException[]{garbled, notJson}) {
                assertEquals(0, e.getCode());
                assertEquals(ApiException.FLAG_SHOW_TOAST, e.getFlags());
            }
            // For the empty body only two properties are required, toast and report, so its exact
            // flags and code are left open.
            assertTrue(empty.shouldShowToast() && empty.shouldReport());
        }
    }

    private static BaseResponse convert(Retrofit retrofit, String body) throws Exception {
        Converter<ResponseBody, BaseResponse> converter =
                retrofit.responseBodyConverter(BaseResponse.class, new Annotation[0]);
        // The body is wrapped as text/plain, so decoding depends only on the converter and not on
        // the content type.
        return converter.convert(ResponseBody.create(MediaType.parse("text/plain"), body));
    }

    /**
     * Returns the ApiException that conversion throws. If the body decodes, fail throws an
     * AssertionError, so the trailing return null is never reached in practice.
     */
    private static ApiException failure(Retrofit retrofit, String body) throws Exception {
        try {
            convert(retrofit, body);
        } catch (ApiException e) {
            return e;
        }
        fail("decoded: " + body);
        return null;
    }
}
