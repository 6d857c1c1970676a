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
}
