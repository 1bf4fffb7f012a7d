/*
 * Static wrappers over the CloudDatabase singleton that delete, save and load time-axis entries.
 * The same path, mode and time values select the entries in all three calls.
 */
package com.wellelia.cloud.localdb;

import com.wellelia.cloud.domain.netdisk.GetTimeAxis;

import java.util.List;

public class TimeAxisHelper {
    public static void deleteTimeAxis(String path, int mode, int time) {
        // Delegates with the same path, mode and time that saveTimeAxis and loadTimeAxis receive.
        CloudDatabase.getInstance().deleteTimeAxis(path, mode, time);
    }

    public static void saveTimeAxis(String path, List<GetTimeAxis.TimeAxisBean> timeAxis, int mode, int time) {
        CloudDatabase.getInstance().saveTimeAxis(path, timeAxis, mode, time);
    }

    public static List<GetTimeAxis.TimeAxisBean> loadTimeAxis(String path, int mode, int time) {
        return CloudDatabase.getInstance().getTimeAxis(path, mode, time);
    }
}
