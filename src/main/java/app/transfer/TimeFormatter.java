package app.transfer;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class TimeFormatter {
    /**
     * Statuses stay visible for a day.
     */
    private static final long STATUS_LIFETIME = 24 * 60 * 60 * 1000L;

    public static String formatTimestamp(long timestamp) {
        // Medium date and short time, in the device's locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timestamp));
    }

    /**
     * How long ago a status was posted, such as "5 minutes ago" or "3 hours ago".
     */
    public static String getStatusTime(long timestamp) {
        // The span is given in whole minutes.
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The day and time of a call, such as "Today, 10:30 AM" or "Yesterday, 9:15 PM".
     */
    public static String formatTime(long timestamp) {
        // The day part is given in whole days, and the time after the comma follows the device's
        // locale.
        CharSequence day = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
        return day + ", " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
    }

    /**
     * The oldest time a status may have and still be shown.
     */
    public static long getStatusMinTimestamp() {
        // Gives 86,400,000 ms before now. For now = 100,000,000 this is 13,600,000.
        return System.currentTimeMillis() - STATUS_LIFETIME;
    }

    /**
     * Whether timeoutMinutes have passed between since and now.
     */
    public static boolean isExpired(long now, long since, int timeoutMinutes) {
        // The minutes are widened to long before multiplying, so large timeouts do not overflow
        // int. For 5 minutes the limit is 300,000 ms, and exactly 300,000 already counts as
        // expired.
        return now - since >= timeoutMinutes * 60_000L;
    }

    // chat

    /**
     * A sent message may be deleted for everyone for this long.
     */
    private static final long RECALL_TIME_LIMIT = 60 * 60 * 1000L;

    /**
     * Whether the time to delete a message sent at timestamp for everyone has passed.
     */
    public static boolean hasTimeLimitPassed(long now, long timestamp) {
        // The limit is 3,600,000 ms. The test is strictly greater, so exactly one hour after
        // sending is still within it.
        return now - timestamp > RECALL_TIME_LIMIT;
    }
}
