/*
 * Turns a byte count into text with a 1024-step unit, rounded half-up to two decimals: 1536 gives
 * "1.5KB" and 1000 gives "1000.0B".
 */
package com.wellelia.cloud.download.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SizeFormatter {

    public static String format(double size) {
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int index = 0;
        while (size >= 1024 && index < 5) {
            size /= 1024;
            index++;
        }
        // doubleValue drops trailing zeros, so 1024 prints as "1.0KB" rather than "1.00KB".
        return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).doubleValue()
                + units[Math.min(index, units.length - 1)];
    }
}
