/*
 * Stand-in for the box (PCS, a storage device), as the phone reaches it through the pipe at
 * http://127.0.0.1:<pipe port>/ (RetrofitClient.getLocal/getLocalSecure; pipe port 5499, the
 * default of AppPreferences) and at its LAN address loip:loport (UrlBuilder; 127.0.0.1:5499 in the
 * data): listens on 127.0.0.1 at the pipe port and serves a real folder, for the boxes of
 * StandInData. The same paths answer at the address its DDNS name resolves to (the LAN address
 * that the pipe gives, ArsPipeClient.getLocalIp; 127.0.0.4 in stubs/hosts, a loopback address of
 * its own, as the cloud's port 80 is taken on 127.0.0.1), on port 80, where the box serves its
 * files to its LAN (UrlBuilder.buildShowUrl, a cast's TV), and on the pipe port.
 *
 * The folder holds home/<account>/ for each user (the session's dirinfo.user_home, "/home/<account>")
 * and public/ for the family circle (dirinfo.family_circle, "/public").
 *
 * Requests: v, dveid (the box's hardware id) and _r, _r packed by RequestSigner under the box's
 * pubkey (key) and prikey (iv). Replies: the BaseResponse JSON encrypted with AesCrypto under
 * pubkey and prikey, and the login's under prikey and pubkey, as the app's
 * CloudGsonConverterFactory decodes them.
 *
 * Paths: pipe/upload (the pipe's transfers: PUT stores a file, DELETE removes it), app/user.html
 * mobile_login (the box login, reply ArsCloudSessionBean), app/systeminfo.html
 * versionget (DeviceVersion) and nameset, and ars/isonline.html (plain JSON {"on":"1"}, read by
 * RetrofitClient.getLocal's plain Gson).
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DeviceVersion;
import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.domain.PcsIsOnLineBean;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class BoxServer extends StandInServer {

    /** The default pipe port (AppPreferences pipe_port). */
    static final int PORT = 5499;
    /** The box's LAN address, its DDNS name's (stubs/hosts). */
    static final String LAN = "127.0.0.4";

    static final String USER = "/app/user.html";
    static final String SYSTEM_INFO = "/app/systeminfo.html";
    static final String IS_ONLINE = "/ars/isonline.html";
    static final String PIPE_UPLOAD = "/pipe/upload";

    /** The account is not a user of this box. */
    static final int ERR_NOT_A_USER = 10003;
    /** The password is not the account's. */
    static final int ERR_WRONG_PASSWORD = 10002;
    /** No such box here. */
    static final int ERR_NO_DEVICE = 10004;
    /** The box session is unknown (in RetrofitClient's login error range: back to the box list). */
    static final int ERR_SESSION = 1001;
    /** The user may not do this: only the box's admin may. */
    static final int ERR_NOT_ADMIN = 10005;

    final File folder;

    /** When not 0, the box login fails with this code (StandIns.setBoxLoginError). */
    volatile int loginError;


    BoxServer(StandInData data, File folder) {
        super(PORT, data);
        this.folder = folder;
        alsoAt.add(new java.net.InetSocketAddress(LAN, 80));
        alsoAt.add(new java.net.InetSocketAddress(LAN, PORT));
        handle(USER, "mobile_login", new Handler() {
            @Override
            public Reply handle(Call call) {
                return login(call);
            }
        });
        handle(SYSTEM_INFO, "versionget", new Handler() {
            @Override
            public Reply handle(Call call) {
                StandInData.Box box = data.boxByHardwareId(call.query("dveid"));
                if (box == null) {
                    return Reply.error(ERR_NO_DEVICE, "设备不存在");
                }
                if (sessionMember(box, call) == null) {
                    return Reply.error(ERR_SESSION, "登录超时，请重新登录");
                }
                return Reply.ok(version(box));
            }
        });
        handle(SYSTEM_INFO, "nameset", new Handler() {
            @Override
            public Reply handle(Call call) {
                StandInData.Box box = data.boxByHardwareId(call.query("dveid"));
                if (box == null) {
                    return Reply.error(ERR_NO_DEVICE, "设备不存在");
                }
                StandInData.Member member = sessionMember(box, call);
                if (member == null) {
                    return Reply.error(ERR_SESSION, "登录超时，请重新登录");
                }
                if (!"1".equals(member.is_admin)) {
                    return Reply.error(ERR_NOT_ADMIN, "只有管理员可以修改设备名称");
                }
                box.alias = call.param("name");
                return Reply.ok(new OperationBean());
            }
        });
        routeTransfers();
        BoxFilePaths.register(this);
        BoxDesktopPaths.register(this);
        route(IS_ONLINE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                PcsIsOnLineBean bean = new PcsIsOnLineBean();
                synchronized (BoxServer.this.data) {
                    bean.setOn(BoxServer.this.data.boxByHardwareId(query.get("dveid")) != null ? "1" : "0");
                }
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(bean));
            }
        });
        BoxSettingPaths.register(this);
        BoxAdminPaths.register(this);
        CloudSharePaths.register(this);
        BoxCirclePaths.register(this);
        BoxBackupPaths.register(this);
        BoxAlbumPaths.register(this);
        BoxMobileDataPaths.register(this);
    }

    /**
     * The pipe's transfers (ArsPipeClient): PUT stores the body as the file path, DELETE removes
     * it. The path is the app's: "/*public*\/x" is public/x, "/*usb-NAME*\/x" usb/NAME/x, another
     * "/*name*\/x" name/x (the thumbnails), any other path is under the home of the user uid,
     * home/<account>/ (a share circle's path, /*share*\/.., with a circle token as the session: in
     * the folders of the user who shared it, BoxSharePaths).
     */
    private void routeTransfers() {
        route(PIPE_UPLOAD, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                boolean known;
                File file;
                synchronized (BoxServer.this.data) {
                    known = BoxServer.this.data.boxByHardwareId(query.get("dveid")) != null;
                    String[] shared = BoxSharePaths.resolve(BoxServer.this.data, query.get("dveid"), query.get("session"), query.get("path"));
                    file = shared != null ? pipeFile(BoxServer.this.data.accountByUsername(shared[0]), shared[1])
                            : pipeFile(BoxServer.this.data.accountById(query.get("uid")), query.get("path"));
                }
                if (!known || file == null || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    send(exchange, 404, "text/plain", "");
                } else if ("PUT".equals(exchange.getRequestMethod())) {
                    file.getParentFile().mkdirs();
                    receive(exchange.getRequestBody(), file);
                    send(exchange, 200, "text/plain", "");
                } else {
                    send(exchange, file.delete() ? 200 : 404, "text/plain", "");
                }
            }
        });
    }

    /**
     * Stores the body as the file. The file is there only once the whole body has come: a transfer
     * that stops halfway leaves nothing.
     */
    private void receive(java.io.InputStream body, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (java.io.OutputStream out = new java.io.FileOutputStream(part)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = body.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        java.nio.file.Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** The file of the box's folder that the pipe's path names for this user; null without one. */
    private File pipeFile(StandInData.Account account, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/*")) {
            int end = path.indexOf("*", 2);
            if (end < 0) {
                return null;
            }
            String area = path.substring(2, end);
            String rest = path.substring(end + 1);
            if (area.startsWith("usb-")) {
                area = "usb/" + area.substring(4);
            }
            return new File(folder, area + rest);
        }
        return account == null ? null : new File(folder, "home/" + account.username + path);
    }

    /** The box's pubkey and prikey, by dveid. */
    @Override
    String[] requestKey(HttpExchange exchange, Map<String, String> query) {
        StandInData.Box box;
        synchronized (data) {
            box = data.boxByHardwareId(query.get("dveid"));
        }
        return box == null ? null : new String[]{box.pubkey, box.prikey};
    }

    /** Under pubkey and prikey; the login's under prikey and pubkey. */
    @Override
    String encodeReply(Call call, String[] requestKey, Reply reply) {
        if (USER.equals(call.path) && "mobile_login".equals(call.method)) {
            return AesCrypto.encrypt(reply.toJson(), requestKey[1], requestKey[0]);
        }
        return AesCrypto.encrypt(reply.toJson(), requestKey[0], requestKey[1]);
    }

    /**
     * The box login: account, uid and passwd (MD5) of one of the box's users. Gives a new box
     * session, and the box's state (initinfo), DDNS, folders and the user.
     */
    private Reply login(Call call) {
        if (loginError != 0) {
            return Reply.error(loginError, "设备登录失败");
        }
        StandInData.Box box = data.boxByHardwareId(call.query("dveid"));
        if (box == null) {
            return Reply.error(ERR_NO_DEVICE, "设备不存在");
        }
        StandInData.Account account = data.accountById(call.param("uid"));
        if (account == null || !account.username.equals(call.param("account"))
                || data.member(box, account.id) == null) {
            return Reply.error(ERR_NOT_A_USER, "您不是该设备的用户");
        }
        if (!account.passwordMd5().equals(call.param("passwd"))) {
            return Reply.error(ERR_WRONG_PASSWORD, "密码错误");
        }
        new File(folder, "home/" + account.username).mkdirs();
        new File(folder, "public").mkdirs();

        String session = StandInData.newSession();
        data.boxSessions.put(session, account.id);

        ArsCloudSessionBean bean = new ArsCloudSessionBean();
        ArsCloudSessionBean.InitinfoBean initinfo = new ArsCloudSessionBean.InitinfoBean();
        initinfo.setCode(box.init_code);
        initinfo.setProgress(box.init_progress);
        initinfo.setMode(box.init_mode);
        bean.setInitinfo(initinfo);
        bean.setUser_session(session);
        bean.setInittime(box.init_time);

        ArsCloudSessionBean.DDNSInfo ddns = new ArsCloudSessionBean.DDNSInfo();
        ddns.setDdns(box.ddns);
        ddns.setPort(box.ddns_port);
        bean.setDdnsinfo(ddns);

        ArsCloudSessionBean.DirinfoBean dirinfo = new ArsCloudSessionBean.DirinfoBean();
        dirinfo.setUser_home("/home/" + account.username);
        dirinfo.setFamily_circle("/public");
        bean.setDirinfo(dirinfo);

        ArsCloudSessionBean.LanguageinfoBean language = new ArsCloudSessionBean.LanguageinfoBean();
        language.setLang("zh_CN");
        ArsCloudSessionBean.LanguageinfoBean.MobileinfoBean mobileinfo =
                new ArsCloudSessionBean.LanguageinfoBean.MobileinfoBean();
        mobileinfo.setMobile_backup("手机备份");
        mobileinfo.setAlbum_backup("相册");
        mobileinfo.setMusic_backup("音乐");
        mobileinfo.setFile_backup("文件");
        language.setMobileinfo(mobileinfo);
        bean.setLanguageinfo(language);

        ArsCloudSessionBean.UserinfoBean userinfo = new ArsCloudSessionBean.UserinfoBean();
        userinfo.setId(account.id);
        userinfo.setReg_time(account.reg_time);
        userinfo.setCaccount(account.username);
        userinfo.setNickname(account.nickname);
        userinfo.setUsername(account.username);
        userinfo.setSex(account.sex);
        bean.setUserinfo(userinfo);
        return Reply.ok(bean);
    }

    /** The box's user whose box session the request carries (param session), or null. */
    StandInData.Member sessionMember(StandInData.Box box, Call call) {
        String uid = data.boxSessions.get(call.param("session"));
        return uid == null ? null : data.member(box, uid);
    }

    static DeviceVersion version(StandInData.Box box) {
        DeviceVersion.Firmware.NewestVersion newest = new DeviceVersion.Firmware.NewestVersion();
        if (box.newest_firmware != null && !box.newest_firmware.equals(box.firmware)) {
            DeviceVersion.Firmware.NewestVersion.Payload payload = new DeviceVersion.Firmware.NewestVersion.Payload();
            payload.setVersion(box.newest_firmware);
            payload.setUpgradetype(box.newest_upgradetype);
            payload.setUpgrade_content(box.newest_upgrade_content);
            newest.setErrcode(0);
            newest.setPayload(payload);
        } else {
            newest.setErrcode(1);
        }
        DeviceVersion.Firmware firmware = new DeviceVersion.Firmware();
        firmware.setCurrent_version(box.firmware);
        firmware.setNewest_version(newest);
        DeviceVersion version = new DeviceVersion();
        version.setFirmware(firmware);
        return version;
    }
}
