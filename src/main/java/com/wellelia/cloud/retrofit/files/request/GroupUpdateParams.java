/*
 * Builds the form fields for a partial group update. The user id and group id are always sent.
 * Name, icon and status are sent only when non-empty, so a caller can change one attribute and
 * leave the rest untouched.
 */
package com.wellelia.cloud.retrofit.files.request;

import android.text.TextUtils;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

public class GroupUpdateParams extends BaseParams {

    private int groupId;
    private String name;
    private String icon;
    private String status;
    private String userId ;

    public GroupUpdateParams(int groupId, String name, String icon, String status) {
        super();
        this.userId = AccountPreferences.getInstance().getUserId();
        this.groupId = groupId;
        this.name = name;
        this.icon = icon;
        this.status = status;
    }


    @Override
    public Map<String, Object> getParams() {

        put("user_id", userId);
        put("group_id",groupId);
        // Null and empty strings are treated alike by TextUtils.isEmpty. Passing "" for name
        // therefore omits it, and it cannot be used to clear the name.
        if(!TextUtils.isEmpty(name)){
            put("name",name);
        }
        if(!TextUtils.isEmpty(icon)){
            put("icon",icon);
        }
        if(!TextUtils.isEmpty(status)){
            put("status",status);
        }

        return super.getParams();
    }
}
