/*
 * Base for form parameter builders. Subclasses fill one HashMap through put and then call
 * super.getParams, which adds the token last and returns that map.
 */
package com.wellelia.cloud.retrofit.params;

import android.text.TextUtils;

import com.wellelia.cloud.retrofit.client.RequestParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.HashMap;
import java.util.Map;

public class BaseParams implements RequestParams {

    /**
     * This is the default page size that subclasses send when no size is given.
     */
    protected final  int pageSize = 300;
    private Map<String, Object> params ;

    public BaseParams() {
        params = new HashMap<>();
    }

    @Override
    public Map<String, Object> getParams() {

        String token = AccountPreferences.getInstance().getShareCircleToken();
        if(!TextUtils.isEmpty(token)){
            put("token",token);
        }
        // The live map is returned. Repeated getParams calls overwrite the same keys rather than
        // adding duplicates.
        return params;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

}
