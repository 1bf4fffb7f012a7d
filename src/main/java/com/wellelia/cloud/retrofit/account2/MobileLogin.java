/*
 * Logs the phone into a specific device. The device and the network mode are given at
 * construction, and every identity value comes from that device object rather than the stored
 * backup device. buildRequest puts the device id, task, local ip, network mode, version and
 * display name into the query. getParams builds the credential map from the account settings. The
 * session lookup is overridden to return null, and the response is an ArsCloudSessionBean.
 */
package com.wellelia.cloud.retrofit.account2;

import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.Md5Util;

import java.util.Map;

import io.reactivex.Flowable;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class MobileLogin extends DeviceRequest {
    /**
     * Fixed value sent as the task query field.
     */
    private final String task = "login";
    private final boolean wired;
    /**
     * The device is read in buildRequest, getUid, getAccount and getParams, so it must be non-null
     * before any of them runs.
     */
    private DeviceBean.Device device;

    public MobileLogin(DeviceBean.Device device, boolean wired){
        this.device = device;
        this.wired = wired;
    }

    @Override
    protected String getMethod() {
        return "mobile_login";
    }

    @Override
    public Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        // netmod is wire when wired is true and 4g otherwise. devname prefers user_device_name and
        // falls back to alias only when that is null, so an empty name is still sent.
        return retrofit.create(MobileLoginApi.class)
                .send(device.hardware_id,task,device.inip,wired?"wire":"4g","1.0.0.0",device.user_device_name == null ? device.alias : device.user_device_name,getSignature());
    }

    @Override
    public String getSession() {
        // Replaces DeviceRequest's stored-session lookup with null for this request.
        return null;
    }

    @Override
    public String getUid() {
        // uid and account come from the given device's pubkey and prikey, not from the stored
        // backup device.
        return device.pubkey;
    }

    @Override
    public String getAccount() {
        return device.prikey;
    }

    @Override
    protected Map<String, Object> getParams() {
        // Passing the device's hardware_id stops buildParams from falling back to the stored
        // hardware id.
        Map<String, Object> params = buildParams(device.hardware_id);
        params.put("account", AccountPreferences.getInstance().getUsername());
        params.put("uid",AccountPreferences.getInstance().getUserId());
        params.put("session_id",AccountPreferences.getInstance().getArsSession());
        // The stored password is sent in two forms: its MD5 hash as passwd, and the
        // AesCrypto.encrypt output as samba_pwd.
        params.put("passwd", Md5Util.md5(AccountPreferences.getInstance().getPassword()));
        params.put("samba_pwd", AesCrypto.encrypt(AccountPreferences.getInstance().getPassword()));
        params.put("phone_name", DeviceInfo.getPhoneName());
        return params;
    }


    private interface MobileLoginApi {
        /**
         * This path has no leading slash, so Retrofit resolves it against the base URL's path,
         * while the slash-led paths of the other requests resolve from the host root.
         */
        @GET("app/user.html")
        Flowable<BaseResponse<ArsCloudSessionBean>> send(
                @Query("dveid") String dveid,
                @Query("task") String task,
                @Query("localip")String localip,
                @Query("netmod")String netmod,
                @Query("v") String version,
                @Query("devname")String devname,
                @Query("_r")String signature);
    }
}
