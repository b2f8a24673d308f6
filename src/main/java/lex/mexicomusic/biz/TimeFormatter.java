package lex.mexicomusic.biz;

import java.util.Locale;

/**
 * Formats playback times for the time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. 0 gives "0:00",
     * 75000 gives "1:15" and 3725000 gives "1:02:05".
     */
    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
