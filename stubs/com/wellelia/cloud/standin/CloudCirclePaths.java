/*
 * Stand-in for the share-circle service (the app's ShareCircleApi: ServerConfig.getCloudBaseUrl(),
 * https://storage.portal.example, and the token login on ServerConfig.getUserBaseUrl(),
 * https://user.portal.example; stubs/hosts points both at 127.0.0.1, where the cloud server
 * stand-in also listens on TLS, port 443): the circles of StandInData and the files shared into
 * them.
 *
 * Requests are plain form posts (retrofit's @FieldMap), answered with the plain BaseResponse JSON
 * ({"code":0,"description":..,"data":..}) that retrofit's GsonConverterFactory reads.
 *
 * POST /user/login {account, password (MD5)}: a circle token for the account (Token), kept in
 * StandInData.circleTokens. Every /group/<op> carries token and user_id, which must belong
 * together (else ERR_TOKEN). Ops here: usersGroup {page, page_size} (the circles of the user, with
 * the user's role as status), usersGroupTotal (how many the user created, how many joined),
 * createGroup {name, type} (a new circle with the user as creator, role 9), fileList {group_id,
 * page, page_size, order name|add_time, order_type asc|desc, keyword} (the circle's files, for its
 * members), cancelShare {file_id (JSON list)} (takes the files out of their circles: the owner,
 * the circle's creator or admins, or a member where the file's status gives edit (2); one
 * ShareCancel per file), modifyStatus {file_id (JSON list), status} (the owner sets the
 * permission bits of the files; one ModifyStatus per file). Other areas add their ops with
 * op(cloud, name, handler).
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class CloudCirclePaths {

    /** The TLS port of the https hosts. */
    static final int TLS_PORT = 443;
    static final String LOGIN = "/user/login";
    static final String GROUP = "/group/";

    /** Wrong account or password. */
    static final int ERR_LOGIN = 2;
    /** The token is unknown, or not the user's (the app's TOKEN_EXPIRED). */
    static final int ERR_TOKEN = 1006;
    /** No such circle, or the user is not in it. */
    static final int ERR_NO_CIRCLE = 20001;
    /** A value the op needs is missing or wrong. */
    static final int ERR_PARAM = 20002;

    /** Thrown by an op that can't be done: the reply's code and description. */
    static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One /group op for the user of the request's token: the reply's data. */
    interface Op {
        Object answer(Map<String, String> form, StandInData.Account account) throws Refused;
    }

    private final StandInData data;

    private CloudCirclePaths(StandInData data) {
        this.data = data;
    }

    static void register(CloudServer cloud) {
        cloud.tlsPort = TLS_PORT;
        new CloudCirclePaths(cloud.data).registerAll(cloud);
    }

    /** Answers POST /group/<name> with the op, for the account of a valid token. */
    static void op(final StandInServer server, String name, final Op op) {
        server.route(GROUP + name, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = StandInServer.parseQuery(
                        new String(StandInServer.readAll(exchange.getRequestBody()), StandInServer.UTF8));
                StandInServer.Reply reply;
                synchronized (server.data) {
                    String uid = server.data.circleTokens.get(form.get("token"));
                    StandInData.Account account = uid == null ? null : server.data.accountById(uid);
                    if (account == null || !uid.equals(form.get("user_id"))) {
                        reply = StandInServer.Reply.error(ERR_TOKEN, "token无效，请重新登录");
                    } else {
                        try {
                            reply = StandInServer.Reply.ok(op.answer(form, account));
                        } catch (Refused e) {
                            reply = StandInServer.Reply.error(e.code, e.getMessage());
                        }
                    }
                }
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", reply.toJson());
            }
        });
    }

    /** The circle of the form's group_id, which the account must be in. */
    static StandInData.Circle circle(StandInData data, Map<String, String> form, StandInData.Account account) throws Refused {
        StandInData.Circle circle;
        try {
            circle = data.circleById(Integer.parseInt(form.get("group_id")));
        } catch (NumberFormatException e) {
            circle = null;
        }
        if (circle == null || data.circleRole(circle, account.id) == 0) {
            throw new Refused(ERR_NO_CIRCLE, "圈子不存在");
        }
        return circle;
    }

    static int intValue(Map<String, String> form, String name, int otherwise) {
        try {
            return Integer.parseInt(form.get(name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** A page of the rows as the app's paged replies hold it (total, per_page, current_page, last_page, data). */
    static JsonObject page(List<?> rows, int page, int pageSize) {
        int size = pageSize > 0 ? pageSize : 300;
        int from = Math.min(rows.size(), (Math.max(page, 1) - 1) * size);
        int to = Math.min(rows.size(), from + size);
        JsonObject reply = new JsonObject();
        reply.addProperty("total", rows.size());
        reply.addProperty("per_page", size);
        reply.addProperty("current_page", Math.max(page, 1));
        reply.addProperty("last_page", Math.max(1, (rows.size() + size - 1) / size));
        reply.add("data", StandInServer.gson.toJsonTree(rows.subList(from, to)));
        return reply;
    }

    /** A circle file as FileList.DataBean's fields; the box's keys come with its hardware id. */
    static JsonObject fileRow(StandInData data, int groupId, StandInData.CircleFile file) {
        JsonObject row = new JsonObject();
        row.addProperty("file_id", file.file_id);
        row.addProperty("group_id", groupId);
        row.addProperty("user_id", file.user_id);
        row.addProperty("file_name", file.file_name);
        row.addProperty("type", file.type);
        row.addProperty("size", file.size);
        row.addProperty("status", file.status);
        row.addProperty("add_time", file.add_time);
        row.addProperty("edit_time", file.edit_time);
        row.addProperty("fullPath", file.path);
        row.addProperty("srcRootPath", file.path);
        JsonArray boxes = new JsonArray();
        StandInData.Box box = data.boxByHardwareId(file.hardware_id);
        if (box != null) {
            JsonObject hardware = new JsonObject();
            hardware.addProperty("hardware_id", box.hardware_id);
            hardware.addProperty("pubkey", box.pubkey);
            hardware.addProperty("prikey", box.prikey);
            boxes.add(hardware);
        }
        row.add("hardware_id", boxes);
        return row;
    }

    /** The circle holding the file, or null. */
    private StandInData.Circle circleOf(StandInData.CircleFile file) {
        for (StandInData.Circle circle : data.circles) {
            if (circle.files.contains(file)) {
                return circle;
            }
        }
        return null;
    }

    /** The file ids of the form's file_id, a JSON list. */
    private static List<Integer> fileIds(Map<String, String> form) throws Refused {
        List<Integer> ids = new ArrayList<>();
        try {
            for (com.google.gson.JsonElement id : new com.google.gson.JsonParser().parse(form.get("file_id")).getAsJsonArray()) {
                ids.add(id.getAsInt());
            }
        } catch (RuntimeException e) {
            throw new Refused(ERR_PARAM, "请选择文件");
        }
        return ids;
    }

    private void registerAll(CloudServer cloud) {
        cloud.route(LOGIN, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = StandInServer.parseQuery(
                        new String(StandInServer.readAll(exchange.getRequestBody()), StandInServer.UTF8));
                StandInServer.Reply reply;
                synchronized (data) {
                    StandInData.Account account = data.accountByUsername(String.valueOf(form.get("account")));
                    if (account == null || !account.passwordMd5().equalsIgnoreCase(String.valueOf(form.get("password")))) {
                        reply = StandInServer.Reply.error(ERR_LOGIN, "账号或密码错误");
                    } else {
                        String token = StandInData.newSession();
                        data.circleTokens.put(token, account.id);
                        JsonObject bean = new JsonObject();
                        bean.addProperty("token", token);
                        reply = StandInServer.Reply.ok(bean);
                    }
                }
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", reply.toJson());
            }
        });
        op(cloud, "usersGroup", new Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) {
                List<JsonObject> rows = new ArrayList<>();
                for (StandInData.Circle circle : data.circles) {
                    int role = data.circleRole(circle, account.id);
                    if (role != 0) {
                        JsonObject row = new JsonObject();
                        row.addProperty("group_id", circle.group_id);
                        row.addProperty("name", circle.name);
                        row.addProperty("icon", circle.icon);
                        row.addProperty("status", role);
                        rows.add(row);
                    }
                }
                return page(rows, intValue(form, "page", 1), intValue(form, "page_size", 300));
            }
        });
        op(cloud, "usersGroupTotal", new Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) {
                int created = 0;
                int joined = 0;
                for (StandInData.Circle circle : data.circles) {
                    if (account.id.equals(circle.creator)) {
                        created++;
                    } else if (data.circleRole(circle, account.id) != 0) {
                        joined++;
                    }
                }
                JsonObject total = new JsonObject();
                total.addProperty("create", created);
                total.addProperty("join", joined);
                return total;
            }
        });
        op(cloud, "createGroup", new Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws Refused {
                String name = form.get("name");
                if (name == null || name.trim().isEmpty()) {
                    throw new Refused(ERR_PARAM, "请输入名称");
                }
                StandInData.Circle circle = new StandInData.Circle();
                for (StandInData.Circle other : data.circles) {
                    circle.group_id = Math.max(circle.group_id, other.group_id);
                }
                circle.group_id++;
                circle.name = name;
                circle.icon = "";
                circle.type = form.get("type");
                circle.creator = account.id;
                StandInData.CircleMember creator = new StandInData.CircleMember();
                creator.uid = account.id;
                creator.status = 9;
                circle.members.add(creator);
                data.circles.add(circle);
                JsonObject created = new JsonObject();
                created.addProperty("group_id", circle.group_id);
                return created;
            }
        });
        op(cloud, "fileList", new Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws Refused {
                StandInData.Circle circle = circle(data, form, account);
                String keyword = form.get("keyword");
                List<StandInData.CircleFile> files = new ArrayList<>();
                for (StandInData.CircleFile file : circle.files) {
                    if (keyword == null || file.file_name.toLowerCase().contains(keyword.toLowerCase())) {
                        files.add(file);
                    }
                }
                final boolean byTime = "add_time".equals(form.get("order"));
                final boolean descending = "desc".equals(form.get("order_type"));
                Collections.sort(files, new Comparator<StandInData.CircleFile>() {
                    @Override
                    public int compare(StandInData.CircleFile a, StandInData.CircleFile b) {
                        int c = byTime ? a.add_time.compareTo(b.add_time) : a.file_name.compareToIgnoreCase(b.file_name);
                        return descending ? -c : c;
                    }
                });
                List<JsonObject> rows = new ArrayList<>();
                for (StandInData.CircleFile file : files) {
                    rows.add(fileRow(data, circle.group_id, file));
                }
                return page(rows, intValue(form, "page", 1), intValue(form, "page_size", 300));
            }
        });
            op(cloud, "cancelShare", new Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws Refused {
                List<JsonObject> results = new ArrayList<>();
                for (int id : fileIds(form)) {
                    StandInData.CircleFile file = data.circleFile(id);
                    StandInData.Circle circle = file == null ? null : circleOf(file);
                    JsonObject result = new JsonObject();
                    result.addProperty("file_id", String.valueOf(id));
                    int role = circle == null ? 0 : data.circleRole(circle, account.id);
                    if (role == 0) {
                        result.addProperty("code", ERR_NO_CIRCLE);
                        result.addProperty("description", "文件不存在");
                    } else if (!account.id.equals(file.user_id) && role == 1 && (file.status & 2) == 0) {
                        result.addProperty("code", ERR_PARAM);
                        result.addProperty("description", "没有权限");
                    } else {
                        circle.files.remove(file);
                        result.addProperty("code", 0);
                        result.addProperty("description", "取消共享成功");
                    }
                    results.add(result);
                }
                return results;
            }
        });
        op(cloud, "modifyStatus", new Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws Refused {
                int status = intValue(form, "status", 1);
                List<StandInData.CircleFile> files = new ArrayList<>();
                for (int id : fileIds(form)) {
                    StandInData.CircleFile file = data.circleFile(id);
                    if (file == null || !account.id.equals(file.user_id)) {
                        throw new Refused(ERR_PARAM, "无法设置文件权限");
                    }
                    files.add(file);
                }
                List<JsonObject> results = new ArrayList<>();
                for (StandInData.CircleFile file : files) {
                    file.status = status;
                    JsonObject result = new JsonObject();
                    result.addProperty("file_id", String.valueOf(file.file_id));
                    result.addProperty("status", status);
                    results.add(result);
                }
                return results;
            }
        });
    }
}
