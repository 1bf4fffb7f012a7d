/*
 * Logs each call through the chain at a settable level and returns the reply it got unchanged. The
 * setters store the level, session and keys in volatile fields that intercept reads once per call.
 * The request is logged before proceed, and the reply after it with the time taken and, at BODY, a
 * decrypted copy.
 */
package com.wellelia.cloud.retrofit;

import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Logger2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Logs each request of a RetrofitClient through Logger2. RetrofitClient sets, before each request,
 * the request's session and its key pair (secret key = the AES key, backup key = the iv; null for
 * the app's default ones), so that at {@link LogLevel#BODY} an encrypted reply is logged decrypted
 * as well. Requests and replies pass unchanged.
 */
public class CloudLogInterceptor implements Interceptor {

    /**
     * intercept compares levels by identity, not by order: NONE returns early, BASIC skips the
     * headers and BODY alone adds the bodies, so a new level would log headers without bodies.
     */
    public enum LogLevel {
        /** Nothing is logged. */
        NONE,
        /** Method, URL, reply code and time. */
        BASIC,
        /** As BASIC, plus the headers. */
        HEADERS,
        /** As HEADERS, plus the request body and the reply body. */
        BODY
    }

    /** Reply bodies are logged up to this many bytes. */
    private static final long MAX_BODY = 64 * 1024;

    /**
     * Volatile so that a value set on another thread is seen by the next call; NONE until setLevel
     * changes it.
     */
    private volatile LogLevel level = LogLevel.NONE;
    private volatile String sessionId;
    private volatile String secretKey;
    private volatile String backupKey;

    public void setLevel(LogLevel level) {
        if (level == null) throw new NullPointerException("level == null. Use LogLevel.NONE instead.");
        this.level = level;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setBackupKey(String backupKey) {
        this.backupKey = backupKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Copied once so that one call logs at a single level even if setLevel runs while it is in
        // flight.
        LogLevel level = this.level;
        Request request = chain.request();
        if (level == LogLevel.NONE) {
            return chain.proceed(request);
        }
        // Taken before proceed so that this reply is decrypted with the keys of its own request,
        // not with ones set for a later request.
        String key = secretKey;
        String iv = backupKey;

        StringBuilder out = new StringBuilder();
        out.append("--> ").append(request.method()).append(' ').append(request.url());
        out.append(" session=").append(sessionId);
        if (level != LogLevel.BASIC) {
            out.append('\n').append(request.headers());
        }
        if (level == LogLevel.BODY && request.body() != null) {
            // writeTo copies the body into a separate buffer, which readUtf8 then reads out as
            // UTF-8 text.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            out.append('\n').append(buffer.readUtf8());
        }
        Logger2.log(out.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Logger2.log("<-- HTTP FAILED: " + e);
            throw e;
        }
        // Whole milliseconds, rounded down: 250,400,000 ns gives 250 ms. Only proceed is timed.
        long tookMs = (System.nanoTime() - start) / 1000000L;

        out = new StringBuilder();
        out.append("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(request.url()).append(" (").append(tookMs).append("ms)");
        if (level != LogLevel.BASIC) {
            out.append('\n').append(response.headers());
        }
        if (level == LogLevel.BODY) {
            // peekBody copies at most 65536 bytes without consuming the body, so the returned
            // response can still be read in full by its caller.
            ResponseBody body = response.peekBody(MAX_BODY);
            String text = body.string();
            out.append('\n').append(text);
            String plain = AesCrypto.decrypt(text, key, iv);
            // Only a non-empty result adds the labelled line.
            if (plain != null && plain.length() > 0) {
                out.append("\n解密后数据：").append(plain);
            }
        }
        Logger2.log(out.toString());
        return response;
    }
}
