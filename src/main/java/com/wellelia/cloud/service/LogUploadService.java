/*
 * Uploads locally stored log records on the IntentService worker thread, one request at a time.
 * uploadLog waits on a semaphore until each reportLog call ends, either by completing or by
 * failing. The loop stops after the first record whose upload fails or whose response is not
 * successful. Records in the shared logs list are then deleted from the repository.
 */
package com.wellelia.cloud.service;

import android.app.IntentService;
import android.content.Intent;

import com.wellelia.cloud.cache.db.dao.LogRepository;
import com.wellelia.cloud.domain.log.LogBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.request.LogUploadRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.Logger2;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogUploadService extends IntentService {
    private static final String TAG = IntentService.class.getSimpleName() + ":";
    /**
     * Records to delete after the loop; it is rebuilt for each intent and filled from the response
     * callback.
     */
    private List<LogBean> logs;
    /**
     * Set by a failed response or an error; the loop reads it after each upload to decide whether
     * to stop.
     */
    private AtomicBoolean uploadFailed = new AtomicBoolean(false);
    /**
     * Starts with no permits, so acquire in uploadLog blocks until the completion or error
     * callback releases one.
     */
    private Semaphore uploadSemaphore = new Semaphore(0);

    public LogUploadService() {
        super("LogUploadService");
    }


    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public LogUploadService(String name) {
        super(name);
    }

    private void uploadLog(final LogBean log) {

        RetrofitClient.getService()
                .reportLog(new LogUploadRequest().withLogBean(log))
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse response) throws Exception {
                        // Both branches add the record to the delete list; a response that is not
                        // successful also sets uploadFailed, so the loop stops after this record.
                        if (response.isSuccess()) {
                            Logger2.verbose("上报日志----------------" + response.getDescription());
                            logs.add(log);
                        } else {
                            logs.add(log);
                            Logger2.verbose("上报日志----------------" + response.getDescription());
                            Logger2.verbose("上报日志----------------" + response.getCode());
                            uploadFailed.set(true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On an error the record is not added, so it is kept; the flag is set
                        // before the release, so the loop sees it when acquire returns.
                        uploadFailed.set(true);
                        Logger2.verbose("上报日志----------------Exception" + throwable.getMessage());
                        uploadSemaphore.release();
                        Logger2.info("上报日志----------------semaphore release");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // Completion follows the response, so a record is added to the list before
                        // this release wakes the worker.
                        uploadSemaphore.release();
                        Logger2.info("上报日志----------------semaphore release");
                    }
                });

        try {
            // Turns the asynchronous request into a blocking step, so records are uploaded one
            // after another on the worker thread.
            uploadSemaphore.acquire();
            Logger2.info("上报日志----------------semaphore acquire");
        } catch (InterruptedException e) {
            // If the wait is interrupted, the method returns without a permit and the loop goes on
            // to check the flag.
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger2.verbose("开始上报日志----------------");

        logs = new ArrayList<>();

        List<LogBean> logBeans = LogRepository.getLogs();

        for (int i = 0; i < logBeans.size(); i++) {
            uploadLog(logBeans.get(i));
            Logger2.verbose("开始上报日志----------------check stop");
            if (uploadFailed.get()) {
                break;
            }
        }
        // Deletes only the records that received a response, successful or not; records after a
        // stop or after an error stay stored.
        LogRepository.deleteLogs(logs);
        Logger2.verbose("上报日志结束----------------");
    }
}
