package com.jacobsmedia.util;

import java.util.Locale;

/**
 * Text formats.
 */
public class Formats {

    /** A time in ms as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
