/*
 * Builds the form fields holding the current user id and a numeric group id. The user id is read
 * from AccountPreferences at construction, and BaseParams adds the token when one is stored.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

public class GroupIdParams extends BaseParams {

    private  String userId;
    private  int groupId;

    public GroupIdParams(int groupId) {
        super();
        this.groupId = groupId;
        this.userId = AccountPreferences.getInstance().getUserId();
    }


    @Override
    public Map<String, Object> getParams() {
        put("user_id", userId);
        put("group_id", groupId);

        return super.getParams();
    }
}
