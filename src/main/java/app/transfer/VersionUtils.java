package app.transfer;

import android.os.Build;

public class VersionUtils {
    /**
     * From Android 10 on, apps write to shared storage through the media store, without the
     * storage write permission.
     */
    public static boolean hasScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
