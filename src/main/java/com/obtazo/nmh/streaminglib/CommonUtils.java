/*
 * Formats a millisecond duration as clock text; negative input counts as zero and any fraction of
 * a second is dropped.
 */
package com.obtazo.nmh.streaminglib;

import java.util.Locale;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** A duration in milliseconds as H:MM:SS, or M:SS under an hour. */
    public static String durationToString(long ms) {
        // Example: 3725999 ms gives 3725 s, so hours 1, minutes 62 % 60 = 2 and seconds 5, giving
        // "1:02:05". 90000 ms gives "1:30".
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
