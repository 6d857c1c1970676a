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

    // --- calls

    /**
     * The text the calling screen shows for a call's duration in seconds, as 01:05.
     */
    public static String getStatusTextRes(int seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }
}
