/*
 * Stand-in for the maker's pipe library ArsPipeClient (not to be had), the tunnel from the phone to
 * its box. Here the box answers on this phone at http://127.0.0.1:<pipe port>/ (the port that login
 * is given), so the client keeps the signed-in pipe, each box's DDNS name and port, and the
 * transfer tasks, and does each task for real over HTTP on that port:
 *   PUT    /pipe/upload?dveid=&uid=&session=&path=&type=&new=   body: the local file's bytes
 *   DELETE /pipe/upload?dveid=&uid=&session=&path=
 * A box's LAN address is what its DDNS name resolves to. Task ids are positive ints; progress,
 * completion and failure go to the TaskListener with the task's type (the type given to uploadFile
 * and uploadFileWithThumbnail, 1 for startPipe), by which the app tells its task queues apart.
 */
package com.wellelia.cloud.arspipe;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ArsPipeClient {

    private static final String TAG = "ArsPipeClient";

    private static final ArsPipeClient instance = new ArsPipeClient();

    /**
     * hardware id -> {DDNS domain, DDNS port}
     */
    private final Map<String, String[]> ddns = new ConcurrentHashMap<>();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile int port = 5499;
    private volatile String pipeHost;
    private volatile String account;
    private volatile String deviceId;
    private volatile TaskListener taskListener;
    /** Bytes a second the link to the box carries; 0: as fast as it can. */
    private volatile int linkRate;

    public interface TaskListener {
        void onProgress(int taskId, int type, long progress, long total, long speed);

        void onCompleted(int taskId, int type);

        void onFailed(int taskId, int type, String message);
    }

    private static class Task {
        final int id;
        final int type;
        final File source;
        final String query;
        volatile boolean stopped;

        Task(int id, int type, File source, String query) {
            this.id = id;
            this.type = type;
            this.source = source;
            this.query = query;
        }
    }

    public static ArsPipeClient getInstance() {
        return instance;
    }

    private ArsPipeClient() {
    }

    /** The speed of the link to the box, for a slow network (StandIns.setLinkRate); 0: no limit. */
    public void setLinkRate(int bytesPerSecond) {
        this.linkRate = bytesPerSecond;
    }

    public void setTaskListener(TaskListener listener) {
        this.taskListener = listener;
    }

    /**
     * Opens the pipe for the account on the given local port and returns that port.
     */
    public int login(String pipeHost, int port, String account, String password, String deviceId) {
        this.pipeHost = pipeHost;
        this.port = port;
        this.account = account;
        this.deviceId = deviceId;
        return port;
    }

    /**
     * Closes the pipe: stops every running task and forgets the account.
     */
    public void logout() {
        for (Task task : tasks.values()) {
            task.stopped = true;
        }
        tasks.clear();
        account = null;
    }

    public void setDdns(String hardwareId, String domain, String port) {
        if (hardwareId == null) {
            return;
        }
        ddns.put(hardwareId, new String[]{domain, port});
    }

    /**
     * The box's address as its DDNS name resolves, or "" when the box has none or it does not
     * resolve. Does a name lookup, so not for the main thread.
     */
    public String getLocalIp(String hardwareId) {
        InetAddress address = resolve(hardwareId);
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * Whether the box's address is on a local network (loopback, link-local or private).
     */
    public boolean isLocalDevice(String hardwareId) {
        InetAddress address = resolve(hardwareId);
        return address != null && (address.isLoopbackAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress());
    }

    private InetAddress resolve(String hardwareId) {
        String[] entry = hardwareId == null ? null : ddns.get(hardwareId);
        if (entry == null || entry[0] == null || entry[0].isEmpty()) {
            return null;
        }
        try {
            return InetAddress.getByName(entry[0]);
        } catch (IOException e) {
            Log.w(TAG, "cannot resolve " + entry[0], e);
            return null;
        }
    }

    /**
     * Uploads localPath to remotePath on the box (into it under the file's own name when
     * remotePath is a folder, ending in "/"); returns the task id.
     */
    public int uploadFile(String hardwareId, String userId, String session, String localPath,
                          String remotePath, boolean isNew, int type) {
        if (remotePath != null && remotePath.endsWith("/")) {
            remotePath = remotePath + new File(localPath).getName();
        }
        return submit(hardwareId, userId, session, localPath, remotePath, isNew, type);
    }

    /**
     * Uploads a thumbnail file to remotePath on the box; returns the task id.
     */
    public int uploadFileWithThumbnail(String hardwareId, String sourceId, String remoteDir,
                                       String localPath, String remotePath, int type) {
        return submit(hardwareId, sourceId, null, localPath, remotePath, true, type);
    }

    /**
     * Backs localPath up into the folder remoteDir on the box, under the file's own name; returns
     * the task id.
     */
    public int startPipe(String hardwareId, String userId, String session, String localPath,
                         String remoteDir, boolean isNew) {
        String name = new File(localPath).getName();
        String remotePath = remoteDir.endsWith("/") ? remoteDir + name : remoteDir + "/" + name;
        return submit(hardwareId, userId, session, localPath, remotePath, isNew, 1);
    }

    /**
     * Stops the task; 0 when it was running, -1 when no such task runs.
     */
    public int closeTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task == null) {
            return -1;
        }
        task.stopped = true;
        return 0;
    }

    /**
     * Cancels the task; 0 when it was running, -1 when no such task runs.
     */
    public int cancelTask(int taskId) {
        return closeTask(taskId);
    }

    /**
     * Deletes the uploaded file remotePath from the box; 0 on success, else the HTTP status or -1.
     */
    public int deleteTask(String hardwareId, String userId, String session, String localPath,
                          String remotePath) {
        HttpURLConnection connection = null;
        try {
            connection = open(query(hardwareId, userId, session, remotePath), "DELETE");
            int code = connection.getResponseCode();
            return code / 100 == 2 ? 0 : code;
        } catch (IOException e) {
            Log.w(TAG, "delete " + remotePath + " failed", e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private int submit(String hardwareId, String userId, String session, String localPath,
                       String remotePath, boolean isNew, int type) {
        int id = nextTaskId.getAndIncrement();
        String query = query(hardwareId, userId, session, remotePath) + "&type=" + type
                + "&new=" + (isNew ? 1 : 0);
        final Task task = new Task(id, type, new File(localPath), query);
        tasks.put(id, task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                transfer(task);
            }
        });
        return id;
    }

    private void transfer(Task task) {
        HttpURLConnection connection = null;
        String error = null;
        try {
            long total = task.source.length();
            connection = open(task.query, "PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(total);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            long start = System.currentTimeMillis();
            long sent = 0;
            long lastReport = 0;
            InputStream in = new FileInputStream(task.source);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while (!task.stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    sent += n;
                    int rate = linkRate;
                    if (rate > 0) {
                        try {
                            Thread.sleep(n * 1000L / rate);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500 || sent == total) {
                        lastReport = now;
                        long elapsed = Math.max(1, now - start);
                        TaskListener listener = taskListener;
                        if (listener != null) {
                            listener.onProgress(task.id, task.type, sent, total, sent * 1000 / elapsed);
                        }
                    }
                }
            } finally {
                in.close();
            }
            if (task.stopped) {
                return;
            }
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                error = "HTTP " + code;
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (tasks.remove(task.id) == null || task.stopped) {
            return;
        }
        TaskListener listener = taskListener;
        if (listener == null) {
            return;
        }
        if (error == null) {
            listener.onCompleted(task.id, task.type);
        } else {
            Log.w(TAG, "task " + task.id + " failed: " + error);
            listener.onFailed(task.id, task.type, error);
        }
    }

    private HttpURLConnection open(String query, String method) throws IOException {
        URL url = new URL("http://127.0.0.1:" + port + "/pipe/upload?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        return connection;
    }

    private static String query(String hardwareId, String userId, String session, String remotePath) {
        return "dveid=" + encode(hardwareId) + "&uid=" + encode(userId) + "&session=" + encode(session)
                + "&path=" + encode(remotePath);
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
