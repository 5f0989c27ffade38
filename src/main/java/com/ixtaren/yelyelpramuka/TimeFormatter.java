/*
 * Formats playback positions; negative values count as zero and minutes never roll over into
 * hours, so 3600000 gives "60:00".
 */
package com.ixtaren.yelyelpramuka;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 83000 gives "1:23".
     */
    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
