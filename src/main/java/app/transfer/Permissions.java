/*
 * Answers permission questions from the current runtime grant state. getPermissions builds the
 * full app set and drops WRITE_EXTERNAL_STORAGE when VersionUtils.hasScopedStorage is true.
 * hasAllPermissions checks that set, while hasRequiredPermissions checks only camera and
 * microphone, and both treat a null context as satisfied. allGranted reads a permission-request
 * result array, and the call checks need a non-null context.
 */
package app.transfer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions {
    /**
     * Camera and microphone form the subset checked by hasRequiredPermissions.
     */
    public static final String[] requiredPermissions = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};

    /**
     * getPermissions always returns an array, so this is true for a null context or a granted
     * fine-location permission.
     */
    public static boolean hasLocationPermission(Context context) {
        return context == null || getPermissions() == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first permission not granted. On a device without scoped storage, for
     * example, a denied WRITE_EXTERNAL_STORAGE alone makes the result false.
     */
    public static boolean hasAllPermissions(Context context) {
        if (context != null && getPermissions() != null) {
            String[] permissions = getPermissions();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The getPermissions call here serves only as the non-null guard, and the loop walks
     * requiredPermissions instead.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if (context != null && getPermissions() != null) {
            String[] permissions = requiredPermissions;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    public static boolean hasAudioPermission(Context context) {
        return context == null || getPermissions() == null || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] getPermissions() {
        if (VersionUtils.hasScopedStorage()) {
            return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO};
        }
        return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO};
    }

    /**
     * An empty result array, as delivered when a permission request is interrupted, grants
     * nothing.
     */
    public static boolean allGranted(int[] grantResults) {
        // A single denied entry fails the whole array, so {GRANTED, DENIED} gives false.
        if (grantResults.length == 0) return false;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    // --- calls

    /** A voice call needs the microphone. */
    public static boolean hasVoiceCallPermissions(Context context) {
        // Unlike the checks above, this has no null guard, so context must be non-null.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** A video call needs the microphone and the camera. */
    public static boolean hasVideoCallPermissions(Context context) {
        return hasVoiceCallPermissions(context)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
