/*
 * Sends a caller-supplied user id and group id, both as strings. BaseParams appends the stored
 * token when it is non-empty.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;

import java.util.Map;

/**
 * 群组与用户id
 */

public class GroupUserParams extends BaseParams {

    private String userId;
    private String groupId;

    public GroupUserParams(String userId, String groupId) {
        super();
        this.userId = userId;
        this.groupId = groupId;
    }


    @Override
    public Map<String, Object> getParams() {
        put("user_id", userId);
        put("group_id", groupId);

        return super.getParams();
    }
}
