package app.transfer;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.Toast;

public class MessageTypes {

    /**
     * Shows the message briefly at the bottom of the screen.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A duration in milliseconds as minutes and seconds, such as "03:07"; hours lead when there
     * are any ("1:02:05").
     */
    public static String formatDuration(int millis) {
        // Leftover milliseconds are dropped: 187,999 gives 187 s, "03:07".
        long seconds = millis / 1000;
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        // Locale.US keeps ASCII digits under any device locale.
        return h > 0 ? String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(java.util.Locale.US, "%02d:%02d", m, s);
    }

    /**
     * The milliseconds of a duration that formatDuration wrote ("03:07" or "1:02:05").
     */
    public static int parseDuration(String text) {
        int seconds = 0;
        // Each part shifts the total by 60: "1:02:05" is (1×60+2)×60+5 = 3725 s. A non-numeric
        // part throws NumberFormatException.
        for (String part : text.split(":")) seconds = seconds * 60 + Integer.parseInt(part);
        return seconds * 1000;
    }

    /**
     * The text the calling screen shows for a call's duration in seconds, as 01:05.
     */
    public static String getStatusTextRes(int seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }
}
