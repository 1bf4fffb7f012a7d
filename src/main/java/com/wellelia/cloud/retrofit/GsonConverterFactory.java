/*
 * Builds the Retrofit converters that turn request objects into UTF-8 JSON with Gson, and turn
 * encrypted response bodies back into objects. For each service method, Retrofit asks the factory
 * for a converter, and each converter keeps the Gson TypeAdapter resolved for the declared type. A
 * response body is read whole as text, passed through AesCrypto.decrypt, and only then parsed. An
 * empty body, an empty decryption or any parse failure all surface as ApiException. The request
 * side writes plain JSON with no encryption.
 */
package com.wellelia.cloud.retrofit;

import retrofit2.Converter;
import retrofit2.Retrofit;

import android.text.TextUtils;

import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Logger2;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * 解析服务器端返回的json到AndroidObject
 */
final class GsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private static String authToken;

    private GsonConverterFactory(Gson gson) {
        // Fails at construction so that a null Gson never reaches the converters, which use it on
        // every call.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;

    }

    public static GsonConverterFactory create() {
        return create(new Gson());
    }
    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    public static void setAuthToken(String authToken) {
        GsonConverterFactory.authToken = authToken;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                Annotation[] annotations,
                                Retrofit retrofit) {
        // The adapter is looked up once per declared return type, and the converter reuses it for
        // every response of that method.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(adapter);
    }


    /**
     * 解析服务器端返回的json到AndroidObject
     * @param <T>
     */
    private class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private final TypeAdapter<T> adapter;

        GsonResponseBodyConverter(TypeAdapter<T> adapter) {
            this.adapter = adapter;
        }

        @Override public T convert(ResponseBody value) throws IOException {
            // Reads the entire body into one string, so the whole response is held in memory
            // before decryption.
            String jsonEncrypted = value.string();
            StringBuilder errorMsg = new  StringBuilder();
            if(TextUtils.isEmpty(jsonEncrypted)){
                //空数据
                ApiException e = new ApiException("返回数据为空");
                // errorMsg has not been filled yet, so the display message is empty. Only this
                // empty-body case adds FLAG_REPORT alongside FLAG_SHOW_TOAST.
                e.setDisplayMessage(errorMsg.toString());
                e.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
                throw e;
            }
            // The builder collects the raw text and later the decrypted text, so each exception
            // thrown below carries whatever had been read by that point.
            errorMsg.append("返回公有云未解密数据："+jsonEncrypted);
            errorMsg.append("\n");
            Logger2.d("返回公有云未解密数据："+jsonEncrypted);
            // Decryption runs before the try, so any exception thrown by AesCrypto.decrypt itself
            // propagates unchanged, without the ApiException wrapping below.
            String json = AesCrypto.decrypt(jsonEncrypted, null, null);
            try {
                if(TextUtils.isEmpty(json)){
                    //空数据
                    ApiException e = new ApiException("公有云数据解密错误");
                    e.setFlags(ApiException.FLAG_SHOW_TOAST);
                    e.setDisplayMessage(errorMsg.toString());
                    Logger2.d("公有云数据解密错误");
                    throw e;
                }
                errorMsg.append("解密后数据："+json);
                errorMsg.append("\n");
                Logger2.print("解密后数据："+json);
                return adapter.fromJson(json);
            }catch (Exception e){
                // Passes the decryption ApiException through untouched, so its flags and message
                // are not replaced by the generic wrapper.
                if(e instanceof ApiException){
                    throw (ApiException)e;
                }
                // Any other failure, such as a Gson syntax error, becomes an ApiException with the
                // original message, FLAG_SHOW_TOAST only, and the collected raw and decrypted
                // text.
                ApiException apiException = new ApiException(e.getMessage());
                apiException.setFlags(ApiException.FLAG_SHOW_TOAST);
                apiException.setDisplayMessage(errorMsg.toString());
                throw apiException;
            }finally {
                // Runs after parsing succeeds and after every failure inside the try, so the body
                // is released on both paths.
                value.close();
            }
        }
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                               Annotation[] parameterAnnotations,
                               Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    private class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
        private final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
        private final Charset charset = Charset.forName("UTF-8");

        private final Gson gson;
        private final TypeAdapter<T> adapter;

        private GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override public RequestBody convert(T value) throws IOException {
            Buffer buffer = new Buffer();
            // Serializes into an in-memory okio Buffer rather than a stream. Closing the
            // JsonWriter closes the OutputStreamWriter, which flushes its pending characters into
            // the buffer before readByteString takes them.
            Writer writer = new OutputStreamWriter(buffer.outputStream(), charset);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            adapter.write(jsonWriter, value);
            jsonWriter.close();
            return RequestBody.create(mediaType, buffer.readByteString());
        }
    }
}
