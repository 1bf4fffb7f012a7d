/*
 * Stand-in for the Cling UPnP library's ModelUtil (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.model;

public class ModelUtil {

    /**
     * Seconds as "HH:MM:SS", e.g. 3725 gives "01:02:05".
     */
    public static String toTimeString(long seconds) {
        return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * "H:MM:SS" (fractions of a second are dropped) as seconds; 0 for text not in that form.
     */
    public static long fromTimeString(String text) {
        // Null or malformed text gives 0 here, where Cling throws, with IllegalArgumentException
        // when there are not three fields.
        if (text == null) {
            return 0;
        }
        String[] parts = text.split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            long hours = Long.parseLong(parts[0].trim());
            long minutes = Long.parseLong(parts[1].trim());
            long seconds = (long) Double.parseDouble(parts[2].trim());
            return hours * 3600 + minutes * 60 + seconds;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
