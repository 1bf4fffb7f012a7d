/*
 * Serves as the retryWhen handler for a request Flowable. Each upstream error is paired with an
 * attempt number and converted to an ApiException. A reportable error emits a delayed timer, which
 * makes RxJava resubscribe to the request. Any other error, or the attempt after the last retry,
 * ends the stream with that exception.
 */
package com.wellelia.cloud.retrofit.error2;

import com.wellelia.cloud.retrofit.error.ApiException;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

/** 请求失败自动重试 */

public class RetryWithDelay implements Function<Flowable<Throwable>, Publisher<?>> {

    /** 重试次数 */
    private int maxRetries = 50;
    /** 延迟 */
    private long delayMillis = 2000;
    /** 延迟增量因子 */
    private double backoffFactor = 0.2;

    /**
     * Checks are made in order: timeout gives code 2, an EOFException cause gives 3, unknown host
     * gives 1, and anything else gives 4. Every converted error gets FLAG_SHOW_TOAST and
     * FLAG_REPORT. An incoming ApiException is returned as is and keeps its own flags and code.
     */
    private ApiException toApiException(Throwable err) {
        if (err instanceof ApiException) { return (ApiException) err; }

        ApiException apiException;
        int code;


        if (err instanceof SocketTimeoutException) {
            apiException = new ApiException("请求超时");
            apiException.setDisplayMessage(err.getMessage());
            apiException.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
            code = 2;
        } else if (err.getCause() instanceof EOFException) {
            //数据请求回来之后解析错误
            apiException = new ApiException("请求出错，请检查网络");
            apiException.setDisplayMessage(err.getMessage());
            apiException.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
            code = 3;
        } else if (err instanceof UnknownHostException){
            apiException = new ApiException("网络未设置，请检查网络");
            apiException.setDisplayMessage(err.getMessage());
            apiException.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
            code = 1;
        }else {
            apiException = new ApiException(err.getMessage());
            apiException.setDisplayMessage(err.getMessage());
            apiException.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
            code = 4;
        }
        apiException.setCode(code);
        return apiException;
    }

    @Override
    public Publisher<?> apply(Flowable<Throwable> inputObservable) {
        // Flowable.range(1, 51) numbers the errors 1 to 51. Attempts 1 to 50 may retry, and the
        // 51st error fails because its count equals maxRetries + 1.
        return inputObservable
                // 与 retryCount 组合
                .zipWith(Flowable.range(1, maxRetries + 1),
                        (Throwable t, Integer count) -> new RetryInfo(count, toApiException(t))
                )
                .flatMap(retryInfo -> {
                    // maxRetries 次重试之后使用 onError 结束整个事件流
                    if (retryInfo.retryCount < maxRetries + 1 && retryInfo.getThrowable() instanceof ApiException &&
                            ((ApiException)retryInfo.getThrowable()).shouldReport()) {
                        // The delay grows linearly as 2000 + (n - 1) * 400 ms: attempt 1 waits
                        // 2000, attempt 2 waits 2400, and attempt 50 waits 21600.
                        long nextInterval = (long) (delayMillis + (retryInfo.retryCount - 1) * delayMillis * backoffFactor);
                        // 延迟 nextInterval 事件发送一个 onNext 事件，继续整个事件流
                        return Flowable.timer(nextInterval, TimeUnit.MILLISECONDS);
                    } else {
                        // 使用 onError 事件结束事件流
                        return Flowable.error(retryInfo.getThrowable());
                    }
                });

    }

    /** 重试信息类 */
    private static class RetryInfo {

        /**
         * A 1-based attempt number taken from the range in apply.
         */
        private int retryCount;
        private Throwable throwable;

        public RetryInfo(int retryCount, Throwable throwable) {
            this.retryCount = retryCount;
            this.throwable = throwable;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }
}
