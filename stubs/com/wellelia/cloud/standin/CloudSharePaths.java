/*
 * Part of the cloud server stand-in (CloudServer) and the box stand-in (BoxServer): the share links
 * of the share sheet, kept in StandInData.shares.
 *
 * Cloud apps/OutShare.html getPhoneLocalOutShareLink (phone files: lists of {path, name, ...})
 * makes a link for the signed-in account and answers ShareLocalFileBean (link, id, file_list with
 * an id per path). Box app/files.html ownAppUpload (the box's files: list, a JSON array of
 * {type, path}, each an existing file of the user's; deadline) makes a link for the box and
 * answers ShareFileNewBean (link, id, file_list).
 * Cloud share.html?_r=... (the invitation to a box that the app builds: method "device", params
 * {devid}) is the page the invited open: it names the box, or answers 404 for no such box.
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CloudSharePaths {

    static final String OUT_SHARE = "/apps/OutShare.html";
    static final String INVITATION = "/share.html";
    /** Where a link points: the cloud's share page with the link's id. */
    static final String LINK_BASE = "http://service.netdisk.example" + OUT_SHARE + "?id=";

    /** Nothing to share (no files, or a file that is not there). */
    static final int ERR_NOTHING_TO_SHARE = 10020;

    private final StandInData data;

    private CloudSharePaths(StandInData data) {
        this.data = data;
    }

    /** Adds apps/OutShare.html to the cloud. */
    static void register(CloudServer cloud) {
        final CloudSharePaths paths = new CloudSharePaths(cloud.data);
        cloud.handle(OUT_SHARE, "getPhoneLocalOutShareLink", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                return paths.phoneLink(call);
            }
        });
        cloud.route(INVITATION, new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                String r = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("_r");
                com.google.gson.JsonObject packed = r == null ? null : StandInServer.decodeR(r, null, null);
                StandInData.Box box = null;
                if (packed != null && "device".equals(packed.get("method").getAsString())) {
                    synchronized (paths.data) {
                        box = paths.data.boxByHardwareId(packed.getAsJsonObject("params").get("devid").getAsString());
                    }
                }
                if (box == null) {
                    StandInServer.send(exchange, 404, "text/html; charset=utf-8", "<html><body>私有云不存在</body></html>");
                    return;
                }
                StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body>邀请你加入私有云 " + box.alias + "</body></html>");
            }
        });
    }

    /** Adds ownAppUpload to the box's file paths. */
    static void register(final BoxServer box) {
        final CloudSharePaths paths = new CloudSharePaths(box.data);
        box.handle(BoxFilePaths.FILES, "ownAppUpload", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                return paths.boxLink(box, call);
            }
        });
    }

    private StandInServer.Reply phoneLink(StandInServer.Call call) {
        StandInData.Account account = data.accountBySession(call.param("session"));
        if (account == null || !account.id.equals(call.param("uid"))) {
            return StandInServer.Reply.error(CloudServer.ERR_SESSION, "登录超时，请重新登录");
        }
        JsonElement lists = call.params.get("lists");
        if (lists == null || !lists.isJsonArray() || lists.getAsJsonArray().size() == 0) {
            return StandInServer.Reply.error(ERR_NOTHING_TO_SHARE, "请先选择文件");
        }
        StandInData.ShareLink share = newShare(account.id, call.param("share_to"));
        for (JsonElement item : lists.getAsJsonArray()) {
            share.paths.add(item.getAsJsonObject().get("path").getAsString());
        }
        return StandInServer.Reply.ok(reply(share));
    }

    private StandInServer.Reply boxLink(BoxServer box, StandInServer.Call call) {
        StandInData.Box device = data.boxByHardwareId(call.query("dveid"));
        if (device == null) {
            return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
        }
        StandInData.Member member = box.sessionMember(device, call);
        if (member == null) {
            return StandInServer.Reply.error(BoxServer.ERR_SESSION, "登录超时，请重新登录");
        }
        String account = data.accountById(member.uid).username;
        String list = call.param("list");
        JsonArray files = list == null ? new JsonArray() : new JsonParser().parse(list).getAsJsonArray();
        if (files.size() == 0) {
            return StandInServer.Reply.error(ERR_NOTHING_TO_SHARE, "请先选择文件");
        }
        StandInData.ShareLink share = newShare(member.uid, call.param("share_to"));
        share.hardware_id = device.hardware_id;
        share.deadline = call.param("deadline");
        for (JsonElement item : files) {
            String path = item.getAsJsonObject().get("path").getAsString();
            if (!boxFile(box, account, path).isFile()) {
                return StandInServer.Reply.error(ERR_NOTHING_TO_SHARE, "文件不存在");
            }
            share.paths.add(path);
        }
        return StandInServer.Reply.ok(reply(share));
    }

    /** The box's file of an app path: "/*public*\/x" is public/x, another path is in the user's home. */
    private static File boxFile(BoxServer box, String account, String path) {
        if (path.startsWith("/*public*")) {
            return new File(new File(box.folder, "public"), path.substring("/*public*".length()));
        }
        return new File(new File(box.folder, "home/" + account), path);
    }

    private StandInData.ShareLink newShare(String uid, String shareTo) {
        StandInData.ShareLink share = new StandInData.ShareLink();
        share.id = String.valueOf(data.shares.size() + 1);
        share.link = LINK_BASE + share.id;
        share.uid = uid;
        share.share_to = shareTo;
        data.shares.add(share);
        return share;
    }

    /** link, id and file_list (path, id, link of each file), as ShareLocalFileBean and ShareFileNewBean read them. */
    private static Map<String, Object> reply(StandInData.ShareLink share) {
        List<Map<String, String>> fileList = new ArrayList<>();
        for (int i = 0; i < share.paths.size(); i++) {
            Map<String, String> file = new LinkedHashMap<>();
            file.put("path", share.paths.get(i));
            file.put("id", share.id + "-" + (i + 1));
            file.put("link", share.link + "&file=" + (i + 1));
            fileList.add(file);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("link", share.link);
        reply.put("id", share.id);
        reply.put("file_list", fileList);
        return reply;
    }
}
