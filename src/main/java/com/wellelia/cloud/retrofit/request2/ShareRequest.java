/*
 * Builds the parameters that share files to a group. Unlike the other requests, it stores no
 * device credentials. Each getter reads the hardware id and the device keys from BackupPreferences
 * at the moment it is called. buildCommonParams serializes the share list to JSON and removes one
 * key from the inherited builder's result.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.domain.sharecircle.Share;
import com.wellelia.cloud.retrofit.params.SignedBaseParams;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.JsonUtils;

import java.util.List;
import java.util.Map;

public class ShareRequest extends SignedBaseParams {

    private String groupId;
    private List<Share> shares;

    public ShareRequest(String groupId, List<Share> shares) {
        this.groupId = groupId;
        this.shares = shares;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        // The hardware id comes from getAppKey, so it always matches the value the getter reports.
        put("hardware_id", getAppKey());
        put("group_id", groupId);
        put("file_list", JsonUtils.toJson(shares));
        Map<String, Object> map =  super.buildCommonParams();
        // The inherited builder's map is edited after it returns, so "is_share" is not part of
        // this request.
        map.remove("is_share");
        return map;
    }

    @Override
    public String getAppKey() {
        return BackupPreferences.getInstance().getHardwareId();
    }

    @Override
    public String getDeviceId() {
        return "share";
    }

    @Override
    public String getChannel() {
        // getDevice() must return a device here, or reading pubkey throws NullPointerException.
        return BackupPreferences.getInstance().getDevice().pubkey;
    }

    @Override
    public String getNonce() {
        return BackupPreferences.getInstance().getDevice().prikey;
    }
}
