/*
 * Base for requests aimed at the paired device: it supplies a default parameter map and reads the
 * device's identity from the stored backup settings. Subclasses call super.getParams() and add
 * their own keys, and pass buildSignature() as the device id in the query.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.retrofit.request.BaseRequest;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class DeviceRequest extends BaseRequest {
    /**
     * Starts every device parameter map with a new HashMap. A null device_id falls back to the
     * stored hardware id, so a caller holding a specific device, as MobileLogin does, passes that
     * device's id instead.
     */
    final Map<String,Object> buildParams(String device_id){
        Map<String,Object> params = new HashMap<>();
        params.put("phoneid", DeviceUtils.getPhoneId());
        params.put("phonetype","android");
        params.put("hardware_id",device_id==null?BackupPreferences.getInstance().getHardwareId():device_id);
        params.put("pub_account",AccountPreferences.getInstance().getUsername());
        return params;
    }

    @Override
    public String getSession() {
        // Any exception while reading the session yields null instead of propagating.
        try {
            return BackupPreferences.getInstance().getUserSession();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getUid() {
        // Both identity values come from the stored device: uid is its pubkey here, and getAccount
        // returns its prikey.
        return BackupPreferences.getInstance().getDevice().pubkey;
    }

    @Override
    public String getAccount() {
        return BackupPreferences.getInstance().getDevice().prikey;
    }

    @Override
    protected Map<String, Object> getParams() {
        return buildParams(null);
    }

    /**
     * Returns the stored device's hardware_id; subclasses send it as the dveid query value.
     */
    protected String buildSignature(){
        return BackupPreferences.getInstance().getDevice().hardware_id;
    }
}
