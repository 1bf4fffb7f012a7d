/*
 * Formats millisecond times and Dates as text in the default locale and time zone. A new
 * SimpleDateFormat is made on every call, so no formatter instance is shared between threads.
 */
package com.wellelia.cloud.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts shown in lists and sent to the servers, in the device's time zone.
 */
public class DateUtils2 {

    /** "yyyy-MM-dd HH:mm:ss", e.g. 2018-03-05 14:07:09. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /** "yyyy-MM-dd", e.g. 2018-03-05. */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * "HH:mm" for a time of today, "MM-dd" for another day of this year, "yyyy-MM-dd" otherwise.
     */
    public static String formatShortDate(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        // The year is compared first so that the same day of the year in another year is not shown
        // as today. With now at 2018-03-05, 2017-03-05 gives "2017-03-05" and 2018-03-04 gives
        // "03-04".
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
