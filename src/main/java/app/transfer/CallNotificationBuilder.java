package app.transfer;

import androidx.core.app.NotificationManagerCompat;

import com.devlomi.fireapp.utils.MyApp;

/**
 * Builds and manages the app's notifications.
 */
public class CallNotificationBuilder {

    /**
     * The message notification lists the recent unseen messages; while notifications are shown,
     * messages that leave a chat are marked seen so that they leave the notification too.
     */
    public static boolean shouldMarkMessagesSeen() {
        return NotificationManagerCompat.from(MyApp.context()).areNotificationsEnabled();
    }
}
