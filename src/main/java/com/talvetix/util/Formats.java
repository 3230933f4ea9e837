package com.talvetix.util;

import java.util.Locale;

public class Formats {

    /** A time in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatTime(long millis) {
        long seconds = Math.max(millis, 0L) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        seconds %= 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
