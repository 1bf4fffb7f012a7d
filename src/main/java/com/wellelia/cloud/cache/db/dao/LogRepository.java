/*
 * Static pass-throughs to the CloudDatabase singleton for reading, saving and deleting log
 * entries; addLog wraps one entry in a one-element list so that single and batch saves share
 * saveLogs.
 */
package com.wellelia.cloud.cache.db.dao;

import com.wellelia.cloud.cache.db.CloudDatabase;
import com.wellelia.cloud.domain.log.LogBean;

import java.util.ArrayList;
import java.util.List;

public class LogRepository {
    public static List<LogBean> getLogs() {
        return CloudDatabase.getInstance().getLogs();
    }

    public static void addLog(LogBean logBean) {
        List<LogBean> list = new ArrayList<>();
        list.add(logBean);
        saveLogs(list);
    }

    public static void saveLogs(List<LogBean> list) {
        CloudDatabase.getInstance().saveLogs(list);
    }

    public static void deleteLogs(List<LogBean> list) {
        CloudDatabase.getInstance().deleteLogs(list);
    }
}
