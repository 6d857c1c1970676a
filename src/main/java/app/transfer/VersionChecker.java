package app.transfer;

/**
 * Whether another user's app (the version code it wrote to users/&lt;uid&gt;/ver) is still a supported
 * version: not older than the oldest version the server serves (see app.update.UpdateChecker).
 */
public class VersionChecker {

    /**
     * A user who never wrote a version, or wrote no number, has an old version.
     */
    public static boolean isSupported(String appVer) {
        if (appVer == null)
            return false;
        try {
            // Surrounding whitespace is trimmed, so " 42 " parses. A number too large for int also
            // gives false.
            return Integer.parseInt(appVer.trim()) >= Prefs.getMinVersion();
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
