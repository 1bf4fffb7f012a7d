/*
 * Owns one OkHttpClient and hands out Retrofit instances cached by name. Per-account instances aim
 * at a local port and use the decrypting Gson converter. The shared "token" and "normal" instances
 * aim at the user and cloud servers and use plain Gson. All of them share the client, so its
 * interceptors, pool and timeouts apply to every call.
 */
package com.wellelia.cloud.retrofit.client;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.ihsanbal.logging.Level;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.settings.AppPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class RetrofitProvider {

    /**
     * Keys are account names plus the fixed names "token" and "normal", so an account literally
     * named either would share that entry.
     */
    private Map<String, Retrofit> retrofitMap = new HashMap<>();
    private OkHttpClient okHttpClient;

    private RetrofitProvider () {
        // Both logging interceptors run for every request. The pool keeps no idle connections for
        // reuse, and connect, read and write each allow up to 20 minutes.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new com.ihsanbal.logging.LoggingInterceptor.Builder()
                        .loggable(false)
                        .setLevel(Level.BASIC)
                        .log(4)
                        .request("ShareCircleRequest")
                        .response("ShareCircleResponse")
                        .build())
                .addInterceptor(new LoggingInterceptor().setLevel(LoggingInterceptor.Level.BODY))
                .connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES))
                .connectTimeout(20, TimeUnit.MINUTES)
                .readTimeout(20, TimeUnit.MINUTES)
                .writeTimeout(20, TimeUnit.MINUTES)
                .build();

    }

    public static RetrofitProvider getInstance () {
        return RetrofitProvider.RetrofitHolder.INSTANCE;
    }

    /**
     * The pipe port is read from preferences only when an account's Retrofit is first built, and
     * key and iv are fixed into its converter at that moment. A later port, key or iv does not
     * reach an account already cached.
     */
    public Retrofit getRetrofit(String account, String key, String iv) {
        if (retrofitMap.containsKey(account)) {
            return retrofitMap.get(account);
        } else {
            EncryptedGsonConverterFactory converterFactory = EncryptedGsonConverterFactory.createDefault();
            converterFactory.setKey(key);
            converterFactory.setIv(iv);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + AppPreferences.getInstance().getPipePort() + "/")
                    .addConverterFactory(converterFactory)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build();
            retrofitMap.put(account, retrofit);
            return retrofitMap.get(account);
        }
    }

    /**
     * The base URL from ServerConfig is read once, and this instance then serves every token
     * request.
     */
    public Retrofit getTokenRetrofit() {

        if (retrofitMap.containsKey("token")) {
            return retrofitMap.get("token");
        } else {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ServerConfig.getUserBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build();
            retrofitMap.put("token", retrofit);
            return retrofitMap.get("token");
        }
    }

    /**
     * Same caching pattern as getTokenRetrofit, under the "normal" key with the cloud base URL.
     */
    public Retrofit getNormalRetrofit() {

        if (retrofitMap.containsKey("normal")) {
            return retrofitMap.get("normal");
        } else {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ServerConfig.getCloudBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build();
            retrofitMap.put("normal", retrofit);
            return retrofitMap.get("normal");
        }
    }

    private static class RetrofitHolder {
        private static final RetrofitProvider INSTANCE = new RetrofitProvider();
    }
}
