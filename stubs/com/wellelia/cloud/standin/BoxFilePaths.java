/*
 * Part of the box stand-in (BoxServer): the box's file paths, /app/files.html, over the box's real
 * folder. The app's paths map onto the folder as its UrlBuilder maps them: "/*public*\/x" is
 * public/x (the family circle), "/*usb-NAME*\/x" is usb/NAME/x (a USB or system partition), and
 * any other path is under the user's home, home/<account>/.
 *
 * The app sends these requests to the box through the pipe (RetrofitClient.getLocalSecure: the
 * box's keys both ways) and through the cloud (RetrofitClient.getDefault: the request under the
 * box's keys, the reply under the app's default key, the cloud handing the request on to the box
 * named by dveid); relay(cloud) hands them on from there.
 *
 * Methods: pathList, fileInfo, pathSystem.
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.util.AesCrypto;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class BoxFilePaths {

    static final String FILES = "/app/files.html";

    /** No such file or folder on the box. */
    static final int ERR_NOT_FOUND = 10010;
    /** A path outside the user's folders. */
    static final int ERR_BAD_PATH = 10011;

    private final BoxServer box;

    private BoxFilePaths(BoxServer box) {
        this.box = box;
    }

    /** Adds the file paths to the box. */
    static void register(BoxServer box) {
        new BoxFilePaths(box).registerAll();
    }

    /** One request in its user's terms: the box, the user's account name, the params. */
    private abstract class FileHandler implements StandInServer.Handler {
        @Override
        public StandInServer.Reply handle(StandInServer.Call call) {
            StandInData.Box device = box.data.boxByHardwareId(call.query("dveid"));
            if (device == null) {
                return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
            }
            StandInData.Member member = box.sessionMember(device, call);
            if (member == null) {
                return StandInServer.Reply.error(BoxServer.ERR_SESSION, "登录超时，请重新登录");
            }
            String account = box.data.accountById(box.data.boxSessions.get(call.param("session"))).username;
            try {
                return handle(call, account);
            } catch (IOException e) {
                return StandInServer.Reply.error(ERR_BAD_PATH, String.valueOf(e.getMessage()));
            }
        }

        abstract StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException;
    }

    private void handle(String method, FileHandler handler) {
        box.handle(FILES, method, handler);
    }

    private void registerAll() {
        handle("pathList", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                String path = folderPath(call.param("path"));
                File dir = resolve(account, path);
                if (!dir.isDirectory()) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "文件夹不存在");
                }
                List<GetFileList.CloudFileBean> beans = new ArrayList<>();
                for (File file : children(dir)) {
                    beans.add(bean(file, path));
                }
                sort(beans, call.param("sort_name"), call.param("sort_mode"));
                return StandInServer.Reply.ok(page(beans, intParam(call, "page", 1), intParam(call, "page_size", 300)));
            }
        });
        handle("fileInfo", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                String path = call.param("path");
                File file = resolve(account, path);
                if (!file.exists()) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "文件不存在");
                }
                String trimmed = trimSlash(path);
                int slash = trimmed.lastIndexOf('/');
                return StandInServer.Reply.ok(bean(file, slash <= 0 ? "/" : trimmed.substring(0, slash + 1)));
            }
        });
        handle("pathSystem", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                List<GetFileList.CloudFileBean> beans = new ArrayList<>();
                for (File partition : children(new File(box.folder, "usb"))) {
                    if (partition.isDirectory()) {
                        GetFileList.CloudFileBean bean = bean(partition, "/");
                        bean.setName("*usb-" + partition.getName() + "*");
                        beans.add(bean);
                    }
                }
                return StandInServer.Reply.ok(page(beans, 1, Math.max(1, beans.size())));
            }
        });
    }

    // ---- the folder

    /** The file or folder of an app path, for this account; fails for a path leaving its root. */
    File resolve(String account, String path) throws IOException {
        String rest = path == null ? "/" : path;
        File root;
        if (rest.startsWith("/*public*")) {
            root = new File(box.folder, "public");
            rest = rest.substring("/*public*".length());
        } else if (rest.startsWith("/*usb-")) {
            int end = rest.indexOf('*', 6);
            if (end < 0) {
                throw new IOException("路径错误");
            }
            root = new File(new File(box.folder, "usb"), rest.substring(6, end));
            rest = rest.substring(end + 1);
        } else {
            root = new File(box.folder, "home/" + account);
        }
        File file = rest.replace("/", "").isEmpty() ? root : new File(root, rest);
        String canonical = file.getCanonicalPath();
        String rootPath = root.getCanonicalPath();
        if (!canonical.equals(rootPath) && !canonical.startsWith(rootPath + File.separator)) {
            throw new IOException("路径错误");
        }
        return file;
    }

    static List<File> children(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    /** A folder path as the beans carry it: starting and ending with "/". */
    static String folderPath(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String p = path.startsWith("/") ? path : "/" + path;
        return p.endsWith("/") ? p : p + "/";
    }

    static String trimSlash(String path) {
        String p = path == null ? "/" : path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /** The bean of a file in the folder of app path parent. */
    static GetFileList.CloudFileBean bean(File file, String parent) {
        GetFileList.CloudFileBean bean = new GetFileList.CloudFileBean(
                file.isDirectory() ? 1 : MediaTypes.getCategory(file.getName()),
                time(file.lastModified()), file.getName(), folderPath(parent), 2,
                file.isDirectory() ? 0 : file.length());
        bean.setDay(day(file.lastModified()));
        return bean;
    }

    static void sort(List<GetFileList.CloudFileBean> beans, String sortName, final String sortMode) {
        final String by = sortName == null ? "name" : sortName;
        Collections.sort(beans, new Comparator<GetFileList.CloudFileBean>() {
            @Override
            public int compare(GetFileList.CloudFileBean a, GetFileList.CloudFileBean b) {
                int c;
                if ("time".equals(by)) {
                    c = a.getMtime().compareTo(b.getMtime());
                } else if ("size".equals(by)) {
                    c = Long.compare(a.getSize(), b.getSize());
                } else {
                    c = a.getName().compareToIgnoreCase(b.getName());
                }
                return "desc".equals(sortMode) ? -c : c;
            }
        });
    }

    static GetFileList page(List<GetFileList.CloudFileBean> beans, int page, int pageSize) {
        int from = Math.min(beans.size(), (page - 1) * pageSize);
        int to = Math.min(beans.size(), from + pageSize);
        GetFileList list = new GetFileList();
        list.setList(new ArrayList<>(beans.subList(from, to)));
        list.setPage(page);
        list.setPage_size(pageSize);
        list.setRecords(beans.size());
        list.setTid(1);
        return list;
    }

    static int intParam(StandInServer.Call call, String name, int otherwise) {
        String value = call.param(name);
        try {
            return value == null ? otherwise : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ---- through the cloud

    /**
     * Answers /app/files.html at the cloud too, handing the request on to the box (the pipe port)
     * as it came, and the box's reply back under the app's default key.
     */
    static void relay(final CloudServer cloud) {
        cloud.route(FILES, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                byte[] body = StandInServer.readAll(exchange.getRequestBody());
                StandInData.Box device;
                synchronized (cloud.data) {
                    device = cloud.data.boxByHardwareId(StandInServer.parseQuery(query).get("dveid"));
                }
                if (device == null) {
                    StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "no such box");
                    return;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + BoxServer.PORT
                        + FILES + (query == null ? "" : "?" + query)).openConnection();
                connection.setRequestMethod(exchange.getRequestMethod());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                if (body.length > 0) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
                int status = connection.getResponseCode();
                if (status != 200) {
                    StandInServer.send(exchange, status, "text/plain; charset=utf-8", "");
                    return;
                }
                String reply = new String(StandInServer.readAll(connection.getInputStream()), StandInServer.UTF8);
                StandInServer.send(exchange, 200, "text/plain; charset=utf-8",
                        AesCrypto.encrypt(AesCrypto.decrypt(reply, device.pubkey, device.prikey)));
            }
        });
    }
}
