/*
 * Part of the box stand-in (BoxServer): the box's desktop and its web apps. The desktop
 * (/app/desktop.html desktop) lists the box's desktop items of StandInData (its web apps and the
 * app's own entries) and one "usb" item for each USB disk plugged into the box, a folder under
 * usb/ of the box's folder (the app's path "/*usb-NAME*"). The web apps' pages are plain HTML
 * pages whose links call the app's JS bridges (mNetDisk, mDDNS, callbackObj, mDesktop, mPage);
 * the downloader's control (/oapps/aria/control.php, plain JSON) tells whether it runs. The items'
 * icons (/static/images/app/ICON, the icon that an item's data names) are the plain one-colour
 * PNG files of stubs/desktop-icons.
 *
 * The USB disk's search (/app/files.html search with a uuid) runs as a job on the box: the start
 * finds the matching files (through the box's own search of BoxFilePaths), a poll (check
 * "percent") hands them over at 100 percent, a cancel (check "cancel") drops the job. A search
 * without a uuid goes to the box's own search.
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.google.gson.JsonObject;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.desktop.UDiskSearch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BoxDesktopPaths {

    static final String DESKTOP = "/app/desktop.html";
    static final String ARIA_CONTROL = "/oapps/aria/control.php";
    static final String ICONS = "/static/images/app/";

    /** The web apps' pages: path, title, body. */
    private static final String[][] PAGES = {
            {"/desktop/controlpanel/mobile/index.html", "控制面板",
                    "<a href=\"javascript:mNetDisk.jumpTo('/*public*/')\">打开家庭圈</a>"
                            + "<a href=\"javascript:mHardDisk.jumpToIncrease(0,0)\">扩容硬盘</a>"
                            + "<a href=\"javascript:mDesktop.refresh()\">刷新桌面</a>"
                            + "<a href=\"javascript:mPage.close()\">关闭</a>"},
            {"/oapps/aria/phone.html", "离线下载",
                    "<form><input name=\"url\" placeholder=\"下载链接\"><button>开始下载</button></form>"},
            {"/oapps/ddns/index.html", "动态域名",
                    "<input id=\"host\" placeholder=\"域名\"><input id=\"port\" placeholder=\"端口\">"
                            + "<button onclick=\"mDDNS.set(host.value,port.value)\">保存</button>"},
            {"/oapps/ipfs/index.html", "IPFS",
                    "<input id=\"hash\" placeholder=\"IPFS 哈希\">"
                            + "<button onclick=\"callbackObj.ipfsCopy(hash.value)\">复制</button>"
                            + "<button onclick=\"callbackObj.ipfsPlay(JSON.stringify({type:1,hash:hash.value,url:'',mode:0}))\">播放</button>"},
            {"/oapps/photo/index.html", "网络相册", "<p>网络相册</p>"},
    };

    private final BoxServer box;

    /** The USB disk's search jobs: uuid -> the files found and not yet handed over. */
    private final Map<String, List<GetFileList.CloudFileBean>> searches = new HashMap<>();

    private BoxDesktopPaths(BoxServer box) {
        this.box = box;
    }

    /** Adds the desktop paths to the box. */
    static void register(BoxServer box) {
        new BoxDesktopPaths(box).registerAll();
    }

    private void registerAll() {
        final StandInServer.Handler fileSearch = box.handler(BoxFilePaths.FILES, "search");
        box.handle(BoxFilePaths.FILES, "search", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                String uuid = call.param("uuid");
                if (uuid == null) {
                    return fileSearch.handle(call);
                }
                String check = call.param("check");
                UDiskSearch progress = new UDiskSearch();
                if (check == null) {
                    JsonObject params = call.params.deepCopy();
                    params.remove("uuid");
                    params.addProperty("page_size", Integer.MAX_VALUE);
                    StandInServer.Reply found = fileSearch.handle(new StandInServer.Call(call.path, call.method, params, call.query));
                    if (found.code != 0) {
                        return found;
                    }
                    searches.put(uuid, new ArrayList<>(((NetdiskSearch) found.data).getList()));
                    progress.setPercent(0);
                } else if ("percent".equals(check)) {
                    List<GetFileList.CloudFileBean> list = searches.remove(uuid);
                    progress.setList(list == null ? new ArrayList<GetFileList.CloudFileBean>() : list);
                    progress.setRecords(progress.getList().size());
                    progress.setPercent(100);
                } else {
                    searches.remove(uuid);
                }
                return StandInServer.Reply.ok(progress);
            }
        });
        box.handle(DESKTOP, "desktop", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(StandInServer.Call call) {
                StandInData.Box device = box.data.boxByHardwareId(call.query("dveid"));
                if (device == null) {
                    return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
                }
                if (box.sessionMember(device, call) == null) {
                    return StandInServer.Reply.error(BoxServer.ERR_SESSION, "登录超时，请重新登录");
                }
                List<StandInData.DesktopApp> items = new ArrayList<>(device.desktop);
                items.addAll(usbDisks());
                Map<String, Object> desktop = new LinkedHashMap<>();
                desktop.put("filelist", items);
                return StandInServer.Reply.ok(desktop);
            }
        });
        box.route(ARIA_CONTROL, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery());
                StandInData.Box device;
                synchronized (box.data) {
                    device = box.data.boxByHardwareId(query.get("dveid"));
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                if (device == null) {
                    reply.put("code", BoxServer.ERR_NO_DEVICE);
                    reply.put("description", "设备不存在");
                } else {
                    reply.put("code", 0);
                    reply.put("description", "success");
                    Map<String, Object> status = new LinkedHashMap<>();
                    status.put("status", device.aria_status);
                    reply.put("data", status);
                }
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", StandInServer.gson.toJson(reply));
            }
        });
        box.route(ICONS, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File icon = new File("stubs/desktop-icons", exchange.getRequestURI().getPath().substring(ICONS.length()));
                if (icon.isFile()) {
                    BoxFilePaths.sendFile(exchange, icon);
                } else {
                    StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "");
                }
            }
        });
        for (final String[] page : PAGES) {
            box.route(page[0], new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[1]
                                    + "</title></head><body><h1>" + page[1] + "</h1>" + page[2] + "</body></html>");
                }
            });
        }
    }

    /** One desktop item for each USB disk, a folder under usb/ of the box's folder. */
    private List<StandInData.DesktopApp> usbDisks() {
        List<StandInData.DesktopApp> disks = new ArrayList<>();
        File[] folders = new File(box.folder, "usb").listFiles();
        if (folders == null) {
            return disks;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            if (folder.isDirectory()) {
                StandInData.DesktopApp disk = new StandInData.DesktopApp();
                disk.id = "usb-" + folder.getName();
                disk.name = folder.getName();
                disk.type = "usb";
                disk.content = "/*usb-" + folder.getName() + "*";
                disk.icon = "usb.png";
                disks.add(disk);
            }
        }
        return disks;
    }
}
