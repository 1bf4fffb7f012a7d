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
 * Methods: pathList, fileInfo, pathSystem and usbList (the folders of usb/), mkdir, pathRname, search,
 * pathCategory, treeList, timeaxis, timeaxis_list, and the tasks pathCopy, pathMove, pathDelete
 * (entries sent in batches under a uuid, run by the box one entry after another; the same uuid
 * with check=percent or check=cancel watches or stops it) with getTaskList.
 *
 * File bodies: GET /home/<account>/.., /public/.., /usb/.. (with Range), and the list pictures of
 * /disk/files.html?explorer=image; sent at the rate StandIns.setBoxSendRate sets (as fast as they can
 * at each start).
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.GetTreeList;
import com.wellelia.cloud.domain.netdisk.NetdiskFileOperationBean;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.netdisk.TaskList;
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
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class BoxFilePaths {

    static final String FILES = "/app/files.html";

    /** No such file or folder on the box. */
    static final int ERR_NOT_FOUND = 10010;
    /** A path outside the user's folders. */
    static final int ERR_BAD_PATH = 10011;
    /** The name is taken. */
    static final int ERR_EXISTS = 10012;
    /** A copy, move or delete met a file it could not handle. */
    static final int ERR_TASK = 10013;

    private final BoxServer box;

    BoxFilePaths(BoxServer box) {
        this.box = box;
    }

    /** Adds the file paths to the box. */
    static void register(BoxServer box) {
        new BoxFilePaths(box).registerAll();
        new BoxFilePaths(box).registerBodies();
    }

    /** One request in its user's terms: the box, the user's account name, the params. */
    private abstract class FileHandler implements StandInServer.Handler {
        @Override
        public StandInServer.Reply handle(StandInServer.Call call) {
            StandInData.Box device = box.data.boxByHardwareId(call.query("dveid"));
            if (device == null) {
                return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
            }
            if ("1".equals(call.param("is_share"))) {
                // A share circle's request: in the folders of the user who shared them.
                String sharer = BoxSharePaths.open(box.data, call);
                if (sharer == null) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "共享文件不存在");
                }
                try {
                    return handle(call, sharer);
                } catch (IOException e) {
                    return StandInServer.Reply.error(ERR_BAD_PATH, String.valueOf(e.getMessage()));
                }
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
        handle("usbList", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) {
                List<Map<String, String>> disks = new ArrayList<>();
                for (File partition : children(new File(box.folder, "usb"))) {
                    if (partition.isDirectory()) {
                        Map<String, String> disk = new LinkedHashMap<>();
                        disk.put("name", partition.getName());
                        disk.put("path", "/*usb-" + partition.getName() + "*/");
                        disks.add(disk);
                    }
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("usbList", disks);
                return StandInServer.Reply.ok(reply);
            }
        });
        handle("mkdir", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                File dir = resolve(account, call.param("path"));
                if (dir.exists()) {
                    return StandInServer.Reply.error(ERR_EXISTS, "文件夹已存在");
                }
                if (!dir.getParentFile().isDirectory() || !dir.mkdir()) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "文件夹创建失败");
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        handle("pathRname", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                File from = resolve(account, call.param("path"));
                String to = trimSlash(call.param("rname_to"));
                File target = resolve(account, to);
                if (!from.exists()) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "文件不存在");
                }
                if (target.exists()) {
                    return StandInServer.Reply.error(ERR_EXISTS, "文件名已存在");
                }
                if (!from.renameTo(target)) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "重命名失败");
                }
                return StandInServer.Reply.ok(bean(target, to.substring(0, to.lastIndexOf('/') + 1)));
            }
        });
        handle("search", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                String keyword = call.param("search") == null ? "" : call.param("search").toLowerCase(Locale.ROOT);
                List<Integer> categories = categories(call);
                List<GetFileList.CloudFileBean> found = new ArrayList<>();
                for (GetFileList.CloudFileBean bean : walk(account, folderPath(call.param("path")))) {
                    if (bean.getName().toLowerCase(Locale.ROOT).contains(keyword)
                            && (categories.isEmpty() || categories.contains(bean.getCategory()))
                            && (call.param("timeaxis") == null || bean.getMtime().startsWith(call.param("timeaxis")))) {
                        found.add(bean);
                    }
                }
                sort(found, call.param("sort_name"), call.param("sort_mode"));
                GetFileList page = page(found, intParam(call, "page", 1), intParam(call, "page_size", 300));
                NetdiskSearch search = new NetdiskSearch();
                search.setList(page.getList());
                search.setPage(page.getPage());
                search.setPage_size(page.getPage_size());
                search.setRecords(page.getRecords());
                return StandInServer.Reply.ok(search);
            }
        });
        handle("pathCategory", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                List<Integer> categories = categories(call);
                String path = folderPath(call.param("path"));
                List<GetFileList.CloudFileBean> found = new ArrayList<>();
                List<GetFileList.CloudFileBean> all = intParam(call, "deep", 1) == 0 ? list(account, path) : walk(account, path);
                for (GetFileList.CloudFileBean bean : all) {
                    if (bean.getCategory() != 1 && inCategories(bean.getCategory(), categories)) {
                        found.add(bean);
                    }
                }
                sort(found, call.param("sort_name"), call.param("sort_mode"));
                return StandInServer.Reply.ok(page(found, intParam(call, "page", 1), intParam(call, "page_size", 300)));
            }
        });
        handle("treeList", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                String path = folderPath(call.param("path"));
                File dir = resolve(account, path);
                if (!dir.isDirectory()) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "文件夹不存在");
                }
                List<GetTreeList.TreeBean> folders = new ArrayList<>();
                for (File file : children(dir)) {
                    if (file.isDirectory()) {
                        int children = 0;
                        for (File child : children(file)) {
                            children += child.isDirectory() ? 1 : 0;
                        }
                        folders.add(new GetTreeList.TreeBean(file.getName(), path, children));
                    }
                }
                GetTreeList tree = new GetTreeList();
                tree.setList(folders);
                tree.setPage(1);
                tree.setPage_size(Math.max(1, folders.size()));
                tree.setRecords(folders.size());
                return StandInServer.Reply.ok(tree);
            }
        });
        handle("timeaxis", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                int category = intParam(call, "category", 3);
                int length = "year".equals(call.param("mode")) ? 4 : "month".equals(call.param("mode")) ? 7 : 10;
                Map<String, List<GetFileList.CloudFileBean>> groups = new TreeMap<>(Collections.<String>reverseOrder());
                for (GetFileList.CloudFileBean bean : walk(account, folderPath(call.param("path")))) {
                    if (bean.getCategory() == category) {
                        String key = bean.getMtime().substring(0, length);
                        if (!groups.containsKey(key)) {
                            groups.put(key, new ArrayList<GetFileList.CloudFileBean>());
                        }
                        groups.get(key).add(bean);
                    }
                }
                List<Map<String, Object>> axis = new ArrayList<>();
                for (Map.Entry<String, List<GetFileList.CloudFileBean>> group : groups.entrySet()) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("timeaxis", group.getKey());
                    item.put("file_num", String.valueOf(group.getValue().size()));
                    item.put("path", group.getValue().get(0).getFullPath());
                    axis.add(item);
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("category", category);
                reply.put("timeaxis", axis);
                return StandInServer.Reply.ok(reply);
            }
        });
        handle("timeaxis_list", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) throws IOException {
                int category = intParam(call, "category", 3);
                String timeaxis = call.param("timeaxis");
                List<GetFileList.CloudFileBean> found = new ArrayList<>();
                for (GetFileList.CloudFileBean bean : walk(account, folderPath(call.param("path")))) {
                    if (bean.getCategory() == category && (timeaxis == null || bean.getMtime().startsWith(timeaxis))) {
                        found.add(bean);
                    }
                }
                sort(found, "time", "desc");
                GetFileList page = page(found, intParam(call, "page", 1), intParam(call, "page_size", 300));
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("records", page.getRecords());
                reply.put("category", category);
                reply.put("page", page.getPage());
                reply.put("page_size", page.getPage_size());
                reply.put("list", page.getList());
                return StandInServer.Reply.ok(reply);
            }
        });
        handle("pathCopy", new TaskHandler("CP"));
        handle("pathMove", new TaskHandler("MV"));
        handle("pathDelete", new TaskHandler("RM"));
        handle("getTaskList", new FileHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, String account) {
                List<TaskList> list = new ArrayList<>();
                for (Task task : tasks.values()) {
                    if (task.account.equals(account) && task.started && !task.over) {
                        TaskList item = new TaskList();
                        item.setCmd(task.cmd);
                        item.setUuid(task.uuid);
                        TaskList.DataBean data = new TaskList.DataBean();
                        data.setTotal(task.entries.size());
                        item.setData(data);
                        list.add(item);
                    }
                }
                return StandInServer.Reply.ok(list);
            }
        });
    }

    // ---- copy, move and delete: tasks on the box, watched and cancelled by uuid

    /** Tasks wait before each entry while this is set (StandIns.holdBoxTasks). */
    static volatile boolean hold;

    /** File bodies go out at this many bytes a second (StandIns.setBoxSendRate); 0: as fast as they can. */
    static volatile int sendRate;

    private final Map<String, Task> tasks = new LinkedHashMap<>();

    /** A copy (CP), move (MV) or delete (RM) of entries, sent in batches under one uuid. */
    private class Task implements Runnable {
        final String uuid;
        final String cmd;
        final String account;
        final String src;
        final String dst;
        final List<String[]> entries = new ArrayList<>();
        volatile boolean started;
        volatile boolean over;
        volatile boolean cancelled;
        volatile int done;
        volatile String current = "";
        volatile String failure;

        Task(String uuid, String cmd, String account, String src, String dst) {
            this.uuid = uuid;
            this.cmd = cmd;
            this.account = account;
            this.src = src;
            this.dst = dst;
        }

        @Override
        public void run() {
            for (String[] entry : entries) {
                while (hold && !cancelled) {
                    pause();
                }
                if (cancelled) {
                    break;
                }
                try {
                    // Files come by name (under src_path), folders by their path under src_path.
                    String path = src == null ? entry[1] : trimSlash(src) + "/" + trimSlash(entry[1]).replaceFirst("^/", "");
                    File from = resolve(account, path);
                    current = trimSlash(path);
                    if (!from.exists()) {
                        failure = "文件不存在：" + current;
                    } else if ("RM".equals(cmd)) {
                        delete(from);
                    } else {
                        File to = new File(resolve(account, folderPath(dst)), from.getName());
                        if (to.getCanonicalPath().startsWith(from.getCanonicalPath() + File.separator)) {
                            failure = "不能操作到自身的子文件夹：" + current;
                        } else if ("CP".equals(cmd)) {
                            copy(from, to);
                        } else if (!from.getCanonicalFile().equals(to.getCanonicalFile())) {
                            delete(to);
                            if (!from.renameTo(to)) {
                                failure = "移动失败：" + current;
                            }
                        }
                    }
                } catch (IOException e) {
                    failure = String.valueOf(e.getMessage());
                }
                done++;
            }
            over = true;
        }

        NetdiskFileOperationBean state() {
            NetdiskFileOperationBean bean = new NetdiskFileOperationBean();
            bean.setCode(failure == null ? 0 : ERR_TASK);
            bean.setInfo(failure == null ? (cancelled ? "已取消" : "success") : failure);
            bean.setOver(over);
            bean.setSrc(current);
            bean.setDest(dst);
            bean.setPercent(entries.isEmpty() ? 100 : done * 100.0 / entries.size());
            bean.setSurplus(entries.size() - done);
            return bean;
        }
    }

    private class TaskHandler extends FileHandler {
        final String cmd;

        TaskHandler(String cmd) {
            this.cmd = cmd;
        }

        @Override
        StandInServer.Reply handle(StandInServer.Call call, String account) {
            String uuid = call.param("uuid");
            Task task = tasks.get(uuid);
            if (call.param("check") != null) {
                if (task == null || !task.account.equals(account)) {
                    return StandInServer.Reply.error(ERR_NOT_FOUND, "任务不存在");
                }
                if ("cancel".equals(call.param("check"))) {
                    task.cancelled = true;
                }
                return StandInServer.Reply.ok(task.state());
            }
            if (task == null) {
                // A delete names its folder path, a copy or move src_path.
                String src = call.param("src_path") != null ? call.param("src_path") : call.param("path");
                task = new Task(uuid, cmd, account, src, call.param("dst_path"));
                tasks.put(uuid, task);
            }
            for (JsonElement element : new JsonParser().parse(call.param("list")).getAsJsonArray()) {
                JsonObject file = element.getAsJsonObject();
                task.entries.add(new String[]{file.get("type").getAsString(), file.get("path").getAsString()});
            }
            // Batches count from 0: the last one starts the task.
            if (intParam(call, "batch", 0) + 1 >= intParam(call, "total_batch", 1) && !task.started) {
                task.started = true;
                Thread thread = new Thread(task, "box task " + uuid);
                thread.setDaemon(true);
                thread.start();
            }
            return StandInServer.Reply.ok(task.state());
        }
    }

    static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void delete(File file) {
        for (File child : children(file)) {
            delete(child);
        }
        file.delete();
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : children(from)) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- lists

    /** The beans of a folder. */
    List<GetFileList.CloudFileBean> list(String account, String path) throws IOException {
        List<GetFileList.CloudFileBean> beans = new ArrayList<>();
        for (File file : children(resolve(account, path))) {
            beans.add(bean(file, path));
        }
        return beans;
    }

    /** The beans of a folder and of all folders under it. */
    List<GetFileList.CloudFileBean> walk(String account, String path) throws IOException {
        List<GetFileList.CloudFileBean> beans = new ArrayList<>();
        for (GetFileList.CloudFileBean bean : list(account, path)) {
            beans.add(bean);
            if (bean.getCategory() == 1) {
                beans.addAll(walk(account, bean.getFullPath() + "/"));
            }
        }
        return beans;
    }

    /** The category param: a JSON array, or a JSON array in a string; empty when absent. */
    static List<Integer> categories(StandInServer.Call call) {
        List<Integer> list = new ArrayList<>();
        JsonElement value = call.params.get("category");
        if (value == null || value.isJsonNull()) {
            return list;
        }
        if (value.isJsonPrimitive()) {
            String text = value.getAsString();
            value = text.startsWith("[") ? new JsonParser().parse(text) : new JsonParser().parse("[" + text + "]");
        }
        for (JsonElement element : value.getAsJsonArray()) {
            list.add((int) element.getAsDouble());
        }
        return list;
    }

    /** A fine category counts as its coarse one too (201 word is a document, 2). */
    static boolean inCategories(int category, List<Integer> categories) {
        return categories.isEmpty() || categories.contains(category) || categories.contains(category / 100);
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
     * Answers a box path (/app/files.html, /app/mobile_data.html) at the cloud too, handing the
     * request on to the box (the pipe port) as it came, and the box's reply back under the app's
     * default key.
     */
    static void relay(final CloudServer cloud, final String path) {
        cloud.route(path, new HttpHandler() {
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
                        + path + (query == null ? "" : "?" + query)).openConnection();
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

    // ---- file bodies and list pictures

    private void registerBodies() {
        HttpHandler body = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(box.folder, path);
                boolean known;
                synchronized (box.data) {
                    known = box.data.boxByHardwareId(StandInServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("dveid")) != null;
                }
                if (!known || !file.isFile() || !file.getCanonicalPath().startsWith(box.folder.getCanonicalPath() + File.separator)) {
                    StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "");
                    return;
                }
                sendFile(exchange, file);
            }
        };
        box.route("/home/", body);
        box.route("/public/", body);
        box.route("/usb/", body);
        box.route("/disk/files.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery());
                File file = null;
                synchronized (box.data) {
                    String uid = box.data.boxSessions.get(query.get("sessionid"));
                    StandInData.Box device = box.data.boxByHardwareId(query.get("dveid"));
                    if (uid != null && device != null && box.data.member(device, uid) != null) {
                        try {
                            file = resolve(box.data.accountById(uid).username, query.get("path"));
                        } catch (IOException e) {
                            file = null;
                        }
                    }
                }
                if (file == null || !file.isFile()
                        || MediaTypes.getMediaType(file.getName()) != MediaTypes.MediaType.image) {
                    StandInServer.send(exchange, 404, "text/plain; charset=utf-8", "");
                    return;
                }
                sendFile(exchange, file);
            }
        });
    }

    /** The file's bytes, or the part of them that a Range header asks for. */
    static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Long.parseLong(ends[0].trim());
            if (ends.length > 1 && !ends[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(ends[1].trim()));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StandInServer.send(exchange, 416, "text/plain; charset=utf-8", "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        exchange.sendResponseHeaders(range == null ? 200 : 206, count == 0 ? -1 : count);
        if (count > 0) {
            try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[16 * 1024];
                while (count > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    count -= n;
                    int rate = sendRate;
                    if (rate > 0) {
                        try {
                            Thread.sleep(n * 1000L / rate);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                }
            }
        }
    }
}
