/*
 * Builds timeline rows for a file list that arrives already sorted by time. groupByDay starts from
 * an empty list, while appendGroupedByDay extends existing rows, so a further page of files
 * continues the last day's row instead of opening a new one. Each row carries a day index, which
 * counts the runs of distinct days, and a part index within its day.
 */
package com.wellelia.cloud.util;

import com.wellelia.cloud.domain.netdisk.GetFileList;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a time-ordered file list into timeline rows: each run of files of the same day
 * ({@link GetFileList.CloudFileBean#getDay()}) is cut into rows of at most {@link #ROW_SIZE} files.
 */
public class FileDateGrouper {

    /** Files shown in one timeline row. */
    public static final int ROW_SIZE = 3;

    /** One row: part partIndex of the day dayIndex. */
    public static class DayGroup {
        public int dayIndex;
        public int partIndex;
        public List<GetFileList.CloudFileBean> files = new ArrayList<>();

        DayGroup(int dayIndex, int partIndex) {
            this.dayIndex = dayIndex;
            this.partIndex = partIndex;
        }
    }

    public static ArrayList<DayGroup> groupByDay(List<GetFileList.CloudFileBean> files) {
        ArrayList<DayGroup> groups = new ArrayList<>();
        appendGroupedByDay(groups, files);
        return groups;
    }

    /**
     * Adds files after the rows already in groups: a file of the last row's day fills that row,
     * or starts the day's next row when it is full; a file of another day starts a new day.
     */
    public static void appendGroupedByDay(ArrayList<DayGroup> groups, List<GetFileList.CloudFileBean> files) {
        for (GetFileList.CloudFileBean file : files) {
            // Days are compared with the first file of the last row, so files must arrive grouped
            // by day, and a day that comes back after another gets a new dayIndex. Days A, A, A,
            // A, B give rows (0,0) with 3 files, (0,1) with 1 file and (1,0) with 1 file.
            DayGroup last = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (last == null) {
                last = new DayGroup(0, 0);
                groups.add(last);
            } else if (!sameDay(last.files.get(0).getDay(), file.getDay())) {
                last = new DayGroup(last.dayIndex + 1, 0);
                groups.add(last);
            } else if (last.files.size() >= ROW_SIZE) {
                last = new DayGroup(last.dayIndex, last.partIndex + 1);
                groups.add(last);
            }
            last.files.add(file);
        }
    }

    private static boolean sameDay(String a, String b) {
        // Two null days count as the same day, so files without a day form one run.
        return a == null ? b == null : a.equals(b);
    }
}
