/*
 * Builds the form fields for a page of user-level results, with the user id captured at
 * construction.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

public class UserPageParams extends BaseParams {

    private   int page;

    private   int pageSize4;

    private String userId;

    public UserPageParams(int page) {
        super();
        this.userId = AccountPreferences.getInstance().getUserId();

        this.page = page;
        // The -1 marks no custom size, so getParams falls back to the inherited 300. For example,
        // UserPageParams(3) sends page=3 and page_size=300.
        this.pageSize4 = -1;

    }


    @Override
    public Map<String, Object> getParams() {
        put("user_id", userId);

        put("page", page);
        put("page_size", pageSize4 <= 0?this.pageSize:pageSize4);

        return super.getParams();
    }
}
