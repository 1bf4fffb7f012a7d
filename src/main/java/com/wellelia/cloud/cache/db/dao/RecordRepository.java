/*
 * Forwards PcsInfo record lookups, saves and deletes to the CloudDatabase singleton; three methods
 * are static and two need an instance, but all reach the same database and pass their string keys
 * through unchanged.
 */
package com.wellelia.cloud.cache.db.dao;

import com.wellelia.cloud.cache.db.CloudDatabase;
import com.wellelia.cloud.cache.db.PcsInfo;

import java.util.List;

public class RecordRepository {
    public static List<PcsInfo> getRecords(String str) {
        return CloudDatabase.getInstance().getDevices(str);
    }

    public static void deleteRecord(String str, String str2) {
        CloudDatabase.getInstance().deleteDevice(str, str2);
    }

    public static List<PcsInfo> getRecordList(String str) {
        return CloudDatabase.getInstance().getAdminDevices(str);
    }

    public boolean updateRecords(List<PcsInfo> list, String str) {
        return CloudDatabase.getInstance().saveDevices(list, str);
    }

    public PcsInfo findRecord(String str, String str2) {
        return CloudDatabase.getInstance().getDevice(str, str2);
    }
}
