/*
 * Builds parameters both for starting a batched delete and for polling or cancelling one. The
 * start constructor turns the chosen files into a JSON list of type and path entries relative to
 * the given folder and records the batch numbers. The other constructor leaves the list null and
 * carries an operation code. buildCommonParams uses that code to send either the list or a check
 * value, adds only the optional fields that were set, and finishes with the inherited builder.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.OperationalFile;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.params.SignedBaseParams;
import com.wellelia.cloud.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteRequest extends SignedBaseParams {

    private String path;
    private String fileList;
    private String uuid;
    private int operation;
    private int batch;
    private int totalBatch;
    private String hardwareId;
    private String pubKey;
    private String priKey;

    /**
     * 查询删除进度的构造函数
     */
    public DeleteRequest(String hardwareId,String pubKey,String priKey,String path, String uuid, int operation) {
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
        this.path = path;
        this.fileList = null;
        this.uuid = uuid;
        this.operation = operation;
        // These sentinels, batch -1 and totalBatch 0, make buildCommonParams leave out both batch
        // keys.
        this.batch = -1;
        this.totalBatch = 0;
    }

    /**
     * 开始删除的构造函数
     */
    public DeleteRequest(String hardwareId,String pubKey,String priKey,String path, List<GetFileList.CloudFileBean> fileList, String uuid, int batch, int totalBatch) {
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
        this.path = path;
        // Path is assigned first because buildFileList reads this.path while converting the list.
        this.fileList = buildFileList(fileList);
        this.uuid = uuid;
        // Operation 0 makes buildCommonParams send the converted file list under "list".
        this.operation = 0;
        this.batch = batch;
        this.totalBatch = totalBatch;
    }

    private String buildFileList(List<GetFileList.CloudFileBean> fileList) {
        List<OperationalFile> list = new ArrayList<>();
        // A null list is skipped, so the result is the JSON of an empty list.
        if(fileList != null) {
            for (GetFileList.CloudFileBean bean : fileList) {
                OperationalFile file;
                if(this.path != null) {
                    // The folder prefix is cut off by length. With path "/docs" and full path
                    // "/docs/a" the result is "/a". With path "/docs/" the result is "a", which
                    // the next step turns into "/a". Every full path must be at least as long as
                    // path, or substring throws.
                    String relativePath = bean.getFullPath().substring(path.length());
                    if(!relativePath.startsWith("/")) {
                        relativePath = "/" + relativePath;
                    }
                    // Folders send their relative path, while files inside the folder send only
                    // their name.
                    if(MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.folder) {
                        file = new OperationalFile("folder", relativePath);
                    } else {
                        file = new OperationalFile("file", bean.getName());
                    }
                } else {
                    // When there is no folder, each entry is sent by its full path with the type
                    // "file".
                    file = new OperationalFile("file", bean.getFullPath());
                }
                list.add(file);
            }
        }
        return JsonUtils.toJson(list);
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        put("uuid", uuid);
        // Operation 0 sends the file list under "list". Any other operation sends key "check": 1
        // gives "percent", and every other value gives "cancel", so operation 2 sends
        // check=cancel.
        put(operation == 0?"list":"check", operation == 0?fileList:(operation == 1?"percent":"cancel"));
        if(path != null) {
            put("path", this.path);
        }
        if(batch != -1) {
            put("batch", batch);
        }
        if(totalBatch != 0) {
            put("total_batch",totalBatch);
        }
        put("hardware_id", hardwareId);
        Map<String, Object> map =  super.buildCommonParams();

        return map;
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "pathDelete";
    }

    @Override
    public String getChannel() {
        return pubKey;
    }

    @Override
    public String getNonce() {
        return priKey;
    }
}
