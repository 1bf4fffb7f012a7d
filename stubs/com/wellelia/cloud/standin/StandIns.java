/*
 * The stand-in servers of the hosts the app talks to, started together on 127.0.0.1 for the tests
 * and the start command (stubs/hosts points the app's host names here):
 *   - CloudServer: the cloud account server (a sign-in service), port 80, with the upgrade server
 *     (CloudBoxPaths);
 *   - BoxServer: the box (PCS, a device) behind the pipe, port 5499 (the pipe port), serving the
 *     folder given to start; the same on its LAN address 127.0.0.4, ports 80 and 5499;
 *   - LogServer: the log server of the app's diagnostic logs, 127.0.0.2 port 80;
 *   - CoverUploadHost: the storage host of the share circles' covers, 127.0.0.3 port 80.
 * Both keep their state in one StandInData, seeded from stubs/standin-data.json at start; stop
 * drops it, so the next start begins from the data file again.
 *
 * Switches: setCloudReachable(false) closes the cloud's port (the app then meets a refused
 * connection, as with no network), true opens it again; setBoxLoginError(code) makes the box login
 * fail with that code (0: logs in again); holdBoxTasks(true) keeps the box's copies, moves and
 * deletes waiting (a slow box), false lets them run; setLinkRate(n) slows the pipe's link to the
 * box to n bytes a second (0, as at each start: as fast as it can); setBoxSendRate(n) makes the box
 * send file bodies (downloads) at n bytes a second (0, as at each start: as fast as it can).
 */
package com.wellelia.cloud.standin;

import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.arspipe.ArsPipeClient;

import java.io.File;
import java.io.IOException;

public class StandIns {

    private static StandInData data;
    private static CloudServer cloud;
    private static BoxServer box;
    private static LogServer log;
    private static CoverUploadHost covers;

    /**
     * Starts both servers, serving boxFolder as the box's folder. Does nothing while they run.
     */
    public static synchronized void start(File boxFolder) throws IOException {
        if (data != null) {
            return;
        }
        StandInData seeded = StandInData.load(new File(StandInData.DATA_FILE));
        boxFolder.mkdirs();
        CloudServer cloudServer = new CloudServer(seeded);
        BoxServer boxServer = new BoxServer(seeded, boxFolder);
        cloudServer.start();
        try {
            boxServer.start();
        } catch (IOException e) {
            cloudServer.stop();
            throw e;
        }
        ArsPipeClient.getInstance().setLinkRate(0);
        BoxFilePaths.sendRate = 0;
        data = seeded;
        cloud = cloudServer;
        box = boxServer;
        log = new LogServer(seeded);
        log.start();
        covers = new CoverUploadHost(seeded);
        covers.start();
    }

    public static synchronized void stop() {
        if (data == null) {
            return;
        }
        cloud.stop();
        box.stop();
        log.stop();
        covers.stop();
        // The phone's push connection ends with them: a client left connected (it reconnects by
        // itself) would take the broker's place of the next start's client of the same phone id.
        ArsMQTTClient.getInstance().disconnect();
        data = null;
        cloud = null;
        box = null;
    }

    /** false closes the cloud server's port, true opens it again. */
    public static synchronized void setCloudReachable(boolean reachable) throws IOException {
        if (reachable) {
            cloud.start();
        } else {
            cloud.stop();
        }
    }

    /** Makes the box login fail with this code; 0 lets it succeed again. */
    public static synchronized void setBoxLoginError(int code) {
        box.loginError = code;
    }

    /** The pipe's link to the box carries this many bytes a second; 0 as fast as it can. */
    public static synchronized void setLinkRate(int bytesPerSecond) {
        ArsPipeClient.getInstance().setLinkRate(bytesPerSecond);
    }

    /**
     * Publishes an app package of CloudBoxPaths.RELEASES as the newest release of the upgrade
     * server, with its MD5.
     */
    public static synchronized void setRelease(File apk, int versionCode, String packageHash) {
        synchronized (data) {
            data.app_release.version = "1.0." + versionCode;
            data.app_release.version_code = versionCode;
            data.app_release.url = "http://upgrade.netdisk.example/apps/download/" + apk.getName();
            data.app_release.package_hash = packageHash;
        }
    }

    /** The servers' state, for a test to look at or change (under its lock). */
    public static synchronized StandInData data() {
        return data;
    }

    /** The diagnostic logs the log server received, each the form fields the app sent. */
    public static synchronized java.util.List<java.util.Map<String, String>> logs() {
        return log.logs;
    }

    /** true makes the box's copies, moves and deletes wait before each entry; false lets them run. */
    public static void holdBoxTasks(boolean hold) {
        BoxFilePaths.hold = hold;
    }

    /** The box sends file bodies (the downloads) at this many bytes a second; 0 as fast as it can. */
    public static void setBoxSendRate(int bytesPerSecond) {
        BoxFilePaths.sendRate = bytesPerSecond;
    }

    /** The share-circle covers the cover upload host received, by key. */
    public static synchronized java.util.Map<String, byte[]> covers() {
        return covers.files;
    }
}
