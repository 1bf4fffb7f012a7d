/*
 * Sends the user id, read from AccountPreferences when constructed, and the numeric group id. The
 * token is added by BaseParams.getParams when present.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

public class GroupListParams extends BaseParams {

    private  String userId ;
    private  int groupId;


    public GroupListParams( int groupId) {
        super();

        this.userId = AccountPreferences.getInstance().getUserId();
        this.groupId = groupId;
    }


    @Override
    public Map<String, Object> getParams() {
        put("user_id", userId);
        put("group_id", groupId);

        return super.getParams();
    }
}
