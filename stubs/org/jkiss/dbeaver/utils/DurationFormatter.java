/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.utils;

import java.time.Duration;

public class DurationFormatter {
    private DurationFormatter() {
    }

    /**
     * MEDIUM: minutes, seconds and milliseconds, such as "1m 02.345s".
     */
    public static String format(Duration duration, DurationFormat format) {
        return String.format("%dm %02d.%03ds", duration.toMinutes(), duration.toSecondsPart(), duration.toMillisPart());
    }
}
