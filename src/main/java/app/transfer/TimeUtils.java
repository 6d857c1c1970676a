package app.transfer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {
    /**
     * Times after this many units count as milliseconds: a time in seconds passes it only in the
     * year 5138.
     */
    private static final long MILLIS_THRESHOLD = 100_000_000_000L;

    public static boolean isInMilliseconds(long timestamp) {
        // 1,700,000,000 (seconds) is below the threshold, while 1,700,000,000,000 (milliseconds)
        // is above it.
        return timestamp >= MILLIS_THRESHOLD;
    }

    /**
     * Today's times give the hour, older ones the date.
     */
    public static String formatDate(long timestamp) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        // Both the year and the day of year must match, so the same date in another year is not
        // today. Both are read in the default time zone.
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        String pattern = today ? "HH:mm" : "dd/MM/yyyy";
        // A new formatter is made on each call, so calls from different threads share no
        // SimpleDateFormat.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
    }

    /**
     * A time kept as text; text that is no number gives "".
     */
    public static String formatDateString(String timestamp) {
        try {
            // The text is read as milliseconds. A null string also throws NumberFormatException
            // here and gives "".
            return formatDate(Long.parseLong(timestamp));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * The time 24 hours before now, in milliseconds.
     */
    public static long before24Hours() {
        // 86,400,000 ms before now.
        return System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
    }
}
