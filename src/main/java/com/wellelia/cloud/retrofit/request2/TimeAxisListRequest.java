/*
 * Builds the parameters for one page of entries under a time axis. buildCommonParams stages the
 * category, the optional time axis, fixed 300-entry paging, the path unless it is null or the
 * root, and the hardware id, then returns the inherited builder's map. The getters supply the
 * hardware id, the fixed "timeaxis_list" label and the two stored keys.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.retrofit.params.SignedBaseParams;

import java.util.Map;

public class TimeAxisListRequest extends SignedBaseParams {

    private int category;
    private String timeaxis;
    private String path;
    private int page;
    private String hardwareId;
    private String pubKey;
    private String priKey;

    public TimeAxisListRequest(String hardwareId,String pubKey,String priKey,int category, String timeaxis,String path, int page) {
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
        this.category = category;
        this.timeaxis = timeaxis;
        this.path = path;
        this.page = page;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        put("category", category);
        // A null time axis is left out rather than sent as null.
        if(timeaxis != null) {
            put("timeaxis", timeaxis);
        }
        put("page", page);
        put("page_size", 300);
        // Both null and "/" send no path, so either means the whole space.
        if(path != null && !"/".equals(path)) {
            put("path", path);
        }
        put("hardware_id", hardwareId);
        return super.buildCommonParams();
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "timeaxis_list";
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
