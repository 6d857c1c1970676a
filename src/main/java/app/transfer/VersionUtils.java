package app.transfer;

import android.os.Build;

public class VersionUtils {
    /**
     * From Android 10 on, apps write to shared storage through the media store, without the
     * storage write permission.
     */
    public static boolean hasScopedStorage() {
        // Q is API 29.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * From Android 8 on, the message tone belongs to the notification channel and is edited in the
     * system settings, so the app's own summary of it would be stale.
     */
    public static boolean shouldClearRingtoneSummary() {
        // O is API 26, the first level with notification channels.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From Android 8 on, a started service that keeps playing must run in the foreground.
     */
    public static boolean needsForegroundService() {
        // O is API 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
