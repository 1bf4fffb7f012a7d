/*
 * Requests an outward share link for local phone files via getPhoneLocalOutShareLink at
 * apps/OutShare.html. The share type, recipient and file list are fixed at construction. getParams
 * adds them together with the current account, user id and session from AccountPreferences.
 * buildRequest sends a POST whose declared parameters are only the version and getSignature(),
 * with no body argument.
 */
package com.wellelia.cloud.retrofit.base;

import retrofit2.http.Query;

import com.wellelia.cloud.domain.ShareLocalFileBean;
import com.wellelia.cloud.domain.share.ShareLocalFileRequestBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

public class GetPhoneLocalOutShareLinkRequest extends BaseUserRequest {

    private int shareType;
    private String shareTo;
    /**
     * The list reference is stored as passed, so any change the caller makes to it before
     * getParams runs shows up in the "lists" value.
     */
    private List<ShareLocalFileRequestBean> shareFiles;

    public GetPhoneLocalOutShareLinkRequest(int shareType, String shareTo, List<ShareLocalFileRequestBean> shareFiles) {
        this.shareType = shareType;
        this.shareTo = shareTo;
        this.shareFiles = shareFiles;
    }

    @Override
    protected String getMethod() {
        return "getPhoneLocalOutShareLink";
    }

    @Override
    protected Flowable buildRequest(retrofit2.Retrofit retrofit) {
        ShareLinkApi api = retrofit.create(ShareLinkApi.class);
        return api.send("1.0.0.0", getSignature());
    }

    @Override
    protected Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid", AccountPreferences.getInstance().getUserId());
        params.put("session", AccountPreferences.getInstance().getArsSession());
        params.put("stype", shareType);
        params.put("share_to", shareTo);
        // The List object itself is placed in the map; converting it to text is left to whatever
        // reads getParams.
        params.put("lists", shareFiles);
        return params;
    }

    private interface ShareLinkApi {
        /**
         * Unlike the user.html requests, this one is declared as POST and its response is typed as
         * ShareLocalFileBean.
         */
        @retrofit2.http.POST(value = "apps/OutShare.html")
        Flowable<BaseResponse<ShareLocalFileBean>> send(
                @Query(value = "v") String version, @Query(value = "_r") String signature);
    }
}
