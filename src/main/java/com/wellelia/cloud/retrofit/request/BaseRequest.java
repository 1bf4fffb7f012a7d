/*
 * Gives every request one path. The subclass supplies the method name, the params and the Retrofit
 * call, and getSignature packs them with the request's key. execute wraps the call so that
 * whatever it emits or throws reaches the caller either as a reply or as an ApiException.
 * Subclasses override only the hooks; the error mapping is shared and private.
 */
package com.wellelia.cloud.retrofit.request;

import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.RequestSigner;

import org.reactivestreams.Publisher;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import retrofit2.Retrofit;

/**
 * One call to the cloud or the box. A subclass names its method, fills its params and builds the
 * Retrofit call; RetrofitClient runs it through {@link #execute(Retrofit)}.
 * <p>
 * getUid() and getAccount() give the key and iv of the request's {@code _r} value and of the reply
 * (the device's pubkey and prikey for the box); null, the default, means the app's default key and
 * iv. getSession() is the session the log shows.
 */
public abstract class BaseRequest {

    protected abstract String getMethod();

    /**
     * A new map on each call; subclasses add to it.
     */
    protected Map<String, Object> getParams() {
        // Each call returns a fresh map, so a change made to one returned map is not seen by
        // getSignature, which calls getParams again.
        return new HashMap<>();
    }

    /**
     * Gives the Retrofit call: a Flowable, or for some box requests an Observable, of the reply.
     */
    protected abstract Object buildRequest(Retrofit retrofit);

    public String getMethodName() {
        return getMethod();
    }

    public String getSession() {
        return null;
    }

    public String getUid() {
        return null;
    }

    public String getAccount() {
        return null;
    }

    /**
     * The {@code _r} value: method and params packed and signed with this request's key and iv.
     */
    protected String getSignature() {
        return RequestSigner.encode(getMethod(), getParams(), getUid(), getAccount());
    }

    /**
     * The call as a Flowable of its reply. A reply whose code is a login error (RetrofitClient's
     * business range) ends it with an ApiException of code 5 and that subCode; any other error ends
     * it as an ApiException (code 1 unknown host, 2 timeout, 3 reply cut off, 4 other; flags 6).
     */
    @SuppressWarnings("unchecked")
    public Flowable<? extends BaseResponse> execute(Retrofit retrofit) {
        Object call = buildRequest(retrofit);
        Flowable<BaseResponse> flowable;
        // Some box calls are declared as Observable. BUFFER keeps every reply they emit until the
        // subscriber asks for it, so nothing is dropped in the conversion.
        if (call instanceof Observable) {
            flowable = ((Observable<BaseResponse>) call).toFlowable(BackpressureStrategy.BUFFER);
        } else {
            flowable = (Flowable<BaseResponse>) call;
        }
        return flowable
                .map(new Function<BaseResponse, BaseResponse>() {
                    @Override
                    public BaseResponse apply(BaseResponse response) throws Exception {
                        int code = response.getCode();
                        // Only the login-error range becomes an error here. A reply with any other
                        // non-zero code still flows on as a normal value for the caller to
                        // inspect.
                        if (code >= RetrofitClient.MIN_BUSINESS_ERROR_CODE
                                && code <= RetrofitClient.MAX_BUSINESS_ERROR_CODE) {
                            ApiException e = new ApiException(response.getDescription());
                            e.setCode(5);
                            e.setSubCode(code);
                            // Flags 2 alone: the description is shown to the user, but
                            // ErrorHandler does not store it for upload.
                            e.setFlags(ApiException.FLAG_SHOW_TOAST);
                            throw e;
                        }
                        return response;
                    }
                })
                .onErrorResumeNext(new Function<Throwable, Publisher<? extends BaseResponse>>() {
                    @Override
                    public Publisher<? extends BaseResponse> apply(Throwable throwable) throws Exception {
                        // The ApiException thrown by the map above also lands here, and
                        // toApiException returns it unchanged, so its code 5 is kept.
                        return Flowable.error(toApiException(throwable));
                    }
                });
    }

    private static ApiException toApiException(Throwable err) {
        if (err instanceof ApiException) {
            return (ApiException) err;
        }
        ApiException e;
        // The checks run in this order so the specific network causes win. An EOFException wrapped
        // one level deep still counts as code 3.
        if (err instanceof UnknownHostException) {
            e = new ApiException("网络未设置，请检查网络");
            e.setCode(1);
        } else if (err instanceof SocketTimeoutException) {
            e = new ApiException("请求超时");
            e.setCode(2);
        } else if (err instanceof EOFException || err.getCause() instanceof EOFException) {
            e = new ApiException("请求出错，请检查网络");
            e.setCode(3);
        } else {
            // The caught error's message may be null, and then so is this one. BaseCallback then
            // shows the generic network-error text.
            e = new ApiException(err.getMessage());
            e.setCode(4);
        }
        // String.valueOf keeps the exception's class name with its message for the log record that
        // ErrorHandler writes.
        e.setDisplayMessage(String.valueOf(err));
        e.setFlags(ApiException.FLAG_SHOW_TOAST | ApiException.FLAG_REPORT);
        return e;
    }
}
