/*
 * Builds the form fields for moving a group. It sends the current user id, captured at
 * construction, the group id and the target new_id, then adds the token.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

/**
 * 移动群组
 */

public class GroupMoveParams extends BaseParams {

    private String userId;
    private int groupId;
    private  int newId;

    public GroupMoveParams(int groupId,  int newId) {
        super();
        this.userId = AccountPreferences.getInstance().getUserId();
        this.groupId = groupId;
        this.newId = newId;
    }

    @Override
    public Map<String, Object> getParams() {

        put("user_id", userId);
        put("group_id",groupId);
        put("new_id",newId);


        return super.getParams();
    }
}
