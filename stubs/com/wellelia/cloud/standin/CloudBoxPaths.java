/*
 * Part of the cloud account server stand-in (CloudServer): the paths of a user's box list and of
 * binding and joining boxes, and the app's update check, as the cloud and its upgrade host
 * (upgrade.netdisk.example, the same port 80 here) answer them, from StandInData.
 *
 * apps/UserDevice.html (the account's session, uid and hardware_id in _r):
 *   setDefaultStorage  makes the box the account's default box;
 *   modDeviceAlias     sets the name (alias) this user gives the box;
 *   clearDevice        takes the box off the account's list (the account stops being its user);
 *   bind               (query type=bind, devid=<hardware id>, the box's binding link) binds a box
 *                      that has no user yet with the account as its admin, answers an account that
 *                      is already a user as agreed, and otherwise records an application for the
 *                      admin (BindDeviceBean is_admin, is_agreed, device_info).
 * apps/upgrade.html (checkUpdate, read by the app's plain Gson: the reply is not encrypted): the
 *   app release of the data file (CheckUpdateBean's fields).
 * The offered release's url (its path on the upgrade host) hands back the package file of that
 *   name in the folder target/upgrade, where the releases are put.
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wellelia.cloud.domain.BindDeviceBean;
import com.wellelia.cloud.domain.OperationBean;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

class CloudBoxPaths {

    static final String UPGRADE = "/apps/upgrade.html";

    /** The folder of the app's release packages on the upgrade host. */
    static final File RELEASES = new File("target/upgrade");

    /** No such box. */
    static final int ERR_NO_DEVICE = 10004;
    /** The account is not a user of this box. */
    static final int ERR_NOT_A_USER = 10003;
    /** The reply to a request without a valid session. */
    private static final StandInServer.Reply SESSION_ENDED = StandInServer.Reply.error(CloudServer.ERR_SESSION, "登录超时，请重新登录");

    static void register(final CloudServer cloud) {
        final StandInData data = cloud.data;
        cloud.handle(CloudServer.USER_DEVICE, "setDefaultStorage", ofUser(data, new UserPath() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account,
                                              StandInData.Box box, StandInData.Member member) {
                account.default_storage_id = box.id;
                return StandInServer.Reply.ok(new OperationBean());
            }
        }));
        cloud.handle(CloudServer.USER_DEVICE, "modDeviceAlias", ofUser(data, new UserPath() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account,
                                              StandInData.Box box, StandInData.Member member) {
                member.device_name = call.param("alias");
                return StandInServer.Reply.ok(new OperationBean());
            }
        }));
        cloud.handle(CloudServer.USER_DEVICE, "clearDevice", ofUser(data, new UserPath() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account,
                                              StandInData.Box box, StandInData.Member member) {
                box.users.remove(member);
                if (box.id.equals(account.default_storage_id)) {
                    account.default_storage_id = "";
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        }));
        cloud.handle(CloudServer.USER_DEVICE, "bind", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                return bind(cloud, data, call);
            }
        });
        cloud.route(UPGRADE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery());
                JsonObject packed = query.get("_r") == null ? null : StandInServer.decodeR(query.get("_r"), null, null);
                StandInServer.Reply reply;
                synchronized (data) {
                    reply = packed == null ? StandInServer.Reply.error(400, "_r does not decode")
                            : StandInServer.Reply.ok(release(data.app_release));
                    if (packed != null) {
                        routePackage(cloud, URI.create(data.app_release.url).getPath());
                    }
                }
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", reply.toJson());
            }
        });
    }

    private static StandInServer.Reply bind(CloudServer cloud, StandInData data, StandInServer.Call call) {
        StandInData.Account account = account(data, call);
        if (account == null) {
            return SESSION_ENDED;
        }
        StandInData.Box box = "bind".equals(call.query("type")) ? data.boxByHardwareId(call.query("devid")) : null;
        if (box == null) {
            return StandInServer.Reply.error(ERR_NO_DEVICE, "设备不存在");
        }
        BindDeviceBean bean = new BindDeviceBean();
        StandInData.Member member = data.member(box, account.id);
        if (member == null && box.users.isEmpty()) {
            member = new StandInData.Member();
            member.uid = account.id;
            member.is_admin = "1";
            member.is_forbidden = "0";
            box.users.add(member);
            box.device_owner = account.id;
        }
        if (member != null) {
            bean.is_admin = member.is_admin;
            bean.is_agreed = "1";
            bean.device_info = CloudServer.device(box, member, account);
        } else {
            if (!box.applicants.contains(account.id)) {
                box.applicants.add(account.id);
            }
            bean.is_admin = "0";
            bean.is_agreed = "0";
        }
        return StandInServer.Reply.ok(bean);
    }

    /** Hands back the package file of the offered release, from RELEASES by its name. */
    private static void routePackage(CloudServer cloud, final String path) {
        cloud.route(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(RELEASES, path.substring(path.lastIndexOf('/') + 1));
                if (!file.isFile()) {
                    StandInServer.send(exchange, 404, "text/plain", "");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
                exchange.getResponseBody().close();
            }
        });
    }

    /** A path of a user of the box that the request names (hardware_id). */
    private interface UserPath {
        StandInServer.Reply handle(StandInServer.Call call, StandInData.Account account,
                                   StandInData.Box box, StandInData.Member member);
    }

    /**
     * Answers the path for the account of the request's session when it is a user of the box the
     * request names; refuses an ended session and an account that is not a user of the box.
     */
    private static StandInServer.Handler ofUser(final StandInData data, final UserPath path) {
        return new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                StandInData.Account account = account(data, call);
                if (account == null) {
                    return SESSION_ENDED;
                }
                StandInData.Box box = data.boxByHardwareId(call.param("hardware_id"));
                StandInData.Member member = box == null ? null : data.member(box, account.id);
                if (member == null) {
                    return StandInServer.Reply.error(ERR_NOT_A_USER, "您不是该私有云的用户");
                }
                return path.handle(call, account, box, member);
            }
        };
    }

    /** The account of the request's session (uid must agree with it), or null. */
    private static StandInData.Account account(StandInData data, StandInServer.Call call) {
        StandInData.Account account = data.accountBySession(call.param("session"));
        if (account == null || !account.id.equals(call.param("uid"))) {
            return null;
        }
        return account;
    }

    /** The release as CheckUpdateBean's fields. */
    private static Map<String, Object> release(StandInData.AppRelease release) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("apptype", "android");
        bean.put("version", release.version);
        bean.put("version_code", release.version_code);
        bean.put("min_version_code", release.min_version_code);
        bean.put("upgrade_content", release.upgrade_content);
        bean.put("url", release.url);
        bean.put("package_hash", release.package_hash);
        bean.put("sys_hash", release.sys_hash);
        return bean;
    }
}
