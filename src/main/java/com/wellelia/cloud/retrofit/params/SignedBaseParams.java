/*
 * Abstract builder for signed requests. toParams first fills the common fields through
 * buildCommonParams, which runs inside signature. It signs them with RequestSigner.encode, passing
 * the subclass's device id, channel and nonce. It returns a separate headers map holding the
 * version and the signature, not the parameter map.
 */
package com.wellelia.cloud.retrofit.params;

import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.RequestSigner;

import java.util.HashMap;
import java.util.Map;

public abstract class SignedBaseParams implements SignedParamSource {

    private Map<String, Object> headers;
    private Map<String, Object> params;

    public SignedBaseParams() {

        headers = new HashMap<>();
        params = new HashMap<>();
    }

    private String signature() {
        // The common fields are rebuilt on every call, so any values added through put before
        // toParams are part of the signed map.
        String hanzhuan = RequestSigner.encode(getDeviceId(), buildCommonParams(), getChannel(), getNonce());

        return hanzhuan;
    }

    @Override
    public Map<String, Object> toParams() {


        headers.put("v", "1.0.0.0");
        // The "_r" value depends on the current account preferences, because buildCommonParams
        // reads them each time.
        headers.put("_r", signature());

        return headers;
    }

    public void put(String key, Object value) {

        params.put(key, value);
    }

    public Map<String, Object> buildCommonParams() {

        // These keys overwrite any same-named values a caller put earlier.
        put("is_share", "1");
        put("phoneid", DeviceUtils.getPhoneId());
        put("phonetype", "android");
        put("pub_account", AccountPreferences.getInstance().getUsername());
        put("session", BackupPreferences.getInstance().getUserSession());
        put("uid", AccountPreferences.getInstance().getUserId());
        put("token", AccountPreferences.getInstance().getShareCircleToken());

        return params;
    }


}
