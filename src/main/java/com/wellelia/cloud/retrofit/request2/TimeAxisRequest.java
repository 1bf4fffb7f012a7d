/*
 * Builds the parameters that group a category along a time axis. buildCommonParams turns the
 * numeric mode into a day, month or year label and adds the path only when it is neither null nor
 * the root. It then returns the inherited builder's map. The getters supply the hardware id, the
 * fixed "timeaxis" label and the two stored keys.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.retrofit.params.SignedBaseParams;

import java.util.Map;

public class TimeAxisRequest extends SignedBaseParams {

    private int category;
    /**
     * 1--按天;2--按月;3--按年
     */
    private int mode;
    private String path;
    private String hardwareId;
    private String pubKey;
    private String priKey;

    public TimeAxisRequest(String hardwareId,String pubKey,String priKey,int category, int mode,String path) {
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
        this.category = category;
        this.mode = mode;
        this.path = path;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        put("category", category);
        String modeStr;
        // Mode 1 gives "day" and mode 2 gives "month". Every other value, such as 0 or 4, falls
        // through to "year".
        if(mode == 1) {
            modeStr = "day";
        } else if(mode == 2) {
            modeStr = "month";
        } else {
            modeStr = "year";
        }
        put("mode", modeStr);
        // As in TimeAxisListRequest, a null path and the root are both left out.
        if(path != null && !"/".equals(path)) {
            put("path", path);
        }
        put("hardware_id",hardwareId);
        return super.buildCommonParams();
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "timeaxis";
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
