/*
 * Formats playback times for display.
 */
package com.telderen.kumpulansuarahantulengkap;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", for example 75000 ms gives "1:15"; a negative time gives "0:00". */
    public static String format(int ms) {
        // Integer division drops the milliseconds, so 59999 ms shows "0:59". Minutes are not
        // capped, so 3600000 ms gives "60:00".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
