/*
 * Builds Retrofit converters that read each response body as AES-encrypted text, decrypt it with
 * the stored key and iv, and parse the plaintext JSON with Gson. Request bodies are written as
 * plain UTF-8 JSON without encryption. RetrofitProvider creates one factory per cached Retrofit
 * and calls setKey and setIv before any response arrives, because the inner converters read those
 * outer fields at convert time. Every failure while reading a response leaves as an ApiException
 * whose display message carries the text gathered so far.
 */
package com.wellelia.cloud.retrofit.client;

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
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

final class EncryptedGsonConverterFactory extends Converter.Factory {

  /**
   * Read by DecryptResponseConverter on each convert call, and null until setKey is called.
   */
  private String key;

  private String iv;

  public static EncryptedGsonConverterFactory createDefault() {
    return create(new Gson());
  }

  public static EncryptedGsonConverterFactory create(Gson gson) {
    return new EncryptedGsonConverterFactory(gson);
  }

  private final Gson gson;

  private EncryptedGsonConverterFactory(Gson gson) {
    if (gson == null) throw new NullPointerException("gson == null");
    this.gson = gson;
  }

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
      Retrofit retrofit) {
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new DecryptResponseConverter<>(adapter);
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type,
      Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new EncryptRequestConverter<>(gson, adapter);
  }

  private class DecryptResponseConverter<T>  implements Converter<ResponseBody, T> {
    private final TypeAdapter<T> adapter;

    DecryptResponseConverter(TypeAdapter<T> adapter) {
      this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
      // Collects the raw and decrypted text for the exception's display message. It starts with a
      // newline, so it is non-empty even when the body itself is empty.
      StringBuilder builder = new StringBuilder();
      builder.append("\n");
      try {
        String plain = value.string();
        if (TextUtils.isEmpty(plain)) {
          ApiException exception = new ApiException("返回数据为空");
          exception.setDisplayMessage(builder.toString());
          exception.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
          throw exception;
        }
        Logger2.log("返回未解密数据：" + plain);
        builder.append("\n");
        builder.append("解密前数据：" + plain);
        builder.append("\n");
        // An empty decrypt result is treated as a decryption error below rather than handed to
        // Gson.
        plain = AesCrypto.decrypt(plain, key, iv);
        builder.append("解密后数据：" + plain);
        builder.append("\n");
        Logger2.log("解密后数据：" + plain);
        if (TextUtils.isEmpty(plain)) {
          ApiException exception = new ApiException("数据解密错误");
          exception.setFlags(ApiException.FLAG_SHOW_TOAST);
          exception.setDisplayMessage(builder.toString());
          throw exception;
        }
        // Gson turns the JSON into T; a parse error falls through to the catch and is wrapped
        // there.
        return adapter.fromJson(plain);
      } catch (Exception e) {
        // ApiExceptions thrown above keep their own flags. Anything else, such as an IOException
        // or a Gson parse error, is rewrapped with its original message and only the toast flag.
        if (! (e instanceof ApiException)) {
          ApiException exception = new ApiException(e.getMessage());
          exception.setFlags(ApiException.FLAG_SHOW_TOAST);
          exception.setDisplayMessage(builder.toString());
          throw exception;
        }
        throw e;
      } finally {
        // Closes the body on every path, whether convert returns or throws.
        value.close();
      }
    }
  }

  private class EncryptRequestConverter<T> implements Converter<T, RequestBody> {
    private final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
    private final Charset charset = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    private EncryptRequestConverter(Gson gson, TypeAdapter<T> adapter) {
      this.gson = gson;
      this.adapter = adapter;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
      // Gson writes into an in-memory Okio buffer, and closing the JsonWriter flushes the UTF-8
      // writer so readByteString sees all bytes.
      Buffer buffer = new Buffer();
      OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), charset);
      JsonWriter jsonWriter = gson.newJsonWriter(writer);
      adapter.write(jsonWriter, value);
      jsonWriter.close();
      return RequestBody.create(mediaType, buffer.readByteString());
    }
  }

  public void setIv(String iv) {
    this.iv = iv;
  }

  public void setKey(String key) {
    this.key = key;
  }

}
