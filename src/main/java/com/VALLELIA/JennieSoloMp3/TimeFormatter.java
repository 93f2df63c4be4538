package com.VALLELIA.JennieSoloMp3;

import java.util.Locale;

/**
 * Shows a time in milliseconds as minutes and seconds, "m:ss".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {

        // Negative times show as 0:00, and the rest drops below a whole second; 61500 ms is 61 s,
        // shown as 1:01.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
