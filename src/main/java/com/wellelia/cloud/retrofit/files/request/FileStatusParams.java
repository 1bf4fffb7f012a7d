/*
 * Builds the form fields for a file status change: the user id, the file ids as one field and an
 * integer status. BaseParams then adds the token.
 */
package com.wellelia.cloud.retrofit.files.request;

import com.wellelia.cloud.retrofit.params.BaseParams;
import com.wellelia.cloud.util.JsonUtils;

import java.util.List;
import java.util.Map;

/**
 * 修改文件状态
 */

public class FileStatusParams extends BaseParams {
    private String userId;
    private List<Integer> fileIds;
    private int status;

    public FileStatusParams(String userId, List<Integer> fileIds, int status) {
        super();
        this.userId = userId;
        this.fileIds = fileIds;
        this.status = status;
    }


    @Override
    public Map<String, Object> getParams() {
        put("user_id", userId);
        // The whole list becomes a single field value through JsonUtils.toJson, not one field per
        // id.
        put("file_id", JsonUtils.toJson(fileIds));
        put("status",status);

        return super.getParams();
    }
}
