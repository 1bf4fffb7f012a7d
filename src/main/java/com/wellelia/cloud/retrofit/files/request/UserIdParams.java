/*
 * Sends only the caller-supplied user id, plus the token that BaseParams adds when one is stored.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;

import java.util.Map;

/**
 * 用户id接口
 */

public class UserIdParams extends BaseParams {

    private String userId;


    public UserIdParams(String userId) {
        super();
        this.userId = userId;
    }


    @Override
    public Map<String, Object> getParams() {

        put("user_id", userId);

        return super.getParams();
    }
}
