package com.wellelia.cloud.retrofit;

import a.a.a.h;
import a.e;
import a.n;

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
import com.uber.autodispose.m;

import io.reactivex.c.a_2;
import io.reactivex.c.f;
import io.reactivex.c.g;
import io.reactivex.c_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.b.d;

/**
 * 网络请求客户端
 */
public class RetrofitClient {
    public static int MIN_BUSINESS_ERROR_CODE = 1000;//用户登录异常错误码起始值
    public static int MAX_BUSINESS_ERROR_CODE = 1008;//用户登录异常错误码终止值
    public static int TOKEN_EXPIRED_ERROR_CODE = 1006;
    private static RetrofitClient defaultInstance;
    private static RetrofitClient secureInstance;
    private static RetrofitClient localSecureInstance;
    private static RetrofitClient localInstance;
    private static RetrofitClient serviceInstance;
    private static RetrofitClient domainInstance;
    private n retrofit;
    private boolean cloudMode = false;
    private boolean localLoginMode = false;
    private e.a_2 converterFactory;
    private CloudLogInterceptor loggingInterceptor;

    private RetrofitClient(String radBaseUrl, boolean cloudMode, boolean isNewProtocol) {
        this.loggingInterceptor = new CloudLogInterceptor();
        if (cloudMode) {
            if (isNewProtocol) {
                converterFactory = com.wellelia.cloud.retrofit.GsonConverterFactory.create();
            } else {
                converterFactory = CloudGsonConverterFactory.create();
            }
        } else {
            converterFactory = a.b.a.a_2.a();
        }
        // 获取 okhttp 实例
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        //加载返回 Log 日志信息
        loggingInterceptor.setLevel(CloudLogInterceptor.LogLevel.BODY);
        clientBuilder.addInterceptor(loggingInterceptor);
        clientBuilder.connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES));
        //设置超时
        clientBuilder.connectTimeout(20, TimeUnit.MINUTES);
        clientBuilder.readTimeout(20, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(20, TimeUnit.MINUTES);
        // 获取 retrofit 实例
        retrofit = new n.a_2().a(radBaseUrl).a(converterFactory).a(h.a()).a(clientBuilder.build()).a();
    }

    public static RetrofitClient getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new RetrofitClient(ServerConfig.getApiBaseUrl(), true, true);
        }
        defaultInstance.setLocalLoginMode(true);
        return defaultInstance;
    }

    public static void init(int port) {
        localSecureInstance = new RetrofitClient("http://127.0.0.1:" + port + "/", true, false);
        localInstance = new RetrofitClient("http://127.0.0.1:" + port + "/", false, false);
    }

    public static RetrofitClient getSecure() {
        if (secureInstance == null) {
            secureInstance = new RetrofitClient(ServerConfig.getApiBaseUrl(), false, true);
        }
        secureInstance.setLocalLoginMode(true);
        return secureInstance;
    }

    public static RetrofitClient getLocal() {
        if (localInstance == null) {
            localInstance =
                new RetrofitClient("http://127.0.0.1:" + AppPreferences.getInstance().getPipePort() + "/", false,
                    false);
        }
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
            localSecureInstance = null;
        }
    }

    public static RetrofitClient getService() {
        if (serviceInstance == null) {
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

    public io.reactivex.a.b_2 request(android.arch.lifecycle.e lifecycleOwner, BaseRequest request,
            BaseCallback callback) {
        AtomicLong delay = new AtomicLong(2000);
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
        if (ArsCloudApplication.isDebugMode && !isCloudMode()) {
            return c_2.b().a(io.reactivex.android.b.a_2.a()).a(new f<Object>() {
                @Override public void a(Object o) throws Exception {

                }
            }, new f<Throwable>() {
                @Override public void a(Throwable throwable) throws Exception {
                    callback.onFailure(0, "离线模式，只能访问局域网");
                    callback.onStart();
                }
            }, new a_2() {
                @Override public void a() throws Exception {
                    Logger2.log("离线模式请求:" + retrofit.b() + request.getMethodName());
                    callback.onFailure(0, "离线模式，只能访问局域网");
                    callback.onStart();
                }
            });
        }

        final c_2<? extends BaseResponse> comp = request.execute(retrofit)
            .b(io.reactivex.h.a_2.b())
            .c(io.reactivex.h.a_2.b())
            .a(new f<d>() {
                @Override public void a(final d disposable) throws Exception {
                    callback.onFinish();
                }
            })
            .b(io.reactivex.android.b.a_2.a())
            .d(new g<c_2<Throwable>, org.b.b_2<?>>() {
                @Override public org.b.b_2<?> a(c_2<Throwable> errors) throws Exception {
                    return errors.a(new g<Throwable, org.b.b_2<?>>() {
                        @Override public org.b.b_2<?> a(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable, request.getMethodName());
                            if ("mobile_login".equalsIgnoreCase(request.getMethodName())) {
                                return c_2.b(throwable);
                            }
                            if ("getDeviceList".equalsIgnoreCase(request.getMethodName())) {
                                return c_2.b(throwable);
                            }
                            if ("ReSet".equalsIgnoreCase(request.getMethodName())) {
                                return c_2.b(throwable);
                            }
                            long rto = delay.addAndGet((long) (delay.get() * 0.03));
                            Logger2.log("try delay :" + rto);
                            if ((throwable instanceof ApiException)
                                && ((ApiException) throwable).shouldReport()
                                && rto < 6000) {
                                return c_2.b(0).b(rto, TimeUnit.MILLISECONDS);
                            }
                            return c_2.b(throwable);
                        }
                    });
                }
            })
            .a(io.reactivex.android.b.a_2.a());

        if (lifecycleOwner == null || Looper.myLooper() != Looper.getMainLooper()) {
            return comp.a(new f<BaseResponse>() {
                @Override public void a(BaseResponse response) throws Exception {
                    if (response.getCode() == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(response.getCode(), response.getDescription());
                    }
                }
            }, new f<Throwable>() {
                @Override public void a(Throwable throwable) throws Exception {
                    if (throwable instanceof ApiException) {
                        ApiException e = (ApiException) throwable;
                        if (e.getCode() == 5) {
                            if (e.getSubCode() >= MIN_BUSINESS_ERROR_CODE
                                && e.getSubCode() <= MAX_BUSINESS_ERROR_CODE
                                && e.getSubCode() != TOKEN_EXPIRED_ERROR_CODE) {
                                if (isLocalLoginMode()) {
                                    UiUtil.showLongToast(UiUtil.getString4(R.string.login_timeout));
                                    ArsPipeClient.getInstance().logout();
                                    AppPreferences.getInstance().logout();
                                    ServiceChatManager.getInstance().logout2(false, null);
                                    Intent intent =
                                        new Intent(ArsCloudApplication.getInstance(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ArsCloudApplication.getInstance().startActivity(intent);
                                } else if (isCloudMode()) {
                                    UiUtil.showLongToast(UiUtil.getString4(R.string.login_timeout));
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
                    callback.onStart();
                }
            }, new a_2() {
                @Override public void a() throws Exception {
                    callback.onStart();
                }
            });
        }

        return ((m) comp.a(io.reactivex.android.b.a_2.a()).a(LifecycleUtil.bindLifecycle(lifecycleOwner)))
            .a(new f<BaseResponse>() {
                @Override public void a(BaseResponse response) throws Exception {
                    if (response.getCode() == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(response.getCode(), response.getDescription());
                    }
                }
            }, new f<Throwable>() {
                @Override public void a(Throwable throwable) throws Exception {
                    if (throwable instanceof ApiException) {
                        ApiException e = (ApiException) throwable;
                        if (e.getCode() == 5) {
                            if (e.getSubCode() >= MIN_BUSINESS_ERROR_CODE
                                && e.getSubCode() <= MAX_BUSINESS_ERROR_CODE
                                && e.getSubCode() != TOKEN_EXPIRED_ERROR_CODE) {
                                if (isLocalLoginMode()) {
                                    UiUtil.showLongToast(UiUtil.getString4(R.string.login_timeout));
                                    ArsPipeClient.getInstance().logout();
                                    AppPreferences.getInstance().logout();
                                    ServiceChatManager.getInstance().logout2(false, null);
                                    Intent intent =
                                        new Intent(ArsCloudApplication.getInstance(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ArsCloudApplication.getInstance().startActivity(intent);
                                } else if (isCloudMode()) {
                                    UiUtil.showLongToast(UiUtil.getString4(R.string.login_timeout));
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
                    callback.onStart();
                }
            }, new a_2() {
                @Override public void a() throws Exception {
                    callback.onStart();
                }
            });
    }

    public c_2<BaseResponse> send(BaseRequest request) {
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
        return (c_2<BaseResponse>) request.execute(getRetrofit());
    }

    public void setCloudMode(boolean cloudMode) {
        this.cloudMode = cloudMode;
    }

    public c_2<? extends BaseResponse> requestDirect(BaseRequest request) {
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


    public n getRetrofit() {
        return retrofit;
    }
}
