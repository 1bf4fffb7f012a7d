/*
 * Turns a numeric amount into a short readable string. It divides by 1024 until the value drops
 * below 1024, rounds to two decimals, and appends a unit chosen by the number of divisions. The
 * three methods share that loop and differ only in the starting unit and the suffix.
 */
package com.wellelia.cloud.log;

import java.math.BigDecimal;

public class FileSizeFormatter {
    /**
     * 计算存储大小(通常用于存储大小显示)：
     */
    public static String formatSize(double size) {

        int index = 0;
        while (size >= 1024 && index < 5) {
            size = size / 1024;
            index++;
        }

        // BigDecimal rounds half up to two places. Converting back to double drops trailing zeros,
        // so 1.50 prints as 1.5.
        final BigDecimal bd = new BigDecimal(size);

        size = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        switch (index) {
            case 0:
                return size + "KB";

            case 1:
                return size + "MB";

            case 2:
                return size + "GB";

            default:
                return size + "TB";
        }
    }

    /**
     * 计算流量大小(通常用于流量显示)：
     */
    public static String formatBytes(double size) {

        int index = 0;
        while (size >= 1024 && index < 5) {
            size = size / 1024;
            index++;
        }

        final BigDecimal bd = new BigDecimal(size);

        size = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        switch (index) {
            case 0:
                return size + "B";
            case 1:
                return size + "KB";
            case 2:
                return size + "MB";
            case 3:
                return size + "GB";
            default:
                return size + "TB";
        }
    }

    public static String formatSpeed(double size) {

        int index = 0;
        while (size >= 1024 && index < 5) {
            size = size / 1024;
            index++;
        }

        final BigDecimal bd = new BigDecimal(size);
        size = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        switch (index) {
            case 0:
                return size + "B/S";
            case 1:
                return size + "KB/S";
            case 2:
                return size + "MB/S";
            case 3:
                return size + "GB/S";
            default:
                return size + "TB/S";
        }
    }
}
