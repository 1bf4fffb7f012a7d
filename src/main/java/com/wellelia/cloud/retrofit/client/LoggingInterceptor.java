/*
 * Interceptor with a settable level that passes each request unchanged to the next link of the
 * chain whatever the level, and returns that response as is.
 */
package com.wellelia.cloud.retrofit.client;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 日志拦截器，当前仅直接放行请求
 */
 public final class LoggingInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public interface Logger {
        Logger DEFAULT = new Logger() {
        };
    }

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    private final Logger logger;

    public LoggingInterceptor() { this(Logger.DEFAULT); }

    public LoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    /**
     * Volatile so that a level set on one thread is seen by requests running on OkHttp's threads;
     * intercept reads it once per call.
     */
    private volatile Level level = Level.NONE;

    public LoggingInterceptor setLevel(Level level) {
        if (level == null) throw new NullPointerException("level == null. Use Level.NONE instead.");
        this.level = level;
        return this;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Level level = this.level;

        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        return chain.proceed(request);
    }



}
