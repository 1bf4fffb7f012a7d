/*
 * Stand-in for the cloud account server (a sign-in service; the app reaches it at
 * ServerConfig.getApiBaseUrl(), http://service.netdisk.example/ and its dev/test siblings, which
 * stubs/hosts points at 127.0.0.1): listens on 127.0.0.1:80 and answers the account requests the
 * app sends through RetrofitClient.getDefault() from the state in StandInData.
 *
 * Requests (apps/user.html, apps/UserDevice.html): GET with v and _r, _r being the method and params
 * packed by RequestSigner with the app's default AES key (BaseUserRequest). Replies: the
 * BaseResponse JSON encrypted with AesCrypto under the default key, as the app's
 * retrofit.GsonConverterFactory decodes it; data in the shape of the app's beans (DeviceBean,
 * DeviceListBean, UserInfoDetailBean).
 *
 * Methods: mobile_login, get_userinfo (apps/user.html), getDeviceList (apps/UserDevice.html), and
 * the account paths of CloudAccountPaths. A request with an unknown session gets code 1001, which
 * the app takes as a lapsed login.
 *
 * Friends (app.html, through RetrofitClient.getSecure()): POST with _r a plain JSON array of
 * commands ({"Friend":{"type":"list"}}, ...); the reply is the plain BaseResponse JSON (FriendBean),
 * as retrofit's GsonConverterFactory reads it. These requests carry no account: they are answered
 * for the account that signed in last (one phone talks to this server). Commands other than list:
 * CloudFriendPaths.
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.domain.UserInfoDetailBean;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CloudServer extends StandInServer {

    /** The port of the http base URLs of ServerConfig (none given: 80). */
    static final int PORT = 80;

    static final String USER = "/apps/user.html";
    static final String USER_DEVICE = "/apps/UserDevice.html";
    static final String FRIENDS = "/app.html";

    /** The phone is not verified for this account: the app asks for the SMS code. */
    static final int ERR_PHONE_NOT_VERIFIED = 1;
    /** Wrong account or password: the app asks for a captcha from then on. */
    static final int ERR_WRONG_PASSWORD = 2;
    /** The session is unknown or lapsed (in RetrofitClient's login error range). */
    static final int ERR_SESSION = 1001;

    /** The uid of the account that signed in last, whom the friend requests are for. */
    private String lastUid;

    CloudServer(StandInData data) {
        super(PORT, data);
        handle(USER, "mobile_login", new Handler() {
            @Override
            public Reply handle(Call call) {
                return mobileLogin(call);
            }
        });
        handle(USER, "get_userinfo", new Handler() {
            @Override
            public Reply handle(Call call) {
                StandInData.Account account = sessionAccount(call);
                if (account == null) {
                    return Reply.error(ERR_SESSION, "登录超时，请重新登录");
                }
                UserInfoDetailBean bean = new UserInfoDetailBean();
                bean.userinfo = userInfoDetail(account);
                return Reply.ok(bean);
            }
        });
        handle(USER_DEVICE, "getDeviceList", new Handler() {
            @Override
            public Reply handle(Call call) {
                StandInData.Account account = sessionAccount(call);
                if (account == null) {
                    return Reply.error(ERR_SESSION, "登录超时，请重新登录");
                }
                DeviceListBean bean = new DeviceListBean();
                bean.deviceList = devices(account);
                bean.default_storage_id = account.default_storage_id;
                return Reply.ok(bean);
            }
        });
        CloudDiagnosisPaths.register(this);
        route(FRIENDS, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String r = parseQuery(new String(readAll(exchange.getRequestBody()), UTF8)).get("_r");
                Reply reply;
                synchronized (CloudServer.this.data) {
                    reply = friends(r);
                }
                send(exchange, 200, "application/json; charset=utf-8", reply.toJson());
            }
        });
        CloudAccountPaths.register(this);
        CloudBoxPaths.register(this);
        CloudMinePaths.register(this);
        CloudSharePaths.register(this);
        CloudCirclePaths.register(this);
        CloudCircleMemberPaths.register(this);
        BoxFilePaths.relay(this, BoxFilePaths.FILES);
        BoxFilePaths.relay(this, BoxMobileDataPaths.MOBILE_DATA);
    }

    /** The commands of _r: "list" of Friend here (FriendGroup lists are left empty), the others in CloudFriendPaths. */
    private Reply friends(String r) {
        StandInData.Account account = lastUid == null ? null : data.accountById(lastUid);
        if (account == null || r == null) {
            return Reply.error(ERR_SESSION, "登录超时，请重新登录");
        }
        JsonObject result = new JsonObject();
        for (JsonElement command : new JsonParser().parse(r).getAsJsonArray()) {
            JsonObject friend = command.getAsJsonObject().getAsJsonObject("Friend");
            if (friend != null && "list".equals(friend.get("type").getAsString())) {
                JsonObject list = new JsonObject();
                list.addProperty("code", 0);
                list.add("data", gson.toJsonTree(friendsOf(account)));
                result.add("Friend", list);
            } else if (friend != null) {
                try {
                    result.add("Friend", CloudFriendPaths.answer(data, account, friend));
                } catch (CloudFriendPaths.Refused e) {
                    return Reply.error(e.code, e.getMessage());
                }
            }
        }
        return Reply.ok(result);
    }

    /** The friends of the account as FriendBean.FriendData's fields. */
    private JsonArray friendsOf(StandInData.Account account) {
        JsonArray list = new JsonArray();
        for (StandInData.Friend friend : data.friends) {
            StandInData.Account other = friend.uid.equals(account.id) ? data.accountById(friend.friend_uid) : null;
            if (other == null) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", other.id);
            row.addProperty("accout", other.username);
            row.addProperty("nick_name", other.nickname);
            row.addProperty("fname", friend.fname);
            row.addProperty("avatar", other.avatar);
            row.addProperty("sex", other.sex);
            row.addProperty("remarks", other.remarks);
            row.addProperty("letter", friend.fname.substring(0, 1).toUpperCase());
            row.addProperty("group_id", friend.group_id);
            row.addProperty("session_user", other.my_username);
            row.addProperty("is_online", "0");
            row.addProperty("is_stealth", "0");
            row.addProperty("isblacklist", "0");
            row.addProperty("is_forbidden", "0");
            list.add(row);
        }
        return list;
    }

    @Override
    String[] requestKey(HttpExchange exchange, Map<String, String> query) {
        return new String[]{null, null};
    }

    @Override
    String encodeReply(Call call, String[] requestKey, Reply reply) {
        return AesCrypto.encrypt(reply.toJson());
    }

    /**
     * account and passwd (MD5), and the captcha's check_code when sent; a locked account is refused.
     * From a phone the account has not verified, verifycode must be the SMS code sent last to the
     * account's phone, and the phone counts as verified from then on.
     */
    private Reply mobileLogin(Call call) {
        StandInData.Account account = data.accountByUsername(call.param("account"));
        Reply refused = CloudAccountPaths.checkPassword(data, account, call);
        if (refused != null) {
            return refused;
        }
        if (account.locked) {
            return Reply.error(CloudAccountPaths.ERR_LOCKED, "账号已锁定，请先解锁");
        }
        String phoneId = call.param("phoneid");
        if (account.phone_check && !account.verified_phones.contains(phoneId)) {
            if (!CloudAccountPaths.smsCodeMatches(data, account.username, call.param("verifycode"))) {
                return Reply.error(ERR_PHONE_NOT_VERIFIED, "新设备登录，请进行短信验证");
            }
            data.sentCodes.remove(account.username);
            account.verified_phones.add(phoneId);
        }
        String session = StandInData.newSession();
        data.sessions.put(session, account.id);
        lastUid = account.id;

        DeviceBean bean = new DeviceBean();
        bean.userinfo = user(account);
        bean.user_session = session;
        bean.devicelist = devices(account);
        return Reply.ok(bean);
    }

    /** The account of the request's session param (uid and account must agree with it). */
    private StandInData.Account sessionAccount(Call call) {
        StandInData.Account account = data.accountBySession(call.param("session"));
        if (account == null || !account.id.equals(call.param("uid"))) {
            return null;
        }
        return account;
    }

    static DeviceBean.User user(StandInData.Account account) {
        DeviceBean.User user = new DeviceBean.User(account.avatar, account.default_storage_id, account.id,
                account.my_username, account.my_usersession, account.nickname, account.reg_time,
                account.sex, account.username);
        user.email = account.email;
        user.remarks = account.remarks;
        return user;
    }

    static UserInfoDetailBean.UserInfo userInfoDetail(StandInData.Account account) {
        UserInfoDetailBean.UserInfo info = new UserInfoDetailBean.UserInfo();
        info.id = account.id;
        info.username = account.username;
        info.email = account.email;
        info.nickname = account.nickname;
        info.sex = account.sex;
        info.my_username = account.my_username;
        info.my_usersession = account.my_usersession;
        info.reg_time = account.reg_time;
        info.avatar = account.avatar;
        info.remarks = account.remarks;
        return info;
    }

    /** The boxes of the account, each with this user's place on it. */
    List<DeviceBean.Device> devices(StandInData.Account account) {
        List<DeviceBean.Device> list = new ArrayList<>();
        for (StandInData.Box box : data.boxesOf(account.id)) {
            list.add(device(box, data.member(box, account.id), account));
        }
        return list;
    }

    static DeviceBean.Device device(StandInData.Box box, StandInData.Member member, StandInData.Account account) {
        return new DeviceBean.Device(box.id, box.hardware_id, box.alias, box.domain, box.device_owner,
                account.id, box.ip, box.port, box.inip, box.loip, box.loport, box.sysinfo, box.processor,
                box.dev_type, "0", box.mac, box.hardware_version, box.ocloud_version, box.pubkey,
                box.prikey, box.key_version, box.reg_time, box.up_time, member.device_name,
                account.username, member.is_admin, member.is_forbidden);
    }
}
