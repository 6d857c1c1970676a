package app.transfer;

import android.content.Context;
import android.widget.Toast;

public class MessageTypes {

    /**
     * Shows the message briefly at the bottom of the screen.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // chat

    /**
     * A play time in milliseconds as minutes and seconds, such as "1:05".
     */
    public static String formatDuration(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
