/*
 * Gives screens one default reaction to every outcome of a request, so a subclass only has to
 * write onSuccess. Each default passes on to a second method that can also be overridden before it
 * reaches the shared toast code in UiUtil. A screen that overrides the first method of a pair cuts
 * off the second one and the toast, unless it calls super.
 */
package com.wellelia.cloud.retrofit.callback;

import android.text.TextUtils;

import com.wellelia.cloud.R;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.UiUtil;

/**
 * What a screen hands to RetrofitClient with a request. All methods run on the main thread, in
 * this order: {@link #onStart()} as the request is sent; then {@link #onSuccess} for a reply with
 * code 0, {@link #onFailure(int, String)} for a reply with another code, or
 * {@link #onError(Throwable)} when no usable reply came; and last {@link #onFinish()} when the
 * request has ended either way.
 * <p>
 * The code names each failure twice: {@code onFailure(int, String)} passes on to
 * {@code onError(int, String)}, and {@code onError(Throwable)} to {@code onFailure(Throwable)}, so
 * a screen may override either name. Unless a screen overrides them, a failure shows its message
 * as a toast and an error shows its message (or "network error") as a toast; {@code onFinish()}
 * passes on to {@link #onComplete()}.
 */
public abstract class BaseCallback<T extends BaseResponse> {

    /**
     * Called when the request is sent.
     */
    public void onStart() {
    }

    public abstract void onSuccess(T response);

    /**
     * The reply's code was not 0.
     */
    public void onFailure(int code, String message) {
        onError(code, message);
    }

    public void onError(int code, String message) {
        // A null or empty message shows nothing, so a reply without a description fails with
        // nothing shown on screen.
        if (!TextUtils.isEmpty(message)) {
            UiUtil.showShortToast(message);
        }
    }

    /**
     * No reply, or one that could not be read.
     */
    public void onError(Throwable throwable) {
        onFailure(throwable);
    }

    public void onFailure(Throwable throwable) {
        // All three conditions must hold for the exception's own text to show. A login error from
        // BaseRequest (flags 2) shows its description, and a transport error such as a timeout
        // (flags 6) shows its own message. Any other Throwable, or an ApiException whose message
        // is null (code 4 can have one), falls back to the generic network-error text.
        if (throwable instanceof ApiException && ((ApiException) throwable).shouldShowToast()
                && !TextUtils.isEmpty(throwable.getMessage())) {
            UiUtil.showShortToast(throwable.getMessage());
        } else {
            UiUtil.showShortToastRes(R.string.network_error);
        }
    }

    /**
     * Called after the request has ended, whatever the outcome.
     */
    public void onFinish() {
        // Overriding onFinish without calling super skips onComplete.
        onComplete();
    }

    public void onComplete() {
    }
}
