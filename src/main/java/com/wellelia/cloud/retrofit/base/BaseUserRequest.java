/*
 * Adds the sending phone's id and type to the params of BaseRequest for every cloud account
 * request below.
 */
package com.wellelia.cloud.retrofit.base;

import com.wellelia.cloud.retrofit.request.BaseRequest;
import com.wellelia.cloud.util.DeviceUtils;

import java.util.Map;

/**
 * A request to the cloud account server (apps/user.html and its siblings). Its {@code _r} value is
 * packed with the app's default key, and its params start with the phone that sends it, as the
 * box's requests do.
 */
public abstract class BaseUserRequest extends BaseRequest {

    @Override
    protected Map<String, Object> getParams() {
        // super runs first, then the phone entries. Subclasses call this before adding their own,
        // so a subclass key of the same name would replace these.
        Map<String, Object> params = super.getParams();
        params.put("phoneid", DeviceUtils.getPhoneId());
        params.put("phonetype", "android");
        return params;
    }
}
