/*
 * Builds the parameters that rename one path: buildCommonParams stages the current path, the new
 * name and the hardware id, then returns the inherited builder's map. The getters supply the
 * hardware id, the fixed "pathRname" label and the two stored keys.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.retrofit.params.SignedBaseParams;

import java.util.Map;

public class RenameRequest extends SignedBaseParams {

    private String path;
    private String renameTo;
    private String hardwareId;
    private String pubKey;
    private String priKey;

    public RenameRequest(String hardwareId,String pubKey,String priKey,String path, String renameTo) {
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
        this.path = path;
        this.renameTo = renameTo;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        put("path", this.path);
        // The key is exactly "rname_to", and the value is whatever the caller passed, including
        // null.
        put("rname_to", this.renameTo);
        put("hardware_id",hardwareId);
        return super.buildCommonParams();
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "pathRname";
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
