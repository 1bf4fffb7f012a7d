/*
 * Re-sends a request to the URL it was redirected to when the redirect changed the scheme or the
 * method is not GET. The re-sent request keeps the original method, headers and body.
 */
package com.wellelia.cloud.download.worker2;

import com.wellelia.cloud.util.Logger2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RedirectInterceptor implements Interceptor{

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Saved before proceeding, because response.request() reflects any redirects that OkHttp
        // has already followed.
        HttpUrl originUrl = request.url();

        // 执行实际请求
        Response response = chain.proceed(request);

        // 获取最终请求 URL（自动跟踪的结果）
        HttpUrl finalUrl = response.request().url();

        // 检查是否被重定向
        if (!originUrl.equals(finalUrl)) {//如果有重定向
            Logger2.debug("ShowFile重定向",finalUrl.toString());
            // 协议改变或非GET请求时，用最终地址重新请求
            if (!originUrl.scheme().equals(finalUrl.scheme()) || !request.method().equals("GET")) {
                response.close();
                response = chain.proceed(
                        request.newBuilder()
                                .url(response.request().url())
                                .build()
                );
            }
        }

        return response;
    }
}
