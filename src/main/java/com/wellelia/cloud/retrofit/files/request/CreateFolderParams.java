/*
 * Builds the form fields for creating a folder. It sends the user id, the given name and the
 * literal string "null" as type, then BaseParams appends the token.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

/**
 * 创建文件夹
 *
 */

public class CreateFolderParams extends BaseParams {

    private String userId;

    private String name;

    public CreateFolderParams(String name) {
        super();
        // The user id is read once here, so later account changes do not affect this instance.
        this.userId =  AccountPreferences.getInstance().getUserId();
        this.name = name;
    }


    @Override
    public Map<String, Object> getParams() {
        put("user_id", userId);
        put("name", name);
        put("type", "null");
        return super.getParams();
    }
}
