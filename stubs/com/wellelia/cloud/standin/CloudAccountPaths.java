/*
 * Part of the stand-in of the cloud account server (CloudServer): the account paths of
 * apps/user.html beside the sign-in, and clearDeviceList of apps/UserDevice.html, over the accounts
 * of StandInData.
 *
 * SMS codes go nowhere: send_vcode makes a 6-digit code and keeps it in StandInData.sentCodes for
 * the phone (the account name), where a test reads it as a user reads the text. The captcha method
 * answers a PNG that shows a new 4-digit code as bars of seven segments, and keeps the code in
 * StandInData.captchas for the account; a check_code sent later must equal it.
 *
 * Methods: send_vcode (verifytype 1 registration, 2 password reset, 3 unlocking, with passwd and
 * check_code, 4 sign-in from a new phone, 5 a new phone number, one no account has), check_vcode, mobile_reg,
 * passwd_reset, user_lock, user_unlock, qrlogin_info, qrlogin_confirm (for the QR logins in
 * StandInData.qrLogins, which the device showing the QR code opened), captcha; clearDeviceList.
 *
 * The user agreement (UrlConstants.REG_PROTOCOL_URL, on the portal's https hosts, which the cloud
 * answers on port 443 too): a plain page that says it stands in for the portal's agreement.
 */
package com.wellelia.cloud.standin;

import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.domain.LoginAuthorizationBean;
import com.wellelia.cloud.domain.OperationBean;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

class CloudAccountPaths {

    /** The phone number is already an account (registration, a new phone number). */
    static final int ERR_ACCOUNT_EXISTS = 3;
    /** No account has this phone number. */
    static final int ERR_NO_ACCOUNT = 4;
    /** The SMS code is not the one sent last to the phone. */
    static final int ERR_WRONG_VCODE = 5;
    /** The account is locked. */
    static final int ERR_LOCKED = 6;
    /** The account is not locked. */
    static final int ERR_NOT_LOCKED = 7;
    /** No QR login waits under this uuid. */
    static final int ERR_NO_QR_LOGIN = 8;

    /** The path of the user agreement's page under the portal's hosts. */
    static final String PROTOCOL = "/wap/document/marketing/protocol.html";

    private static final SecureRandom random = new SecureRandom();

    static void register(final CloudServer cloud) {
        final StandInData data = cloud.data;
        cloud.route(PROTOCOL, new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                StandInServer.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head>"
                        + "<meta charset=\"utf-8\"><title>用户协议</title></head><body><h1>用户协议</h1>"
                        + "<p>本页是测试用的替身页面，代替门户网站上的用户协议，协议的正文不在此处。</p></body></html>");
            }
        });
        cloud.handle(CloudServer.USER, "send_vcode", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                String phone = call.param("account");
                if (phone == null || phone.isEmpty()) {
                    return StandInServer.Reply.error(ERR_NO_ACCOUNT, "请输入手机号");
                }
                StandInData.Account account = data.accountByUsername(phone);
                int type = Integer.parseInt(call.param("verifytype"));
                if (type == 1 || type == 5) {
                    if (account != null) {
                        return StandInServer.Reply.error(ERR_ACCOUNT_EXISTS, "该手机号已注册");
                    }
                } else if (account == null) {
                    return StandInServer.Reply.error(ERR_NO_ACCOUNT, "该手机号未注册");
                } else if (type == 3) {
                    StandInServer.Reply refused = checkPassword(data, account, call);
                    if (refused != null) {
                        return refused;
                    }
                    if (!account.locked) {
                        return StandInServer.Reply.error(ERR_NOT_LOCKED, "账号未锁定");
                    }
                }
                data.sentCodes.put(phone, digits(6));
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "check_vcode", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                if (!smsCodeMatches(data, call.param("account"), call.param("verifycode"))) {
                    return StandInServer.Reply.error(ERR_WRONG_VCODE, "验证码错误");
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "mobile_reg", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                String phone = call.param("account");
                if (data.accountByUsername(phone) != null) {
                    return StandInServer.Reply.error(ERR_ACCOUNT_EXISTS, "该手机号已注册");
                }
                if (!smsCodeMatches(data, phone, call.param("verifycode"))) {
                    return StandInServer.Reply.error(ERR_WRONG_VCODE, "验证码错误");
                }
                data.sentCodes.remove(phone);
                StandInData.Account account = new StandInData.Account();
                account.id = String.valueOf(nextId(data));
                account.username = phone;
                account.passwd_md5 = call.param("passwd");
                account.nickname = call.param("nickname");
                account.sex = "0";
                account.email = "";
                account.avatar = "";
                account.remarks = "";
                account.reg_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                account.my_username = "u" + account.id;
                account.my_usersession = StandInData.newSession().substring(0, 16);
                account.default_storage_id = "";
                // The phone that registers is the account's first phone.
                account.verified_phones.add(call.param("phoneid"));
                data.accounts.add(account);
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "passwd_reset", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                String phone = call.param("account");
                StandInData.Account account = data.accountByUsername(phone);
                if (account == null) {
                    return StandInServer.Reply.error(ERR_NO_ACCOUNT, "该手机号未注册");
                }
                if (!smsCodeMatches(data, phone, call.param("vcode"))) {
                    return StandInServer.Reply.error(ERR_WRONG_VCODE, "验证码错误");
                }
                data.sentCodes.remove(phone);
                account.passwd_md5 = call.param("passwd");
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "user_lock", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                StandInData.Account account = data.accountByUsername(call.param("account"));
                StandInServer.Reply refused = checkPassword(data, account, call);
                if (refused != null) {
                    return refused;
                }
                if (account.locked) {
                    return StandInServer.Reply.error(ERR_LOCKED, "账号已锁定");
                }
                account.locked = true;
                // A locked account's sessions end.
                data.sessions.values().removeIf(uid -> uid.equals(account.id));
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "user_unlock", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                StandInData.Account account = data.accountByUsername(call.param("account"));
                StandInServer.Reply refused = checkPassword(data, account, call);
                if (refused != null) {
                    return refused;
                }
                if (!account.locked) {
                    return StandInServer.Reply.error(ERR_NOT_LOCKED, "账号未锁定");
                }
                if (!smsCodeMatches(data, account.username, call.param("vcode"))) {
                    return StandInServer.Reply.error(ERR_WRONG_VCODE, "验证码错误");
                }
                data.sentCodes.remove(account.username);
                account.locked = false;
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "qrlogin_info", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                if (sessionAccount(data, call) == null) {
                    return StandInServer.Reply.error(CloudServer.ERR_SESSION, "登录超时，请重新登录");
                }
                StandInData.QrLogin login = data.qrLogins.get(call.param("uuid"));
                if (login == null) {
                    return StandInServer.Reply.error(ERR_NO_QR_LOGIN, "二维码已失效");
                }
                LoginAuthorizationBean bean = new LoginAuthorizationBean();
                bean.devicename = login.devicename;
                bean.devicid = login.devid;
                return StandInServer.Reply.ok(bean);
            }
        });
        cloud.handle(CloudServer.USER, "qrlogin_confirm", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                StandInData.Account account = sessionAccount(data, call);
                if (account == null) {
                    return StandInServer.Reply.error(CloudServer.ERR_SESSION, "登录超时，请重新登录");
                }
                StandInData.QrLogin login = data.qrLogins.get(call.param("uuid"));
                if (login == null || !login.devid.equals(call.param("devid"))) {
                    return StandInServer.Reply.error(ERR_NO_QR_LOGIN, "二维码已失效");
                }
                if (!account.passwordMd5().equals(call.param("passwd"))) {
                    return StandInServer.Reply.error(CloudServer.ERR_WRONG_PASSWORD, "密码错误");
                }
                String session = StandInData.newSession();
                data.sessions.put(session, account.id);
                login.uid = account.id;
                login.session = session;
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        cloud.handle(CloudServer.USER, "captcha", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                String code = digits(4);
                data.captchas.put(call.param("account"), code);
                return StandInServer.Reply.raw("image/png", captchaImage(code));
            }
        });
        cloud.handle(CloudServer.USER_DEVICE, "clearDeviceList", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                StandInData.Account account = sessionAccount(data, call);
                if (account == null) {
                    return StandInServer.Reply.error(CloudServer.ERR_SESSION, "登录超时，请重新登录");
                }
                // The account's box sessions end; the phone signs in to each box anew.
                data.boxSessions.values().removeIf(uid -> uid.equals(account.id));
                DeviceListBean bean = new DeviceListBean();
                bean.deviceList = cloud.devices(account);
                bean.default_storage_id = account.default_storage_id;
                return StandInServer.Reply.ok(bean);
            }
        });
    }

    /**
     * The refusal of the account's password (passwd, MD5) and, when the request carries one, of
     * its captcha (check_code); null when both are right.
     */
    static StandInServer.Reply checkPassword(StandInData data, StandInData.Account account, StandInServer.Call call) {
        String checkCode = call.param("check_code");
        if (checkCode != null && !checkCode.equals(data.captchas.remove(call.param("account")))) {
            return StandInServer.Reply.error(CloudServer.ERR_WRONG_PASSWORD, "验证码错误");
        }
        if (account == null || !account.passwordMd5().equals(call.param("passwd"))) {
            return StandInServer.Reply.error(CloudServer.ERR_WRONG_PASSWORD, "账号或密码错误");
        }
        return null;
    }

    static boolean smsCodeMatches(StandInData data, String phone, String code) {
        String sent = phone == null ? null : data.sentCodes.get(phone);
        return sent != null && sent.equals(code);
    }

    /** The account of the request's session, uid and account params. */
    private static StandInData.Account sessionAccount(StandInData data, StandInServer.Call call) {
        StandInData.Account account = data.accountBySession(call.param("session"));
        if (account == null || !account.id.equals(call.param("uid"))) {
            return null;
        }
        return account;
    }

    private static int nextId(StandInData data) {
        int max = 10000;
        for (StandInData.Account account : data.accounts) {
            max = Math.max(max, Integer.parseInt(account.id));
        }
        return max + 1;
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** Which of the seven segments (a top, b top right, c bottom right, d bottom, e, f, g middle) each digit lights. */
    private static final String[] SEGMENTS = {
            "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};

    /** The code drawn as seven-segment digits, dark on light, 120x48. */
    static byte[] captchaImage(String code) {
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEF2F7));
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x1F3A68));
        for (int i = 0; i < code.length(); i++) {
            int x = 12 + i * 26;
            int y = 6;
            String lit = SEGMENTS[code.charAt(i) - '0'];
            if (lit.indexOf('a') >= 0) g.fillRect(x, y, 16, 3);
            if (lit.indexOf('b') >= 0) g.fillRect(x + 13, y, 3, 18);
            if (lit.indexOf('c') >= 0) g.fillRect(x + 13, y + 18, 3, 18);
            if (lit.indexOf('d') >= 0) g.fillRect(x, y + 33, 16, 3);
            if (lit.indexOf('e') >= 0) g.fillRect(x, y + 18, 3, 18);
            if (lit.indexOf('f') >= 0) g.fillRect(x, y, 3, 18);
            if (lit.indexOf('g') >= 0) g.fillRect(x, y + 16, 16, 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
