/*
 * Part of the box stand-in (BoxServer): the box's side of the share circles, over the box's folder
 * and the circles of StandInData (the circle service's state, CloudCirclePaths).
 *
 * /app/files.html method share {hardware_id, group_id, file_list (JSON [{name, type, real_path}]),
 * session, uid, token}: the user of the box session, a member of the circle, shares these files or
 * folders of the box (the app's paths, under the user's home or the family circle) into the
 * circle, which records them (owner, box, path, name, type, size, time) with download and share
 * allowed to the members (status 1|8). Answers one ShareToShareCircle {name, real_path, code,
 * description} per entry; a missing file gets its own error code there.
 *
 * GET /disk/showfile.html?is_share=1&uid&token&path=/*share*\/<circle>/<file id>[/rest]&dveid
 * &operate=download|read: the bytes (Range too) of the circle file, or of the file under a shared
 * folder at rest, from its owner's folder; for the holder of a circle token of uid, a member of
 * the circle. operate=download needs the owner, or the download bit (8) of the file's status.
 *
 * GET /home/<account>/*share*\/<circle>/<file id>[/rest]?dveid (the pipe's downloads, which put the
 * app's path "/*share*\/..." under the user's home): the same bytes for that user, who must be
 * allowed to download them.
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class BoxCirclePaths {

    static final String SHOW_FILE = "/disk/showfile.html";
    /** The prefix of a circle file's path in the app. */
    static final String SHARE = "/*share*/";

    /** The status of a newly shared file: the base bit and download (8). */
    static final int NEW_STATUS = 1 | 8;

    private final BoxServer box;
    private final BoxFilePaths files;

    private BoxCirclePaths(BoxServer box) {
        this.box = box;
        this.files = new BoxFilePaths(box);
    }

    static void register(BoxServer box) {
        new BoxCirclePaths(box).registerAll();
    }

    private void registerAll() {
        box.handle(BoxFilePaths.FILES, "share", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                return share(call);
            }
        });
        box.route(SHOW_FILE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery());
                File file;
                synchronized (box.data) {
                    file = circleFile(query);
                }
                if (file == null || !file.isFile()) {
                    StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "");
                    return;
                }
                BoxFilePaths.sendFile(exchange, file);
            }
        });
        for (final StandInData.Account account : box.data.accounts) {
            HttpHandler bodies = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    String dveid = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("dveid");
                    File file;
                    synchronized (box.data) {
                        file = circleFile(account.id, dveid, path.substring(path.indexOf(SHARE) + SHARE.length()), true);
                    }
                    if (file == null || !file.isFile()) {
                        StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "");
                        return;
                    }
                    BoxFilePaths.sendFile(exchange, file);
                }
            };
            box.route("/home/" + account.username + SHARE, bodies);
            box.route("/home/" + account.username + "/" + SHARE, bodies);
        }
    }

    private StandInServer.Reply share(StandInServer.Call call) {
        StandInData data = box.data;
        StandInData.Box device = data.boxByHardwareId(call.query("dveid"));
        if (device == null) {
            return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
        }
        StandInData.Member member = box.sessionMember(device, call);
        if (member == null) {
            return StandInServer.Reply.error(BoxServer.ERR_SESSION, "登录超时，请重新登录");
        }
        if (!member.uid.equals(data.circleTokens.get(call.param("token")))) {
            return StandInServer.Reply.error(CloudCirclePaths.ERR_TOKEN, "token无效，请重新登录");
        }
        StandInData.Circle circle;
        try {
            circle = data.circleById(Integer.parseInt(call.param("group_id")));
        } catch (NumberFormatException e) {
            circle = null;
        }
        if (circle == null || data.circleRole(circle, member.uid) == 0) {
            return StandInServer.Reply.error(CloudCirclePaths.ERR_NO_CIRCLE, "圈子不存在");
        }
        String account = data.accountById(member.uid).username;
        List<JsonObject> results = new ArrayList<>();
        for (JsonElement entry : new JsonParser().parse(call.param("file_list")).getAsJsonArray()) {
            JsonObject share = entry.getAsJsonObject();
            String path = share.get("real_path").getAsString();
            JsonObject result = new JsonObject();
            result.addProperty("name", share.get("name").getAsString());
            result.addProperty("real_path", path);
            File file;
            try {
                file = files.resolve(account, path);
            } catch (IOException e) {
                file = null;
            }
            if (file == null || !file.exists()) {
                result.addProperty("code", BoxFilePaths.ERR_NOT_FOUND);
                result.addProperty("description", "文件不存在");
            } else {
                StandInData.CircleFile shared = new StandInData.CircleFile();
                shared.file_id = data.newCircleFileId();
                shared.user_id = member.uid;
                shared.hardware_id = device.hardware_id;
                shared.path = path;
                shared.file_name = share.get("name").getAsString();
                shared.type = share.get("type").getAsInt();
                shared.size = file.isDirectory() ? 0 : file.length();
                shared.status = NEW_STATUS;
                shared.add_time = BoxFilePaths.time(System.currentTimeMillis());
                shared.edit_time = BoxFilePaths.time(file.lastModified());
                circle.files.add(shared);
                result.addProperty("code", 0);
                result.addProperty("description", "共享成功");
            }
            results.add(result);
        }
        return StandInServer.Reply.ok(results);
    }

    /** The file of the box's folder that a showfile request names, for the token's user; null if none or refused. */
    private File circleFile(Map<String, String> query) {
        String uid = box.data.circleTokens.get(query.get("token"));
        String path = query.get("path");
        if (!"1".equals(query.get("is_share")) || uid == null || !uid.equals(query.get("uid"))
                || path == null || !path.startsWith(SHARE)) {
            return null;
        }
        return circleFile(uid, query.get("dveid"), path.substring(SHARE.length()), "download".equals(query.get("operate")));
    }

    /**
     * The file of the box's folder at "<circle>/<file id>[/rest]" of the circles, for the user uid,
     * a member of the circle (who must be allowed to download it, for a download); null if none or
     * refused.
     */
    private File circleFile(String uid, String dveid, String share, boolean download) {
        StandInData data = box.data;
        if (data.boxByHardwareId(dveid) == null) {
            return null;
        }
        String[] parts = share.split("/", 3);
        StandInData.Circle circle;
        StandInData.CircleFile shared;
        try {
            circle = data.circleById(Integer.parseInt(parts[0]));
            shared = parts.length < 2 ? null : data.circleFile(Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
        if (circle == null || shared == null || !circle.files.contains(shared) || data.circleRole(circle, uid) == 0
                || !shared.hardware_id.equals(dveid)) {
            return null;
        }
        if (download && !uid.equals(shared.user_id) && (shared.status & 8) == 0) {
            return null;
        }
        try {
            return files.resolve(data.accountById(shared.user_id).username,
                    parts.length < 3 ? shared.path : BoxFilePaths.folderPath(shared.path) + parts[2]);
        } catch (IOException e) {
            return null;
        }
    }
}
