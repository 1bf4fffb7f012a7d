/*
 * Stand-in for the app's upgrade server (ServerConfig.getUpgradeBaseUrl(),
 * http://upgrade.netdisk.example/, which stubs/hosts points at 127.0.0.1:80, where CloudServer
 * listens): apps/upgrade.html answers checkUpdate with the release published last
 * (StandIns.setRelease: the package file, its version code and the MD5 published with it), as the
 * plain BaseResponse JSON that RetrofitClient.getDomain()'s Gson reads, and the package itself is
 * served at apps/package/<file name>. Without a release the reply carries no data.
 */
package com.wellelia.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

class UpgradePaths {

    static final String UPGRADE = "/apps/upgrade.html";
    static final String PACKAGES = "/apps/package/";
    /** The hash by which the app knows its own upgrade system. */
    static final String SYS_HASH = "f622bc40cd09b4eda1f30c2d51bc8c35";

    private static volatile UpgradePaths current;

    private final CloudServer cloud;
    private volatile Map<String, Object> release;

    private UpgradePaths(CloudServer cloud) {
        this.cloud = cloud;
    }

    /** Adds the upgrade paths to the cloud server. */
    static void register(CloudServer cloud) {
        final UpgradePaths paths = new UpgradePaths(cloud);
        current = paths;
        cloud.route(UPGRADE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("code", 0);
                reply.put("description", "success");
                if (paths.release != null) {
                    reply.put("data", paths.release);
                }
                StandInServer.send(exchange, 200, "application/json; charset=utf-8", StandInServer.gson.toJson(reply));
            }
        });
    }

    /** Publishes the package as the newest release, with this version code and MD5. */
    static void publish(final File apk, int versionCode, String packageHash) {
        UpgradePaths paths = current;
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("sysname", "wellelia");
        release.put("apptype", "android");
        release.put("appname", apk.getName());
        release.put("sys_hash", SYS_HASH);
        release.put("url", "http://upgrade.netdisk.example" + PACKAGES + apk.getName());
        release.put("package_hash", packageHash);
        release.put("version", "1.0." + versionCode);
        release.put("version_code", versionCode);
        release.put("min_version_code", 0);
        release.put("filesize", String.valueOf(apk.length()));
        release.put("upgrade_content", "修复问题，提升稳定性");
        paths.cloud.route(PACKAGES + apk.getName(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = Files.readAllBytes(apk.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        paths.release = release;
    }
}
