/*
 * Supplies Retrofit with a response converter that decrypts the body and parses the JSON, and a
 * request converter that writes JSON. The key pairs live in volatile fields shared by the setters
 * and every converter this factory has made, so a pair set on one thread is seen by the next reply
 * read on another. The setters must therefore run before the reply they apply to is read. Every
 * read failure leaves convert as an ApiException whose display message holds the text gathered so
 * far.
 */
package com.wellelia.cloud.retrofit;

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

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads the box's replies: the body is AES text (see AesCrypto) under the device's key pair, and
 * decrypts to the JSON of the reply. RetrofitClient sets the pair before each request: the primary
 * key and iv (pubkey, prikey) for every request, the backup key and iv (prikey, pubkey) for the box
 * login. A reply is decrypted first with the pair that was set last, and when that gives nothing,
 * with the other one. Requests are written as plain UTF-8 JSON.
 * <p>
 * Flags as in the other converters: 6 for an empty body, 2 for a body that does not decrypt or
 * parse.
 */
public final class CloudGsonConverterFactory extends Converter.Factory {

    private final Gson gson;

    /**
     * Volatile because the setters and the reply decoding may run on different threads.
     */
    private volatile String primaryKey;
    private volatile String primaryIv;
    private volatile String backupKey;
    private volatile String backupIv;
    /** Whether the backup pair was set after the primary one. */
    private volatile boolean backupLast;

    private CloudGsonConverterFactory(Gson gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    public static CloudGsonConverterFactory create() {
        return new CloudGsonConverterFactory(new Gson());
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
        // Setting a key flips the order; setting an iv does not.
        this.backupLast = false;
    }

    public void setPrimaryIv(String primaryIv) {
        this.primaryIv = primaryIv;
    }

    public void setBackupKey(String backupKey) {
        this.backupKey = backupKey;
        this.backupLast = true;
    }

    public void setBackupIv(String backupIv) {
        this.backupIv = backupIv;
    }

    /**
     * Null when neither pair decrypts the text. A pair with no key is skipped.
     */
    String decrypt(String encrypted) {
        // Read once so both attempts use the same order even if a setter runs in between.
        boolean backupFirst = backupLast;
        String json = decrypt(encrypted, backupFirst);
        if (TextUtils.isEmpty(json)) {
            // Example: after setBackupKey the backup pair is tried first; if it gives null or "",
            // the primary pair is tried.
            json = decrypt(encrypted, !backupFirst);
        }
        return json;
    }

    private String decrypt(String encrypted, boolean backup) {
        String key = backup ? backupKey : primaryKey;
        String iv = backup ? backupIv : primaryIv;
        // With no key this pair gives null and the other pair decides.
        return key == null ? null : AesCrypto.decrypt(encrypted, key, iv);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
            Retrofit retrofit) {
        // Gson's adapter for the declared return type parses the decrypted JSON.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new DecryptResponseConverter<>(adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonRequestConverter<>(gson, adapter);
    }

    private class DecryptResponseConverter<T> implements Converter<ResponseBody, T> {
        private final TypeAdapter<T> adapter;

        DecryptResponseConverter(TypeAdapter<T> adapter) {
            this.adapter = adapter;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            // Gathers the raw and decrypted text, which becomes the display message of any error
            // thrown below.
            StringBuilder details = new StringBuilder();
            try {
                // string() reads the whole body; it can be read only once, so the text is kept in
                // a local.
                String encrypted = value.string();
                if (TextUtils.isEmpty(encrypted)) {
                    ApiException e = new ApiException("返回数据为空");
                    // Nothing has been gathered yet at this point.
                    e.setDisplayMessage(details.toString());
                    e.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
                    throw e;
                }
                details.append("解密前数据：").append(encrypted).append("\n");
                Logger2.log("返回私有云未解密数据：" + encrypted);
                String json = decrypt(encrypted);
                if (TextUtils.isEmpty(json)) {
                    ApiException e = new ApiException("私有云数据解密错误");
                    e.setDisplayMessage(details.toString());
                    e.setFlags(ApiException.FLAG_SHOW_TOAST);
                    throw e;
                }
                details.append("解密后数据：").append(json).append("\n");
                Logger2.log("解密后数据：" + json);
                return adapter.fromJson(json);
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure, for example JSON that does not fit the type, becomes an
                // ApiException carrying the original message.
                ApiException apiException = new ApiException(e.getMessage());
                apiException.setFlags(ApiException.FLAG_SHOW_TOAST);
                apiException.setDisplayMessage(details.toString());
                throw apiException;
            } finally {
                // The body is closed on every path, success or error.
                value.close();
            }
        }
    }

    private class JsonRequestConverter<T> implements Converter<T, RequestBody> {
        private final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
        private final Charset charset = Charset.forName("UTF-8");

        private final Gson gson;
        private final TypeAdapter<T> adapter;

        JsonRequestConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            Buffer buffer = new Buffer();
            Writer writer = new OutputStreamWriter(buffer.outputStream(), charset);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            adapter.write(jsonWriter, value);
            // Closing flushes the writer's buffered characters into the buffer; without it the
            // bytes read next could be incomplete.
            jsonWriter.close();
            return RequestBody.create(mediaType, buffer.readByteString());
        }
    }
}
