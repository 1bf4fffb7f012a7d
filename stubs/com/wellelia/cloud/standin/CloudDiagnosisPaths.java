/*
 * Part of the cloud account server stand-in (CloudServer, a sign-in and device service): the
 * remote diagnosis state of a box, as the app asks for it before its diagnosis switch
 * (apps/UserDevice.html, remoteDiagStatus {account, uid, session, hardware_id}). The answer is
 * the box's remotediag_status in StandInData ("1" on, "0" off, off when unset), for a user of
 * that box.
 */
package com.wellelia.cloud.standin;

import com.wellelia.cloud.domain.DiagnosisStatusBean;

class CloudDiagnosisPaths {

    static void register(final CloudServer cloud) {
        cloud.handle(CloudServer.USER_DEVICE, "remoteDiagStatus", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                StandInData.Account account = cloud.data.accountBySession(call.param("session"));
                if (account == null || !account.id.equals(call.param("uid"))) {
                    return StandInServer.Reply.error(CloudServer.ERR_SESSION, "登录超时，请重新登录");
                }
                StandInData.Box box = cloud.data.boxByHardwareId(String.valueOf(call.param("hardware_id")));
                if (box == null || cloud.data.member(box, account.id) == null) {
                    return StandInServer.Reply.error(CloudFriendPaths.ERR_NOT_FOUND, "设备不存在");
                }
                DiagnosisStatusBean bean = new DiagnosisStatusBean();
                bean.remotediag_status = box.remotediag_status == null ? "0" : box.remotediag_status;
                return StandInServer.Reply.ok(bean);
            }
        });
    }
}
