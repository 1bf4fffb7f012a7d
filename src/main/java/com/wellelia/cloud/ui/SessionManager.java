/*
 * Keeps the local account and device records in step with the server's login response and starts
 * the chat login. saveAccount stores the user as a CcsUser, then hands the device list to
 * saveDevices, which maps each Device to a PcsInfo record. It then calls loginChat, which reads
 * the stored user back to get its chat name and session. toDevice performs the reverse mapping,
 * from a stored PcsInfo to the server's Device shape, and every method is static with no state of
 * its own.
 */
package com.wellelia.cloud.ui;

import com.wellelia.cloud.cache.db.CcsUser;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.cache.db.dao.RecordRepository;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.Logger2;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.helpdesk.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    /** 根据服务器端的格式构造对象 */
    public static DeviceBean.Device toDevice(PcsInfo pcs_info) {

        // The arguments are positional, so their order must match the Device constructor exactly;
        // swapping two arguments of the same type would compile silently and store values in the
        // wrong fields.
        DeviceBean.Device d = new DeviceBean.Device(pcs_info.getId(),
                pcs_info.getHardwareId(),
                pcs_info.getAlias(),
                pcs_info.getDomain(),
                pcs_info.getDeviceOwner(),
                pcs_info.getDeviceGrantee(),
                pcs_info.getIp(),
                pcs_info.getPort(),
                pcs_info.getInip(),
                pcs_info.getLoip(),
                pcs_info.getLoport(),
                pcs_info.getSysinfo(),
                pcs_info.getProcessor(),
                pcs_info.getDevType(),
                pcs_info.getIsForbidden(),
                pcs_info.getMac(),
                pcs_info.getHardwareVersion(),
                pcs_info.getOcloudVersion(),
                pcs_info.getPubkey(),
                pcs_info.getPrikey(),
                pcs_info.getKeyVersion(),
                pcs_info.getRegTime(),
                pcs_info.getUpTime(),
                pcs_info.getUserDeviceName(),
                pcs_info.getUserName(),
                pcs_info.getUserIsAdmin(),
                pcs_info.getUserIsForbidden());

        return d;
    }


    public static void loginChat() {

        CcsUserStore ccsUserStore = new CcsUserStore();
        // The user is looked up by the name held in AccountPreferences, not by a parameter, so the
        // record saved by saveAccount is found only when that preference names the same account.
        CcsUser ccsUser = ccsUserStore.getCcsUser(AccountPreferences.getInstance().getUsername());

        /** 环信登陆*/
        String userName = ccsUser.getHxUserName();
        String userSession = ccsUser.getHxUserSession();
        System.currentTimeMillis();

        // The chat manager receives the user name before login starts, so the name is already set
        // when onSuccess calls syncFriends.
        ServiceChatManager.getInstance().setUserName(userName);
        ChatClient.getInstance().login(userName, userSession, new Callback() {
            @Override
            public void onSuccess() {
                // Friends are synced only after a successful login; on failure only the error text
                // is logged and the login is not retried.
                ServiceChatManager.getInstance().syncFriends();
                Logger2.d("环信登录成功了------------------");
            }

            @Override
            public void onError(int code, String errpr) {
                Logger2.d("环信登录失败了---------------" + errpr);
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /** 保存用户账户
     *      hxUserName 环信用户名
     *      hxUserSession 环信SessionID*/
    public static void saveAccount(DeviceBean deviceBean, String password) {
        // The password argument is stored in the CcsUser record together with
        // deviceBean.user_session and the chat name and session fields from userinfo.
        CcsUserStore ccsUserStore = new CcsUserStore();
        DeviceBean.User userinfo = deviceBean.userinfo;
        CcsUser ccsUser = new CcsUser(userinfo.username,
                password,
                userinfo.avatar,
                userinfo.default_storage_id,
                userinfo.nickname,
                userinfo.reg_time,
                deviceBean.user_session,
                userinfo.sex,
                userinfo.id,
                userinfo.my_username,
                userinfo.my_usersession);
        ccsUserStore.saveCcsUser(ccsUser);

        // The user is saved before loginChat runs because loginChat reads it back from
        // CcsUserStore rather than taking it as an argument.
        saveDevices(deviceBean.devicelist, userinfo.username);

        /* 登录环信 */
        loginChat();
    }

    public static void saveDevices(List<DeviceBean.Device> deviceList, String cloudAccount) {

        // A null list returns before the repository is created, leaving the stored device records
        // untouched, while an empty list still reaches updateRecords with no entries.
        if (deviceList == null) {
            return;
        }
        RecordRepository recordRepository = new RecordRepository();
        List<PcsInfo> pcsInfoList = new ArrayList<PcsInfo>();

        for (DeviceBean.Device device : deviceList) {
            // device.user_name fills the first argument as well as the later user-name slot, and
            // the second argument is always null.
            PcsInfo pcsInfo = new PcsInfo(device.user_name,
                    null,
                    device.id,
                    device.hardware_id,
                    device.alias,
                    device.domain,
                    device.device_owner,
                    device.device_grantee,
                    device.ip,
                    device.port,
                    device.inip,
                    device.loip,
                    device.loport,
                    device.sysinfo,
                    device.processor,
                    device.dev_type,
                    device.is_forbidden,
                    device.mac,
                    device.hardware_version,
                    device.ocloud_version,
                    device.pubkey,
                    device.prikey,
                    device.key_version,
                    device.reg_time,
                    device.up_time,
                    device.user_device_name,
                    device.user_name,
                    device.user_is_admin,
                    device.user_is_forbidden);
            pcsInfoList.add(pcsInfo);
        }
        // All records go to the repository in one updateRecords call under the given account, not
        // one call per device.
        recordRepository.updateRecords(pcsInfoList, cloudAccount);
    }

}
