/*
 * Builds the form fields for a member status change. Every value is a string supplied by the
 * caller, including the user id, which is not read from AccountPreferences here.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;

import java.util.Map;

/**
 * 成员状态
 */

public class GroupMemberStatusParams extends BaseParams {
    private String userId;
    private String groupId;
    private String memberId;
    private String status;

    public GroupMemberStatusParams(String userId,String groupId, String memberId, String status) {
        super();
        this.userId = userId;
        this.groupId = groupId;
        this.memberId = memberId;
        this.status = status;
    }


    @Override
    public Map<String, Object> getParams() {

        put("user_id", userId);
        put("group_id",groupId);
        put("member_id",memberId);
        // The status is forwarded as given, with no empty check.
        put("status",status);

        return super.getParams();
    }
}
