/*
 * Wraps the netdisk service calls as Flowables. Each public method asks RetrofitProvider for the
 * Retrofit cached under the request's app key, builds a NetdiskService from it, passes the app key
 * and the signed parameter map, and composes the same pipeline. applySchedulers runs the call on
 * the io scheduler and delivers results on the Android main thread. handleResponse unwraps
 * BaseResponse into its data or an error, and RetryWithDelay decides on resubscription. One
 * instance is shared through a lazily created holder.
 */
package com.wellelia.cloud.retrofit.client;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.GetTimeAxis;
import com.wellelia.cloud.domain.netdisk.GetTimeAxisList;
import com.wellelia.cloud.domain.netdisk.NetdiskFileOperationBean;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.sharecircle.ShareToShareCircle;
import com.wellelia.cloud.retrofit.error2.ErrorHandler;
import com.wellelia.cloud.retrofit.error2.RetryWithDelay;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.retrofit.params.SignedParamSource;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import java.util.List;

import org.reactivestreams.Publisher;

/**
 * 网盘文件接口
 */
public class NetdiskFileApi {

    private NetdiskFileApi () {

    }

    public static NetdiskFileApi getInstance () {
        return NetdiskFileHolder.INSTANCE;
    }

    /**
     * The RxJava 2 call adapter blocks the subscribing thread, so subscribing and disposing on io
     * keeps the request off the UI thread; items and errors then come back on the main thread.
     */
    private <T> FlowableTransformer<T, T> applySchedulers() {
        return  upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Every method composes this after applySchedulers, so its map runs on the main thread where
     * the toast is shown. getFileListPage is the exception, because it skips applySchedulers.
     */
    private <T> FlowableTransformer<BaseResponse<T>, T> handleResponse() {
        // Any upstream error, including the ApiException thrown in this map and network failures,
        // is replaced by whatever ErrorHandler.handleError returns. Subscribers and RetryWithDelay
        // see only that mapped throwable.
        return upstream -> upstream.map(response -> {
            // A failed response becomes an ApiException with the server code as its sub-code. For
            // example, code 3 with a null description gives the message "error code:3 descripton:
            // ".
            if (! response.isSuccess()) {
                UiUtil.showShortToast(response.getDescription());
                ApiException apiException = new ApiException("error code:" + response.getCode() + " descripton: " +(response.getDescription() != null?response.getDescription():""));
                apiException.setSubCode(response.getCode());
                throw apiException;
            }

            // Only NetdiskFileOperationBean payloads receive the response description; other data
            // types pass through untouched.
            if (null != response.getData() && response.getData() instanceof NetdiskFileOperationBean) {
                NetdiskFileOperationBean bean = (NetdiskFileOperationBean) response.getData();
                bean.setDecription(response.getDescription());
            }

            // RxJava 2 rejects null items from map, so a success with no data emits a plain Object
            // in place of T.
            if (null == response.getData()) {
                Object data = new Object();
                return (T)data;
            }

            return response.getData();
        }).onErrorResumeNext((Function) ((Function<Throwable, Publisher>) throwable ->
                Flowable.error(ErrorHandler.handleError(throwable)))
        );

    }


    /**
     * 获取网盘文件列表
     */
    public Flowable<GetFileList> getFileList(SignedParamSource request) {
        // getRetrofit receives the channel as the decryption key and the nonce as the iv. Only the
        // first call for a given app key uses them; later calls get the cached Retrofit.
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .listFiles(request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }

    /**
     * fileOperation is sent as operateFiles' Cookie header: callers pass the session cookie
     * ("PHPSESSID=..."), and the request's fields pick the operation. The description of the result
     * is copied onto the bean.
     */
    public Flowable<NetdiskFileOperationBean> operateFile(String fileOperation, SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .operateFiles(fileOperation, request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }

    public Flowable<GetFileList.CloudFileBean> getCloudFileBean(SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .getCloudFile(request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }
    public Flowable<List<ShareToShareCircle>> getShareToShareCircleList(String operation,  SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .listShareCircles(operation, request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }

    /**
     * Skips applySchedulers, so both the request and the map in handleResponse run on whatever
     * thread subscribes, and callers choose the schedulers.
     */
    public Flowable<GetFileList> getFileListPage(SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .listFilesPage(request.getAppKey(), request.toParams())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }


    public Flowable<GetFileList.CloudFileBean> getCloudFileBeanByPath(String filePath, SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .getCloudFileDetail(filePath, request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }

    /**
     * 搜索网盘文件
     */
    public Flowable<NetdiskSearch> searchNetdisk(SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .searchFiles(request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }


    /**
     * 获取网盘时间轴列表
     */
    public Flowable<GetTimeAxisList> getTimeAxisList(SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .getTimeAxisList(request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }

    /**
     * 获取网盘时间轴
     */
    public Flowable<GetTimeAxis> getTimeAxis(SignedParamSource request) {
        return RetrofitProvider.getInstance().getRetrofit(request.getAppKey(), request.getChannel(), request.getNonce())
                .create(NetdiskService.class)
                .getTimeAxis(request.getAppKey(), request.toParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }


    /**
     * The holder class is loaded, and the instance built, on the first getInstance call.
     */
    private static class NetdiskFileHolder {
        static NetdiskFileApi INSTANCE = new NetdiskFileApi();
    }

}
