/*
 * Builds the form fields for inviting users into a group. It sends the current user id, read at
 * construction, the group id and the invitee ids.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.JsonUtils;

import java.util.Map;

/**
 * 邀请成员
 */

public class GroupInviteParams extends BaseParams {

    private String userId;
    private  int groupId;
    private  Object[] inviteIds;

    public GroupInviteParams(int groupId, Object[] inviteIds) {
        super();
        this.userId = AccountPreferences.getInstance().getUserId();

        this.groupId = groupId;
        this.inviteIds = inviteIds;
    }

    @Override
    public Map<String, Object> getParams() {

        put("user_id", userId);
        put("group_id", groupId);
        // The invitee array is passed to JsonUtils.toJson and sent as one field value named
        // invite_id.
        put("invite_id",JsonUtils.toJson(inviteIds));

        return super.getParams();
    }
}
