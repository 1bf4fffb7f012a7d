/*
 * Exposes the share-circle and login endpoints as Flowables, each sending
 * requestParams.getParams() as the form fields. getToken goes through the "token" Retrofit and
 * LoginService, and every other method goes through the "normal" Retrofit and ShareCircleService.
 * The calls share one pipeline of scheduler switching, BaseResponse unwrapping, error mapping by
 * ErrorHandler and retry by RetryWithDelay. usersGroup, getGroupUser and fileList are the
 * exceptions: they leave threading to the caller. Neither Retrofit used here has the decrypting
 * converter, so responses are parsed as plain JSON. One instance is shared through a lazily built
 * holder.
 */
package com.wellelia.cloud.retrofit.client;

import com.wellelia.cloud.domain.sharecircle.CheckGroup;
import com.wellelia.cloud.domain.sharecircle.CreateGroup;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.domain.sharecircle.InviteGroup;
import com.wellelia.cloud.domain.sharecircle.ModIcon;
import com.wellelia.cloud.domain.sharecircle.ModifyStatus;
import com.wellelia.cloud.domain.sharecircle.ShareCancel;
import com.wellelia.cloud.domain.sharecircle.Token;
import com.wellelia.cloud.domain.sharecircle.UsersGroup;
import com.wellelia.cloud.domain.sharecircle.UsersGroupTotal;
import com.wellelia.cloud.retrofit.error2.ErrorHandler;
import com.wellelia.cloud.retrofit.error2.RetryWithDelay;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import java.util.List;

import org.reactivestreams.Publisher;

public class ShareCircleApi {

    private ShareCircleApi () {

    }

    public static ShareCircleApi getInstance () {
        return ShareCircleHolder.INSTANCE;
    }

    /**
     * The adapter's call blocks the subscribing thread, so moving subscription to io keeps it off
     * the UI thread; observeOn then hands items and errors to the main thread.
     */
    private <T> FlowableTransformer<T, T> applySchedulers() {
        return  upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Unlike the netdisk version, no payload type gets the description copied. Success yields the
     * data, failure yields an ApiException, and every error is mapped through ErrorHandler.
     */
    private <T> FlowableTransformer<BaseResponse<T>, T> handleResponse() {
        return upstream -> upstream.map(response -> {
            // When composed after applySchedulers this runs on the main thread, so the toast is
            // shown there. In usersGroup, getGroupUser and fileList it runs on the thread that
            // delivered the response. The exception's sub-code is the server code, and a null
            // description becomes an empty string in the message.
            if (! response.isSuccess()) {
                UiUtil.showShortToast(response.getDescription());
                ApiException apiException = new ApiException("error code:" + response.getCode() + " descripton: " +(response.getDescription() != null?response.getDescription():""));
                apiException.setSubCode(response.getCode());
                throw apiException;
            }

            // For methods typed Flowable<Object>, such as quitGroup and deleteGroup, a success
            // without data still reaches onNext as a plain Object, since RxJava 2 rejects null
            // items from map.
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
     * Uses the "token" Retrofit built on the user server base URL; the other methods use the
     * "normal" one on the cloud base URL.
     */
    public Flowable<Token> getToken(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getTokenRetrofit()
                .create(LoginService.class)
                .login(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }
    /**
     * retryWhen sits after the error mapping, so RetryWithDelay sees the throwable ErrorHandler
     * produced. A retry resubscribes the whole chain and sends the request again.
     */
    public Flowable<List<InviteGroup>> inviteGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .inviteGroup(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }
    /**
     * memberStatus, quitGroup, rejectUser, deleteGroup, modifyGroup and transCreater emit an
     * untyped value: Gson's generic parse of data (map, list, string, number or boolean), or a
     * plain Object when data is null.
     */
    public Flowable<Object> memberStatus(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .memberStatus(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }
    public Flowable<Object> quitGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .quitGroup(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    public Flowable<Object> rejectUser(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .rejectUser(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    /**
     * Skips applySchedulers, so the request runs on the subscribing thread and results arrive
     * there; the caller picks the schedulers.
     */
    public Flowable<UsersGroup> usersGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .usersGroup(requestParams.getParams())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());
    }

    /**
     * Same as usersGroup: there is no scheduler switch, and threading is left to the caller.
     */
    public Flowable<GetGroupUser> getGroupUser(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .getGroupUser(requestParams.getParams())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }
    /**
     * Like inviteGroup and cancelShare, this unwraps to a List whose element type Gson takes from
     * the service's declared generic return type.
     */
    public Flowable<List<ModifyStatus>> modifyStatus(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .modifyStatus(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }
    public Flowable<List<ShareCancel>> cancelShare(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .cancelShare(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    /**
     * Same as usersGroup: there is no scheduler switch, and threading is left to the caller.
     */
    public Flowable<FileList> fileList(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .fileList(requestParams.getParams())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    public Flowable<Object> deleteGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .deleteGroup(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }
    public Flowable<ModIcon> modIcon(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .modIcon(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    public Flowable<Object> modifyGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .modifyGroup(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    public Flowable<UsersGroupTotal> usersGroupTotal(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .usersGroupTotal(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    public Flowable<Object> transCreater(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .transCreater(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    public Flowable<CheckGroup> checkGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .checkGroup(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }
    public Flowable<CreateGroup> createGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .create(ShareCircleService.class)
                .createGroup(requestParams.getParams())
                .compose(applySchedulers())
                .compose(handleResponse())
                .retryWhen(new RetryWithDelay());

    }

    /**
     * The holder class is loaded, and the instance built, on the first getInstance call.
     */
    private static class ShareCircleHolder {
        static ShareCircleApi INSTANCE = new ShareCircleApi();
    }

}
