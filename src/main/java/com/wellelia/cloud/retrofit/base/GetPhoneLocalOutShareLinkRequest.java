package com.wellelia.cloud.retrofit.base;

import a.c.t;

import com.wellelia.cloud.domain.ShareLocalFileBean;
import com.wellelia.cloud.domain.share.ShareLocalFileRequestBean;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.c_2;

import java.util.List;
import java.util.Map;

public class GetPhoneLocalOutShareLinkRequest extends BaseUserRequest {

    private int shareType;
    private String shareTo;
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
    protected c_2 buildRequest(a.n retrofit) {
        ShareLinkApi api = retrofit.a(ShareLinkApi.class);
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
        params.put("lists", shareFiles);
        return params;
    }

    private interface ShareLinkApi {
        @a.c.o(a = "apps/OutShare.html")
        c_2<BaseResponse<ShareLocalFileBean>> send(
                @t(a = "v") String version, @t(a = "_r") String signature);
    }
}
