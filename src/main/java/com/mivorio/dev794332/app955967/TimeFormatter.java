package com.mivorio.dev794332.app955967;

import java.util.Locale;

/**
 * Formats player positions and durations.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    static String format(final int millis) {
        // Integer division drops the remainder, e.g. 3723999 ms gives 3723 s and "1:02:03", and
        // 59999 ms gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
