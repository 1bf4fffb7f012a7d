package com.wellelia.cloud.retrofit.client;

import a.a.a.h;
import a.n;

import com.a.a.b_2;
import com.a.a.d;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.settings.AppPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * Caches one Retrofit per account, plus the "token" and "normal" entries, all sharing one
 * OkHttpClient.
 */
public class RetrofitProvider {

    private Map<String, n> retrofitMap = new HashMap<>();
    private OkHttpClient okHttpClient;

    private RetrofitProvider () {
        // The pool keeps no idle connections. The 20-minute timeouts allow long transfers.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new d.a_2()
                        .b(false)
                        .a(b_2.BASIC)
                        .a(4)
                        .a("ShareCircleRequest")
                        .b("ShareCircleResponse")
                        .f())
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
     * An account equal to "token" or "normal" would share those entries. The pipe port is read
     * only when an account's instance is first built.
     */
    public n getRetrofit(String account, String key, String iv) {
        if (retrofitMap.containsKey(account)) {
            return retrofitMap.get(account);
        } else {
            EncryptedGsonConverterFactory converterFactory = EncryptedGsonConverterFactory.createDefault();
            converterFactory.setKey(key);
            converterFactory.setIv(iv);
            n retrofit = new n.a_2()
                    .a("http://127.0.0.1:" + AppPreferences.getInstance().getPipePort() + "/")
                    .a(converterFactory)
                    .a(h.a())
                    .a(okHttpClient)
                    .a();
            retrofitMap.put(account, retrofit);
            return retrofitMap.get(account);
        }
    }

    /**
     * Created once, on first call, against the user base URL.
     */
    public n getTokenRetrofit() {

        if (retrofitMap.containsKey("token")) {
            return retrofitMap.get("token");
        } else {
            n retrofit = new n.a_2()
                    .a(ServerConfig.getUserBaseUrl())
                    .a(a.b.a.a_2.a())
                    .a(h.a())
                    .a(okHttpClient)
                    .a();
            retrofitMap.put("token", retrofit);
            return retrofitMap.get("token");
        }
    }

    /**
     * Created once, on first call, against the cloud base URL.
     */
    public n getNormalRetrofit() {

        if (retrofitMap.containsKey("normal")) {
            return retrofitMap.get("normal");
        } else {
            n retrofit = new n.a_2()
                    .a(ServerConfig.getCloudBaseUrl())
                    .a(a.b.a.a_2.a())
                    .a(h.a())
                    .a(okHttpClient)
                    .a();
            retrofitMap.put("normal", retrofit);
            return retrofitMap.get("normal");
        }
    }

    private static class RetrofitHolder {
        private static final RetrofitProvider INSTANCE = new RetrofitProvider();
    }
}
