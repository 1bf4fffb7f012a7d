/*
 * Creates and hands out Retrofit clients, and runs BaseRequest objects on them with RxJava. The
 * targets are the cloud API, the log and upgrade servers, and a local pipe at 127.0.0.1. Each
 * lazily created static instance picks its converter at construction: the encrypting
 * GsonConverterFactory for getDefault, CloudGsonConverterFactory for the local secure pipe, and
 * Retrofit's stock Gson converter otherwise. Before each call, request() and send() copy the
 * session, account and uid from the request into the instance's logging interceptor and, when
 * present, into the CloudGsonConverterFactory keys. That state is therefore shared by every call
 * on one instance, and the most recent call overwrites it. request() adds main-thread callbacks,
 * bounded retries and a forced logout on login-expiry errors; send() returns the bare Flowable.
 */
package com.wellelia.cloud.retrofit;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import android.content.Intent;
import android.os.Looper;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.error.ErrorHandler;
import com.wellelia.cloud.retrofit.request.BaseRequest;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.LifecycleUtil;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.uber.autodispose.FlowableSubscribeProxy;

import android.arch.lifecycle.LifecycleOwner;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

/**
 * 网络请求客户端
 */
public class RetrofitClient {
    /**
     * Sub-codes from 1000 to 1008 inclusive, except TOKEN_EXPIRED_ERROR_CODE, make request()'s
     * error handler log the user out instead of reporting a failure.
     */
    public static int MIN_BUSINESS_ERROR_CODE = 1000;//用户登录异常错误码起始值
    public static int MAX_BUSINESS_ERROR_CODE = 1008;//用户登录异常错误码终止值
    /**
     * 1006 sits inside the range but is excluded, so it reaches callback.onFailure like any other
     * code-5 error.
     */
    public static int TOKEN_EXPIRED_ERROR_CODE = 1006;
    /**
     * Each instance is created on first use by its getter. init(port) replaces the two local ones,
     * and clearLocalSecure drops the secure local one.
     */
    private static RetrofitClient defaultInstance;
    private static RetrofitClient secureInstance;
    private static RetrofitClient localSecureInstance;
    private static RetrofitClient localInstance;
    private static RetrofitClient serviceInstance;
    private static RetrofitClient domainInstance;
    private Retrofit retrofit;
    /**
     * Read by request() for the debug offline check and for choosing the cloud logout path. Only
     * setCloudMode changes it; the constructor's cloudMode argument selects the converter and
     * never sets this field.
     */
    private boolean cloudMode = false;
    /**
     * Set to true on every getDefault and getSecure call. It selects the full app logout that
     * returns to LoginActivity.
     */
    private boolean localLoginMode = false;
    /**
     * Kept so request() and send() can push per-request keys into it when it is a
     * CloudGsonConverterFactory.
     */
    private Converter.Factory converterFactory;
    /**
     * One interceptor per client, attached to its OkHttpClient, so its session and key fields
     * apply to whichever call runs next.
     */
    private CloudLogInterceptor loggingInterceptor;

    /**
     * isNewProtocol only matters when cloudMode is true. For example, (true, true) gives the
     * encrypting GsonConverterFactory, (true, false) gives CloudGsonConverterFactory, and (false,
     * anything) gives the stock converter.
     */
    private RetrofitClient(String radBaseUrl, boolean cloudMode, boolean isNewProtocol) {
        this.loggingInterceptor = new CloudLogInterceptor();
        if (cloudMode) {
            if (isNewProtocol) {
                converterFactory = com.wellelia.cloud.retrofit.GsonConverterFactory.create();
            } else {
                converterFactory = CloudGsonConverterFactory.create();
            }
        } else {
            converterFactory = retrofit2.converter.gson.GsonConverterFactory.create();
        }
        // 获取 okhttp 实例
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        //加载返回 Log 日志信息
        loggingInterceptor.setLevel(CloudLogInterceptor.LogLevel.BODY);
        clientBuilder.addInterceptor(loggingInterceptor);
        // A pool with zero idle connections keeps no connection open once its call ends, so every
        // request opens a fresh connection.
        clientBuilder.connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES));
        //设置超时
        clientBuilder.connectTimeout(20, TimeUnit.MINUTES);
        clientBuilder.readTimeout(20, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(20, TimeUnit.MINUTES);
        // 获取 retrofit 实例
        retrofit = new Retrofit.Builder().baseUrl(radBaseUrl).addConverterFactory(converterFactory).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(clientBuilder.build()).build();
    }

    public static RetrofitClient getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new RetrofitClient(ServerConfig.getApiBaseUrl(), true, true);
        }
        // Runs on every access, not only on creation, so the flag is set even on an instance built
        // earlier.
        defaultInstance.setLocalLoginMode(true);
        return defaultInstance;
    }

    /**
     * Replaces both local instances with fresh ones for the given port, discarding any built from
     * the stored pipe port. cloudMode is left false here until getLocal or getLocalSecure sets it
     * on access.
     */
    public static void init(int port) {
        localSecureInstance = new RetrofitClient("http://127.0.0.1:" + port + "/", true, false);
        localInstance = new RetrofitClient("http://127.0.0.1:" + port + "/", false, false);
    }

    public static RetrofitClient getSecure() {
        if (secureInstance == null) {
            // Uses the stock converter (cloudMode false), so responses from this client are not
            // decrypted.
            secureInstance = new RetrofitClient(ServerConfig.getApiBaseUrl(), false, true);
        }
        secureInstance.setLocalLoginMode(true);
        return secureInstance;
    }

    public static RetrofitClient getLocal() {
        if (localInstance == null) {
            // The pipe port is read from AppPreferences only on first creation. A later port
            // change takes effect only through init(port) or, for the secure instance,
            // clearLocalSecure.
            localInstance =
                new RetrofitClient("http://127.0.0.1:" + AppPreferences.getInstance().getPipePort() + "/", false,
                    false);
        }
        // The local clients are the only ones the shown code puts into cloud mode. This lets them
        // bypass the debug offline block in request() and use the PCS logout path.
        localInstance.setCloudMode(true);
        return localInstance;
    }

    public static RetrofitClient getLocalSecure() {
        if (localSecureInstance == null) {
            localSecureInstance =
                new RetrofitClient("http://127.0.0.1:" + AppPreferences.getInstance().getPipePort() + "/", true, false);
        }
        localSecureInstance.setCloudMode(true);
        return localSecureInstance;
    }

    /**
     * 清除安全通道
     */
    public static void clearLocalSecure() {
        synchronized (RetrofitClient.class) {
            // The next getLocalSecure call builds a new instance from the current pipe port, with
            // fresh converter state.
            localSecureInstance = null;
        }
    }

    public static RetrofitClient getService() {
        if (serviceInstance == null) {
            // Log-server client with the stock converter and neither mode flag set, so a
            // login-expiry error only suppresses the callbacks.
            serviceInstance = new RetrofitClient(ServerConfig.getLogBaseUrl(), false, false);
        }
        return serviceInstance;
    }

    public static RetrofitClient getDomain() {
        if (domainInstance == null) {
            domainInstance = new RetrofitClient(ServerConfig.getUpgradeBaseUrl(), false, false);
        }
        return domainInstance;
    }

    /**
     * The cloud account server, as {@link #getDefault()}.
     */
    public static RetrofitClient getInstance() {
        return getDefault();
    }

    /**
     * The box's backup service (/app/mobile_data.html), reached through the pipe as
     * {@link #getLocalSecure()}.
     */
    public static RetrofitClient getBackupService() {
        return getLocalSecure();
    }

    /**
     * The box's disk (/app/files.html), reached through the pipe as {@link #getLocalSecure()}.
     */
    public static RetrofitClient getDiskClient() {
        return getLocalSecure();
    }

    /**
     * The same as {@link #request}: runs the request on a background scheduler and calls the
     * callback on the main thread; the Disposable ends it, as does the owner's lifecycle.
     */
    public Disposable execute(LifecycleOwner lifecycleOwner, BaseRequest request, BaseCallback callback) {
        return request(lifecycleOwner, request, callback);
    }

    /**
     * The same as {@link #request}.
     */
    public Disposable enqueue(LifecycleOwner lifecycleOwner, BaseRequest request, BaseCallback callback) {
        return request(lifecycleOwner, request, callback);
    }

    /**
     * The same as {@link #request}.
     */
    public Disposable send(LifecycleOwner lifecycleOwner, BaseRequest request, BaseCallback callback) {
        return request(lifecycleOwner, request, callback);
    }

    /**
     * The same as {@link #request}.
     */
    public Disposable sendRequest(LifecycleOwner lifecycleOwner, BaseRequest request, BaseCallback callback) {
        return request(lifecycleOwner, request, callback);
    }

    /**
     * The same as {@link #request}.
     */
    public Disposable call(LifecycleOwner lifecycleOwner, BaseRequest request, BaseCallback callback) {
        return request(lifecycleOwner, request, callback);
    }

    /**
     * Sends an AgreeBindRequest, as {@link #request}.
     */
    public Disposable agreeBind(LifecycleOwner lifecycleOwner, BaseRequest request, BaseCallback callback) {
        return request(lifecycleOwner, request, callback);
    }

    /**
     * The same as {@link #send(BaseRequest)}: the reply as a Flowable, with no scheduler set; the
     * caller subscribes where it wants.
     */
    public Flowable<BaseResponse> execute(BaseRequest request) {
        return send(request);
    }

    /**
     * The same as {@link #send(BaseRequest)}.
     */
    public Flowable<BaseResponse> call(BaseRequest request) {
        return send(request);
    }

    /**
     * The same as {@link #send(BaseRequest)}.
     */
    public Flowable<BaseResponse> toFlowable(BaseRequest request) {
        return send(request);
    }

    /**
     * The same as {@link #send(BaseRequest)}.
     */
    public Flowable<BaseResponse> request(BaseRequest request) {
        return send(request);
    }

    /**
     * Sends a LogUploadRequest, as {@link #send(BaseRequest)}.
     */
    public Flowable<BaseResponse> reportLog(BaseRequest request) {
        return send(request);
    }

    public Disposable request(LifecycleOwner lifecycleOwner, BaseRequest request,
            BaseCallback callback) {
        // Retry delay in milliseconds, created per request() call and shared by all retries of
        // this subscription, so it keeps growing across retries.
        AtomicLong delay = new AtomicLong(2000);
        // Overwrites the interceptor's values for every call on this client, including calls still
        // in flight.
        loggingInterceptor.setSessionId(request.getSession());
        loggingInterceptor.setBackupKey(request.getAccount());
        loggingInterceptor.setSecretKey(request.getUid());
        if (converterFactory != null && converterFactory instanceof CloudGsonConverterFactory) {
            // Login requests put the account into the backup key and the uid into the backup IV.
            // Every other request puts the account into the primary IV and the uid into the
            // primary key.
            if (request instanceof MobileLogin) {
                ((CloudGsonConverterFactory) converterFactory).setBackupKey(request.getAccount());
                ((CloudGsonConverterFactory) converterFactory).setBackupIv(request.getUid());
            } else {
                ((CloudGsonConverterFactory) converterFactory).setPrimaryIv(request.getAccount());
                ((CloudGsonConverterFactory) converterFactory).setPrimaryKey(request.getUid());
            }
        }
        // In debug mode, a client without cloudMode returns at once with failure code 0 and
        // onFinish, and makes no network call. Unless setCloudMode(true) has been called on them,
        // getDefault, getSecure, getService and getDomain clients always end here in debug builds.
        // The empty Flowable only completes, so the Action is what delivers the failure.
        if (ArsCloudApplication.isDebugMode && !isCloudMode()) {
            return Flowable.empty().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override public void accept(Object o) throws Exception {

                }
            }, new Consumer<Throwable>() {
                @Override public void accept(Throwable throwable) throws Exception {
                    callback.onFailure(0, "离线模式，只能访问局域网");
                    callback.onFinish();
                }
            }, new Action() {
                @Override public void run() throws Exception {
                    Logger2.log("离线模式请求:" + retrofit.baseUrl() + request.getMethodName());
                    callback.onFailure(0, "离线模式，只能访问局域网");
                    callback.onFinish();
                }
            });
        }

        // The request is built and subscribed on the io scheduler. The later
        // subscribeOn(mainThread) only affects doOnSubscribe, so callback.onStart runs on the main
        // thread while the network work stays on io.
        final Flowable<? extends BaseResponse> comp = request.execute(retrofit)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .doOnSubscribe(new Consumer<Subscription>() {
                @Override public void accept(final Subscription disposable) throws Exception {
                    callback.onStart();
                }
            })
            .subscribeOn(AndroidSchedulers.mainThread())
            .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                // Each error first goes to ErrorHandler.handle. mobile_login, getDeviceList and
                // ReSet (compared ignoring case) are never retried. Other requests are retried
                // only for an ApiException whose shouldReport() is true, while the delay stays
                // under 6000 ms. A retry resubscribes from request.execute, and because
                // doOnSubscribe lies upstream of retryWhen, callback.onStart fires again.
                @Override public Publisher<?> apply(Flowable<Throwable> errors) throws Exception {
                    return errors.flatMap(new Function<Throwable, Publisher<?>>() {
                        @Override public Publisher<?> apply(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable, request.getMethodName());
                            if ("mobile_login".equalsIgnoreCase(request.getMethodName())) {
                                return Flowable.error(throwable);
                            }
                            if ("getDeviceList".equalsIgnoreCase(request.getMethodName())) {
                                return Flowable.error(throwable);
                            }
                            if ("ReSet".equalsIgnoreCase(request.getMethodName())) {
                                return Flowable.error(throwable);
                            }
                            // Each retry adds 3% of the current delay, truncated: 2000 becomes
                            // 2060, then 2121, then 2184. Reaching 6000 takes a few dozen retries,
                            // after which the error is passed on.
                            long rto = delay.addAndGet((long) (delay.get() * 0.03));
                            Logger2.log("try delay :" + rto);
                            if ((throwable instanceof ApiException)
                                && ((ApiException) throwable).shouldReport()
                                && rto < 6000) {
                                return Flowable.just(0).delay(rto, TimeUnit.MILLISECONDS);
                            }
                            return Flowable.error(throwable);
                        }
                    });
                }
            })
            .observeOn(AndroidSchedulers.mainThread());

        // With no lifecycle owner, or when called off the main thread, the subscription is not
        // bound to a lifecycle and lasts until the Disposable is disposed or the Flowable ends.
        if (lifecycleOwner == null || Looper.myLooper() != Looper.getMainLooper()) {
            return comp.subscribe(new Consumer<BaseResponse>() {
                @Override public void accept(BaseResponse response) throws Exception {
                    // A response reaching this point is not treated as success unless its code is
                    // 0. Any other code goes to onFailure with the response's own code and
                    // description.
                    if (response.getCode() == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(response.getCode(), response.getDescription());
                    }
                }
            }, new Consumer<Throwable>() {
                @Override public void accept(Throwable throwable) throws Exception {
                    if (throwable instanceof ApiException) {
                        ApiException e = (ApiException) throwable;
                        // Only code 5 can trigger the login-expiry handling. Other ApiException
                        // codes, and non-ApiException errors, go to onError.
                        if (e.getCode() == 5) {
                            if (e.getSubCode() >= MIN_BUSINESS_ERROR_CODE
                                && e.getSubCode() <= MAX_BUSINESS_ERROR_CODE
                                && e.getSubCode() != TOKEN_EXPIRED_ERROR_CODE) {
                                // The local-login logout clears the pipe session, the stored
                                // preferences and the chat session, then starts LoginActivity as a
                                // new task that clears the back stack. If neither mode flag is
                                // set, no logout happens, but the callbacks are still skipped.
                                if (isLocalLoginMode()) {
                                    UiUtil.showLongToast(UiUtil.getString(R.string.login_timeout));
                                    ArsPipeClient.getInstance().logout();
                                    AppPreferences.getInstance().logout();
                                    ServiceChatManager.getInstance().logout(false, null);
                                    Intent intent =
                                        new Intent(ArsCloudApplication.getInstance(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ArsCloudApplication.getInstance().startActivity(intent);
                                } else if (isCloudMode()) {
                                    UiUtil.showLongToast(UiUtil.getString(R.string.login_timeout));
                                    PcsLoginNavigator.logout(false);
                                    PcsLoginNavigator.launchPcsList(ArsCloudApplication.getInstance());
                                }
                                // Returns before callback.onFinish, so on a login-expiry sub-code
                                // the caller never sees onFailure, onError or onFinish.
                                return;
                            } else {
                                // Code-5 errors outside the logout range, including 1006, report
                                // code 5 and the exception message.
                                callback.onFailure(e.getCode(), e.getMessage());
                            }
                        } else {
                            callback.onError(throwable);
                        }
                    } else {
                        callback.onError(throwable);
                    }
                    callback.onFinish();
                }
            }, new Action() {
                @Override public void run() throws Exception {
                    // Completion is the only place onFinish follows onSuccess. A successful
                    // response therefore gets onSuccess from the consumer and then onFinish here
                    // when the Flowable completes.
                    callback.onFinish();
                }
            });
        }

        // On the main thread with an owner, the chain is bound through
        // LifecycleUtil.bindLifecycle, so the subscription is disposed when that lifecycle ends.
        // The handlers below behave exactly like the unbound branch above.
        return ((FlowableSubscribeProxy) comp.observeOn(AndroidSchedulers.mainThread()).as(LifecycleUtil.bindLifecycle(lifecycleOwner)))
            .subscribe(new Consumer<BaseResponse>() {
                @Override public void accept(BaseResponse response) throws Exception {
                    if (response.getCode() == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(response.getCode(), response.getDescription());
                    }
                }
            }, new Consumer<Throwable>() {
                @Override public void accept(Throwable throwable) throws Exception {
                    if (throwable instanceof ApiException) {
                        ApiException e = (ApiException) throwable;
                        if (e.getCode() == 5) {
                            if (e.getSubCode() >= MIN_BUSINESS_ERROR_CODE
                                && e.getSubCode() <= MAX_BUSINESS_ERROR_CODE
                                && e.getSubCode() != TOKEN_EXPIRED_ERROR_CODE) {
                                if (isLocalLoginMode()) {
                                    UiUtil.showLongToast(UiUtil.getString(R.string.login_timeout));
                                    ArsPipeClient.getInstance().logout();
                                    AppPreferences.getInstance().logout();
                                    ServiceChatManager.getInstance().logout(false, null);
                                    Intent intent =
                                        new Intent(ArsCloudApplication.getInstance(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ArsCloudApplication.getInstance().startActivity(intent);
                                } else if (isCloudMode()) {
                                    UiUtil.showLongToast(UiUtil.getString(R.string.login_timeout));
                                    PcsLoginNavigator.logout(false);
                                    PcsLoginNavigator.launchPcsList(ArsCloudApplication.getInstance());
                                }
                                return;
                            } else {
                                callback.onFailure(e.getCode(), e.getMessage());
                            }
                        } else {
                            callback.onError(throwable);
                        }
                    } else {
                        callback.onError(throwable);
                    }
                    callback.onFinish();
                }
            }, new Action() {
                @Override public void run() throws Exception {
                    callback.onFinish();
                }
            });
    }

    /**
     * Does the same interceptor and converter key setup as request(), but adds no scheduler,
     * retry, offline check or callback handling. The caller chooses threads and handles errors
     * itself.
     */
    public Flowable<BaseResponse> send(BaseRequest request) {
        loggingInterceptor.setSessionId(request.getSession());
        loggingInterceptor.setBackupKey(request.getAccount());
        loggingInterceptor.setSecretKey(request.getUid());
        if (converterFactory != null && converterFactory instanceof CloudGsonConverterFactory) {
            if (request instanceof MobileLogin) {
                ((CloudGsonConverterFactory) converterFactory).setBackupKey(request.getAccount());
                ((CloudGsonConverterFactory) converterFactory).setBackupIv(request.getUid());
            } else {
                ((CloudGsonConverterFactory) converterFactory).setPrimaryIv(request.getAccount());
                ((CloudGsonConverterFactory) converterFactory).setPrimaryKey(request.getUid());
            }
        }
        // The unchecked cast only widens the element type of the Flowable; each item is still a
        // BaseResponse subtype.
        return (Flowable<BaseResponse>) request.execute(getRetrofit());
    }

    public void setCloudMode(boolean cloudMode) {
        this.cloudMode = cloudMode;
    }

    public Flowable<? extends BaseResponse> requestDirect(BaseRequest request) {
        // Sets no interceptor or converter keys, so the call uses whatever values the last
        // request() or send() on this client left behind.
        return request.execute(retrofit);
    }

    public void setLocalLoginMode(boolean localLoginMode) {
        this.localLoginMode = localLoginMode;
    }

    public boolean isCloudMode() {
        return cloudMode;
    }

    public boolean isLocalLoginMode() {
        return localLoginMode;
    }


    /**
     * Exposes the underlying Retrofit, for example so BaseRequest.execute can create its service
     * through send().
     */
    public Retrofit getRetrofit() {
        return retrofit;
    }
}
