/*
 * Builds the form fields for sharing files. It sends the caller's user id and the file id list,
 * then adds the token.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.util.JsonUtils;

import java.util.List;
import java.util.Map;

/**
 * 分享文件
 */

public class ShareFilesParams extends BaseParams {

    private String userId;
    private List<Integer> fileIds;

    public ShareFilesParams(String userId, List<Integer> fileIds) {
        super();
        this.userId = userId;
        this.fileIds = fileIds;
    }


    @Override
    public Map<String, Object> getParams() {
        put("user_id", userId);
        // The list is sent as one field value produced by JsonUtils.toJson.
        put("file_id", JsonUtils.toJson(fileIds));
        return super.getParams();
    }
}
