/*
 * Builds the form fields that act on a set of group members. The user id is captured at
 * construction, and the group id is sent as a number.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.JsonUtils;

import java.util.Map;

public class GroupMemberIdsParams extends BaseParams {
    private String userId;
    private  int groupId;
    private Object[] memberIds;

    public GroupMemberIdsParams(int groupId, Object[] memberIds) {
        super();
        this.userId = AccountPreferences.getInstance().getUserId();
        this.groupId = groupId;
        this.memberIds = memberIds;
    }


    @Override
    public Map<String, Object> getParams() {

        put("user_id", userId);
        put("group_id",groupId);
        // The member id array is passed to JsonUtils.toJson and sent as one field value named
        // member_id.
        put("member_id",JsonUtils.toJson(memberIds));
        return super.getParams();
    }
}
