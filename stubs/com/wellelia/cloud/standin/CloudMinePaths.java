/*
 * Part of the cloud account server stand-in (CloudServer): the paths of the Mine tab's jobs, over
 * the accounts, boxes and clients of StandInData.
 *
 * apps/user.html: mod_userinfo (nick_name, sex, email, remarks), mod_avatar (POST, the picture as
 * the multipart part "file"; kept in memory and served at /avatar.html?uid=<uid>, which becomes the
 * account's avatar URL), mod_userphone (the code that CloudAccountPaths' send_vcode kept in
 * StandInData.sentCodes for the phone makes the phone the account's name), mod_passwd (old_passwd
 * must be the account's; error 2 otherwise), clientdev_get / clientdev_del (the account's clients).
 * apps/UserDevice.html: agreeList (the users of a box), unAgreeList (its applicants), agreeBind
 * (the admin lets an applicant join the box, or turns the application down). send_vcode and
 * clearDeviceList are CloudAccountPaths'.
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wellelia.cloud.domain.AgreeListBean;
import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.domain.UnAgreeListBean;
import com.wellelia.cloud.domain.UserInfo;
import com.wellelia.cloud.domain.mine.LoginDeviceBean;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CloudMinePaths {

    static final String AVATAR = "/avatar.html";

    /** The SMS code is not the one sent to this phone. */
    static final int ERR_WRONG_CODE = 3;
    /** The phone number is another account's already. */
    static final int ERR_PHONE_TAKEN = 4;
    /** No such application (handled already, or withdrawn). */
    static final int ERR_NO_APPLICATION = 11315;
    /** No such box, or the account may not do this on it. */
    static final int ERR_NOT_ADMIN = 10005;


    private final CloudServer cloud;
    private final StandInData data;
    /** The uploaded avatars: uid -> picture. */
    private final Map<String, byte[]> avatars = new HashMap<>();

    private CloudMinePaths(CloudServer cloud) {
        this.cloud = cloud;
        this.data = cloud.data;
    }

    static void register(CloudServer cloud) {
        new CloudMinePaths(cloud).registerAll();
    }

    private abstract class AccountHandler implements StandInServer.Handler {
        @Override
        public StandInServer.Reply handle(StandInServer.Call call) {
            StandInData.Account account = data.accountBySession(call.param("session"));
            if (account == null || !account.id.equals(call.param("uid"))) {
                return StandInServer.Reply.error(CloudServer.ERR_SESSION, "登录超时，请重新登录");
            }
            return handle(call, account);
        }

        abstract StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account);
    }

    private void registerAll() {
        cloud.handle(CloudServer.USER, "mod_userinfo", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                if (call.param("nick_name") != null) {
                    account.nickname = call.param("nick_name");
                }
                if (call.param("sex") != null) {
                    account.sex = call.param("sex");
                }
                if (call.param("email") != null) {
                    account.email = call.param("email");
                }
                if (call.param("remarks") != null) {
                    account.remarks = call.param("remarks");
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "mod_avatar", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                byte[] picture = call.body == null ? null : filePart(call.body);
                if (picture == null || picture.length == 0) {
                    return StandInServer.Reply.error(5, "没有收到头像图片");
                }
                avatars.put(account.id, picture);
                account.avatar = "http://service.netdisk.example" + AVATAR + "?uid=" + account.id + "&t="
                        + System.currentTimeMillis();
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.route(AVATAR, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String uid = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("uid");
                byte[] picture;
                synchronized (data) {
                    picture = avatars.get(uid);
                }
                if (picture == null) {
                    StandInServer.send(exchange, 404, "text/plain", "");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, picture.length);
                OutputStream out = exchange.getResponseBody();
                out.write(picture);
                out.close();
            }
        });
        cloud.handle(CloudServer.USER, "mod_userphone", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                String phone = call.param("phone");
                String code = data.sentCodes.get(phone);
                if (code == null || !code.equals(call.param("verifycode"))) {
                    return StandInServer.Reply.error(ERR_WRONG_CODE, "验证码错误");
                }
                if (data.accountByUsername(phone) != null) {
                    return StandInServer.Reply.error(ERR_PHONE_TAKEN, "该手机号已注册");
                }
                data.sentCodes.remove(phone);
                account.username = phone;
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "mod_passwd", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                if (!account.passwordMd5().equals(call.param("old_passwd"))) {
                    return StandInServer.Reply.error(CloudServer.ERR_WRONG_PASSWORD, "原密码错误");
                }
                account.passwd_md5 = call.param("passwd");
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "clientdev_get", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                List<LoginDeviceBean> list = new ArrayList<>();
                for (StandInData.Client client : data.clients) {
                    if (client.uid.equals(account.id)) {
                        LoginDeviceBean bean = new LoginDeviceBean();
                        bean.id = client.id;
                        bean.uid = client.uid;
                        bean.device_name = client.device_name;
                        bean.device_type = client.device_type;
                        bean.client_ip = client.client_ip;
                        bean.location = client.location;
                        bean.stime = client.stime;
                        bean.etime = client.etime;
                        bean.hardware_id = client.hardware_id;
                        list.add(bean);
                    }
                }
                return StandInServer.Reply.ok(list);
            }
        });
        cloud.handle(CloudServer.USER, "clientdev_del", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                for (Iterator<StandInData.Client> it = data.clients.iterator(); it.hasNext(); ) {
                    StandInData.Client client = it.next();
                    if (client.uid.equals(account.id) && client.id.equals(call.param("devid"))) {
                        it.remove();
                        return StandInServer.Reply.ok(new OperationBean());
                    }
                }
                return StandInServer.Reply.error(5, "设备不存在");
            }
        });
        cloud.handle(CloudServer.USER_DEVICE, "agreeList", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                StandInData.Box box = data.boxByHardwareId(call.param("hardware_id"));
                if (box == null || data.member(box, account.id) == null) {
                    return StandInServer.Reply.error(ERR_NOT_ADMIN, "您不是该设备的用户");
                }
                AgreeListBean bean = new AgreeListBean();
                bean.agreeList = new ArrayList<>();
                for (StandInData.Member member : box.users) {
                    if (!member.uid.equals(account.id)) {
                        bean.agreeList.add(userInfo(data.accountById(member.uid)));
                    }
                }
                return StandInServer.Reply.ok(bean);
            }
        });
        cloud.handle(CloudServer.USER_DEVICE, "unAgreeList", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                StandInData.Box box = adminBox(call, account);
                if (box == null) {
                    return StandInServer.Reply.error(ERR_NOT_ADMIN, "只有管理员可以查看申请");
                }
                UnAgreeListBean bean = new UnAgreeListBean();
                bean.unAgreeList = new ArrayList<>();
                for (String uid : box.applicants) {
                    bean.unAgreeList.add(userInfo(data.accountById(uid)));
                }
                return StandInServer.Reply.ok(bean);
            }
        });
        cloud.handle(CloudServer.USER_DEVICE, "agreeBind", new AccountHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account) {
                StandInData.Box box = adminBox(call, account);
                if (box == null) {
                    return StandInServer.Reply.error(ERR_NOT_ADMIN, "只有管理员可以审核申请");
                }
                String applicant = call.param("apply_uid");
                if (!box.applicants.remove(applicant)) {
                    return StandInServer.Reply.error(ERR_NO_APPLICATION, "该申请已处理");
                }
                if ("1".equals(call.param("agree")) && data.member(box, applicant) == null) {
                    StandInData.Member member = new StandInData.Member();
                    member.uid = applicant;
                    member.is_admin = "0";
                    member.is_forbidden = "0";
                    box.users.add(member);
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
    }

    /** The box of the call's hardware_id when the account is its admin, else null. */
    private StandInData.Box adminBox(StandInServer.Call call, StandInData.Account account) {
        StandInData.Box box = data.boxByHardwareId(call.param("hardware_id"));
        StandInData.Member member = box == null ? null : data.member(box, account.id);
        return member != null && "1".equals(member.is_admin) ? box : null;
    }

    static UserInfo userInfo(StandInData.Account account) {
        UserInfo info = new UserInfo();
        info.id = account.id;
        info.accout = account.username;
        info.nick_name = account.nickname;
        info.avatar = account.avatar;
        return info;
    }

    /** The content of the first part of a multipart/form-data body that carries a file name. */
    static byte[] filePart(byte[] body) {
        String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int firstLineEnd = text.indexOf("\r\n");
        if (firstLineEnd < 0) {
            return null;
        }
        String boundary = text.substring(0, firstLineEnd);
        int part = text.indexOf("filename=");
        if (part < 0) {
            return null;
        }
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            return null;
        }
        return java.util.Arrays.copyOfRange(body, start, end);
    }
}
