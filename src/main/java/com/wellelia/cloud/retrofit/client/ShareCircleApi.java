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

import io.reactivex.c.g;
import io.reactivex.c_2;
import io.reactivex.h_2;

import java.util.List;

import org.b.b_2;

/**
 * Share-circle client. Every call goes to the cloud base URL except getToken, which uses the token
 * base URL.
 */
public class ShareCircleApi {

    private ShareCircleApi () {

    }

    /**
     * The holder class creates the instance on first use, and JVM class initialisation makes that
     * one-time even across threads.
     */
    public static ShareCircleApi getInstance () {
        return ShareCircleHolder.INSTANCE;
    }

    private <T> h_2<T, T> applySchedulers() {
        return  upstream -> upstream.b(io.reactivex.h.a_2.b())
                .c(io.reactivex.h.a_2.b())
                .a(io.reactivex.android.b.a_2.a());
    }

    /**
     * Unwraps BaseResponse and emits only its data, so callers never see the success flag or code.
     */
    private <T> h_2<BaseResponse<T>, T> handleResponse() {
        return upstream -> upstream.b(response -> {
            // Any unsuccessful response shows its description as a toast and then fails the
            // stream.
            if (! response.isSuccess()) {
                UiUtil.showShortToast(response.getDescription());
                // A null description becomes empty text in the message. The numeric code is kept
                // separately as the sub-code so callers can branch on it.
                ApiException apiException = new ApiException("error code:" + response.getCode() + " descripton: " +(response.getDescription() != null?response.getDescription():""));
                apiException.setSubCode(response.getCode());
                throw apiException;
            }

            // A response with no data still emits one item, a bare Object, instead of null. Calls
            // typed Object, such as quitGroup or deleteGroup, rely on this to get a value.
            if (null == response.getData()) {
                Object data = new Object();
                return (T)data;
            }

            // Throwables from upstream, including the ApiException thrown above, are handed to
            // ErrorHandler.handleError.
            return response.getData();
        }).c((g) ((g<Throwable, b_2>) throwable ->
                c_2.b(ErrorHandler.handleError(throwable)))
        );

    }


    /**
     * The only call built on getTokenRetrofit; all the others use getNormalRetrofit.
     */
    public c_2<Token> getToken(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getTokenRetrofit()
                .a(TokenService.class)
                .login(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }
    /**
     * The same order is used in every call: applySchedulers, then handleResponse, then
     * RetryWithDelay last, so the retry wraps everything above it.
     */
    public c_2<List<InviteGroup>> inviteGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .inviteGroup(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }
    public c_2<Object> memberStatus(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .memberStatus(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }
    public c_2<Object> quitGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .quitGroup(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    public c_2<Object> rejectUser(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .rejectUser(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    /**
     * Unlike most calls here, this one does not pass through applySchedulers.
     */
    public c_2<UsersGroup> usersGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .usersGroup(requestParams.getParams())
                .a(handleResponse())
                .d(new RetryWithDelay());
    }

    /**
     * Does not pass through applySchedulers.
     */
    public c_2<GetGroupUser> getGroupUser(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .getGroupUser(requestParams.getParams())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }
    public c_2<List<ModifyStatus>> modifyStatus(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .modifyStatus(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }
    public c_2<List<ShareCancel>> cancelShare(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .cancelShare(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    /**
     * Does not pass through applySchedulers.
     */
    public c_2<FileList> fileList(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .fileList(requestParams.getParams())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    public c_2<Object> deleteGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .deleteGroup(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }
    public c_2<ModIcon> modIcon(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .modIcon(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    public c_2<Object> modifyGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .modifyGroup(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    public c_2<UsersGroupTotal> usersGroupTotal(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .usersGroupTotal(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    public c_2<Object> transCreater(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .transCreater(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    public c_2<CheckGroup> checkGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .checkGroup(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }
    public c_2<CreateGroup> createGroup(RequestParams requestParams) {
        return RetrofitProvider.getInstance().getNormalRetrofit()
                .a(ShareCircleService.class)
                .createGroup(requestParams.getParams())
                .a(applySchedulers())
                .a(handleResponse())
                .d(new RetryWithDelay());

    }

    /**
     * Holds the single instance for getInstance.
     */
    private static class ShareCircleHolder {
        static ShareCircleApi INSTANCE = new ShareCircleApi();
    }

}
