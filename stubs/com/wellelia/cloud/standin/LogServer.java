/*
 * Stand-in for the log server that the app's diagnostic logs go to (ServerConfig.getLogBaseUrl(),
 * http://log.netdisk.example/ and its dev/test siblings; stubs/hosts points these at 127.0.0.2, a
 * loopback address of their own, as the cloud's port 80 is taken on 127.0.0.1): listens on
 * 127.0.0.2:80 and keeps each log the app reports.
 *
 * Path: log.html, a form POST of one log's fields (sysid, version, level, title, content, base64,
 * time, code, log_code: LogUploadRequest); the reply is the plain BaseResponse JSON, as the app's
 * RetrofitClient.getService() reads it (retrofit's GsonConverterFactory). A log without content,
 * or whose code is not the MD5 of SIGN_SALT-content-title-version-time-level-sysid (the app's
 * LogBean), is refused.
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LogServer extends StandInServer {

    static final String LOG = "/log.html";
    /** The salt of a log's code that the app and the log server share. */
    static final String SIGN_SALT = "YOUR_LOG_SIGN_SALT";

    /** The logs received, each the form fields as sent. */
    final List<Map<String, String>> logs = new ArrayList<>();

    LogServer(StandInData data) {
        super(CloudServer.PORT, data);
        address = "127.0.0.2";
        route(LOG, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> fields = parseQuery(new String(readAll(exchange.getRequestBody()), UTF8));
                Reply reply;
                synchronized (LogServer.this.data) {
                    if (isEmpty(fields.get("content"))) {
                        reply = Reply.error(5, "日志内容为空");
                    } else if (!signature(fields).equals(fields.get("code"))) {
                        reply = Reply.error(6, "日志签名错误");
                    } else {
                        logs.add(fields);
                        reply = Reply.ok(new Object());
                    }
                }
                send(exchange, 200, "application/json; charset=utf-8", reply.toJson());
            }
        });
    }

    private static String signature(Map<String, String> fields) {
        return com.wellelia.cloud.util.Md5Util.md5(SIGN_SALT + "-" + fields.get("content") + "-"
                + fields.get("title") + "-" + fields.get("version") + "-" + fields.get("time") + "-"
                + fields.get("level") + "-" + fields.get("sysid"));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    @Override
    String[] requestKey(HttpExchange exchange, Map<String, String> query) {
        return null;
    }

    @Override
    String encodeReply(Call call, String[] requestKey, Reply reply) {
        return reply.toJson();
    }
}
