/*
 * Builds the form fields for a file list request. The sort order is read from AccountPreferences
 * on each getParams call, so a changed setting applies to the next call on the same instance.
 * Empty page, keyword and type are left out, and an empty page size falls back to "300".
 */
package com.wellelia.cloud.retrofit.files.request;

import android.text.TextUtils;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

/**
 * 文件列表
 */

public class FileListParams extends BaseParams {

    private String userId;
    private String groupId;
    private String page;
    private String pageSize2;
    private String mediaFlag;
    private String typeFlag;
    private String keyword;
    private String type;
    /**
     * Set only inside getParams, from the sort setting in effect at that moment.
     */
    private String orderField;
    private String orderDirection;

    public FileListParams(String userId, String groupId, String page, String pageSize, String mediaFlag,String typeFlag, String keyword,String type) {
        super();
        this.userId = userId;
        this.groupId = groupId;
        this.page = page;
        this.pageSize2 = pageSize;
        this.mediaFlag = mediaFlag;
        this.typeFlag = typeFlag;
        this.keyword = keyword;
        this.type = type;
    }


    @Override
    public Map<String, Object> getParams() {

        // 按设置中的排序方式决定排序字段和方向
        switch (AccountPreferences.getInstance().getFileSortBy()) {
            // The sort values map as follows: 12290 gives name desc, 12291 gives add_time asc,
            // 12292 gives add_time desc, and any other value gives name asc.
            case 12290:
                orderField = "name";
                orderDirection = "desc";
                break;
            case 12291:
                orderField = "add_time";
                orderDirection = "asc";
                break;
            case 12292:
                orderField = "add_time";
                orderDirection = "desc";
                break;
            default:
                orderField ="name";
                orderDirection = "asc";
                break;
        }
        put("user_id", userId);
        put("group_id", groupId);
        if (!TextUtils.isEmpty(page)) {
            put("page", page);
        }
        // A null or empty page size sends "300". For example, new FileListParams(u, g, "1", "",
        // ...) sends page=1 and page_size=300.
        put("page_size", TextUtils.isEmpty(pageSize2)? "300":pageSize2);
        put("order",orderField);
        put("order_type",orderDirection);
        if(!TextUtils.isEmpty(keyword)){
            put("keyword", keyword);
        }
        // The type value is sent only when typeFlag is non-empty, whatever type itself holds.
        if(!TextUtils.isEmpty(typeFlag)){
            put("type", type);
        }
        return super.getParams();
    }
}
