/*
 * Builds the parameters for a single path: buildCommonParams stages the hardware id and path and
 * returns the inherited builder's map, while the getters supply the hardware id, the fixed
 * "fileInfo" label and the two stored keys.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.retrofit.params.SignedBaseParams;

import java.util.Map;

public class FileInfoRequest extends SignedBaseParams {

    String hardwareId;
    String path;
    String pubKey;
    String priKey;

    public FileInfoRequest(String hardwareId, String pubKey,String priKey,String path) {
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
        this.path = path;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        put("hardware_id",hardwareId);
        // The path is sent as given, even "/" or null, unlike the listing requests that leave out
        // the root.
        put("path",path);
        return super.buildCommonParams();
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "fileInfo";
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
