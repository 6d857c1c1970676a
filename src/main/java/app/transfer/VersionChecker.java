package app.transfer;

/**
 * Whether another user's app (its version code as written under users/<uid>/ver) is new enough to
 * be added to a group or broadcast.
 */
public class VersionChecker {

    /**
     * True when appVer is a version code at or above the oldest version the server still serves.
     * A user with no recorded version, or one that is no number, counts as outdated.
     */
    public static boolean isSupported(String appVer) {
        if (appVer == null) return false;
        try {
            return Integer.parseInt(appVer.trim()) >= Prefs.getMinVersion();
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
