/*
 * Builds the form fields for a page of group entries. The two-argument constructor uses the
 * inherited pageSize of 300, and the three-argument one takes a caller-chosen page size.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

/**
 * 群组分页
 */

public class GroupPageParams extends BaseParams {

    private int groupId;
    private int page;

    private int pageSize3;

    private String userId;

    public GroupPageParams(int groupId, int page) {
        super();
        this.userId = AccountPreferences.getInstance().getUserId();
        this.groupId = groupId;
        this.page = page;
        // Here pageSize refers to the inherited constant, so GroupPageParams(5, 2) sends page=2
        // and page_size=300.
        this.pageSize3 = pageSize;

    }

    /**
     * The pageSize parameter shadows the inherited field, so the caller's value is stored
     * unchanged.
     */
    public GroupPageParams(int groupId, int page, int pageSize) {
        super();
        this.userId = AccountPreferences.getInstance().getUserId();
        this.groupId = groupId;
        this.page = page;
        this.pageSize3 = pageSize;
    }


    @Override
    public Map<String, Object> getParams() {

        put("user_id", userId);
        put("group_id", groupId);
        put("page", page);
        put("page_size", pageSize3);
        return super.getParams();
    }
}
