/*
 * Stand-in for the IM SDK's DateUtils (io.hyphenate:hyphenate-chat), which cannot run on this
 * host: the time texts shown in chat.
 */
package com.hyphenate.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    // Two messages closer than this share one time label.
    private static final long INTERVAL_IN_MILLISECONDS = 30 * 1000;

    /**
     * "HH:mm" today, "Yesterday HH:mm" yesterday, month and day with the time within this year,
     * the full date with the time before it; in Chinese when the default language is Chinese.
     */
    public static String getTimestampString(Date messageDate) {
        boolean chinese = Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(messageDate);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        String pattern;
        if (isSameDay(then, now)) {
            pattern = "HH:mm";
        } else if (isSameDay(then, yesterday)) {
            pattern = chinese ? "昨天 HH:mm" : "'Yesterday' HH:mm";
        } else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = chinese ? "M月d日 HH:mm" : "MMM dd HH:mm";
        } else {
            pattern = chinese ? "yyyy年M月d日 HH:mm" : "MMM dd yyyy HH:mm";
        }
        return new SimpleDateFormat(pattern, chinese ? Locale.CHINESE : Locale.ENGLISH).format(messageDate);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isCloseEnough(long time1, long time2) {
        return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
    }

    /**
     * Milliseconds as "mm:ss".
     */
    public static String toTime(int time) {
        int seconds = time / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }
}
