package app.transfer;

import java.text.DateFormat;
import java.util.Date;

public class TimeFormatter {
    /**
     * Statuses stay visible for a day.
     */
    private static final long STATUS_LIFETIME = 24 * 60 * 60 * 1000L;

    public static String formatTimestamp(long timestamp) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timestamp));
    }

    /**
     * The oldest time a status may have and still be shown.
     */
    public static long getStatusMinTimestamp() {
        return System.currentTimeMillis() - STATUS_LIFETIME;
    }

    /**
     * Whether timeoutMinutes have passed between since and now.
     */
    public static boolean isExpired(long now, long since, int timeoutMinutes) {
        return now - since >= timeoutMinutes * 60_000L;
    }
}
