/*
 * Part of the box stand-in (BoxServer): the box's albums, /app/files.html pathAlbum, over the box's
 * real folder, as the chat's picture and video pickers ask for them (through the cloud, which hands
 * the request on to the box). An album is a folder of the user's home (home/<account>/) or of the
 * family circle (public/) that holds files of the category asked for (3 pictures, 5 videos) itself:
 * its name and the app path of its parent folder, the number of such files and the app path of the
 * first one (the cover). The home is the album with the empty name at "/", the family circle the
 * album "*public*" at "/".
 */
package com.wellelia.cloud.standin;

import com.wellelia.cloud.media.MediaTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BoxAlbumPaths {

    private final BoxServer box;

    private BoxAlbumPaths(BoxServer box) {
        this.box = box;
    }

    /** Adds the album path to the box. */
    static void register(BoxServer box) {
        final BoxAlbumPaths paths = new BoxAlbumPaths(box);
        box.handle(BoxFilePaths.FILES, "pathAlbum", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                return paths.albums(call);
            }
        });
    }

    private StandInServer.Reply albums(StandInServer.Call call) {
        StandInData.Box device = box.data.boxByHardwareId(call.query("dveid"));
        if (device == null) {
            return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
        }
        if (box.sessionMember(device, call) == null) {
            return StandInServer.Reply.error(BoxServer.ERR_SESSION, "登录超时，请重新登录");
        }
        String account = box.data.accountById(box.data.boxSessions.get(call.param("session"))).username;
        int category = BoxFilePaths.intParam(call, "category", 3);
        List<Map<String, Object>> albums = new ArrayList<>();
        add(albums, new File(box.folder, "home/" + account), "", "/", "/", category);
        add(albums, new File(box.folder, "public"), "*public*", "/", "/*public*/", category);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("page", 1);
        reply.put("page_size", albums.size());
        reply.put("records", albums.size());
        reply.put("list", albums);
        return StandInServer.Reply.ok(reply);
    }

    /**
     * Adds the folder (name and parent as the album shows them; appPath its own app path) when it
     * holds files of the category, then its sub-folders.
     */
    private static void add(List<Map<String, Object>> albums, File folder, String name, String parent,
                            String appPath, int category) {
        List<File> files = new ArrayList<>();
        List<File> folders = new ArrayList<>();
        for (File child : BoxFilePaths.children(folder)) {
            if (child.isDirectory()) {
                folders.add(child);
            } else if (MediaTypes.getCategory(child.getName()) == category) {
                files.add(child);
            }
        }
        if (!files.isEmpty()) {
            Map<String, Object> album = new LinkedHashMap<>();
            album.put("file", appPath + files.get(0).getName());
            album.put("file_num", files.size());
            album.put("name", name);
            album.put("path", parent);
            albums.add(album);
        }
        for (File sub : folders) {
            add(albums, sub, sub.getName(), appPath, appPath + sub.getName() + "/", category);
        }
    }
}
