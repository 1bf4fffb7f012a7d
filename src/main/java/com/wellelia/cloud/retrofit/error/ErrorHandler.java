/*
 * Turns a request failure into log output and, for a reportable one, into a stored LogBean keyed
 * by the method name and the exception's code.
 */
package com.wellelia.cloud.retrofit.error;

import com.wellelia.cloud.cache.db.dao.LogRepository;
import com.wellelia.cloud.domain.log.LogBean;
import com.wellelia.cloud.util.Logger2;

/**
 * Records a failed request before its stream decides whether to try again: every failure is
 * logged with the request's method name, and one that {@link ApiException#shouldReport()} is
 * also stored as a log record, which LogUploadService sends to the log server.
 */
public class ErrorHandler {

    public static void handle(Throwable throwable, String methodName) {
        Logger2.error(methodName + " 请求失败：" + throwable);
        if (throwable instanceof ApiException && ((ApiException) throwable).shouldReport()) {
            ApiException e = (ApiException) throwable;
            // The record's text is the short message, a newline, then the fuller detail. A missing
            // detail leaves an empty second line instead of the word null.
            String content = e.getMessage() + "\n" + (e.getDisplayMessage() == null ? "" : e.getDisplayMessage());
            LogRepository.addLog(new LogBean(content, methodName, String.valueOf(e.getCode())));
        }
    }
}
