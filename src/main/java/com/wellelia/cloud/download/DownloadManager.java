package com.wellelia.cloud.download;

import com.wellelia.cloud.download.http.DownloadHttpConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Process-wide registry of download tasks keyed by getKey(). At most three tasks run at once.
 */
public class DownloadManager {

    private ExecutorService executor;
    private DownloadTaskFactory factory;
    //下载队列
    private ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Future<?>> runs = new ConcurrentHashMap<>();

    private DownloadManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);
        OkHttpClient client = DownloadHttpConfig.getInstance().configure(builder).build();
        factory = new DownloadTaskFactory(client);
        // With three threads, any further submitted tasks wait in the pool's queue until a thread
        // is free.
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * Holder idiom: the manager is built on the first getInstance() call, and class initialisation
     * makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    private DownloadTask getTask(String key) {
        return tasks.get(key);
    }

    /**
     * 创建一个新的下载任务
     *
     * @param key   下载任务标识
     * @param title 下载任务文件标题
     * @param url   下载任务地址
     * @param clazz 下载任务类型
     * @return 新创建的下载任务
     */
    public DownloadTask createTask(String key, String title, String url, Class<?> clazz) {
        return factory.create(key, title, url, clazz);
    }

    /**
     * 向管理器中提交一个任务
     *
     * @param task 准备提交的任务
     */
    public void submit(DownloadTask task) {
        if (task == null) {
            throw new IllegalArgumentException("任务不能为空");
        }
        // A key that is registered and not cancelled counts as running or finished, so the call
        // returns. A cancelled key reruns the instance already in the map, not the argument.
        // While an earlier run of the key is still ending, the submit is made again once it has
        // ended, so that run still sees its cancel and two runs never write the same file.
        final Future<?> run = runs.get(task.getKey());
        if (run != null && !run.isDone()
                && (getTask(task.getKey()) == null || getTask(task.getKey()).isCancelled())) {
            final DownloadTask next = task;
            executor.submit(() -> {
                try {
                    run.get();
                } catch (Exception ignored) {
                }
                submit(next);
            });
            return;
        }
        if (getTask(task.getKey()) == null) {
            task.reset();
            tasks.put(task.getKey(), task);
        } else if (getTask(task.getKey()).isCancelled()) {
            task = getTask(task.getKey());
            task.reset();
        } else {
            return;
        }
        runs.put(task.getKey(), executor.submit(task));
    }

    /**
     * 取消一个正在执行的下载任务
     *
     * @param task 准备取消的任务
     */
    public void cancel(DownloadTask task, boolean isDelete) {
        if (getTask(task.getKey()) != null)
            getTask(task.getKey()).cancel();
        // Removing the key lets a later submit register the given task as new.
        if (isDelete)
            tasks.remove(task.getKey());
    }

    public boolean isNew(DownloadTask task) {
        return getTask(task.getKey()) == null;
    }
}
