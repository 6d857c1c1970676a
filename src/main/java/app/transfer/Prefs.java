package app.transfer;

import android.content.Context;
import android.content.SharedPreferences;

import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.utils.MyApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

import app.firebase.FireManager;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

/**
 * The signed-in account and the app's settings.
 */
public class Prefs {

    private static SharedPreferences prefs() {
        // This is the app's own file. The settings screen doesn't write it, so these keys stay
        // apart from settings().
        return MyApp.context().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** The default preferences, which the settings screen writes. */
    private static SharedPreferences settings() {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApp.context());
    }

    /**
     * The signed-in user's number in E.164 form; empty before sign-in.
     */
    public static String getMyPhone() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Empty when nobody is signed in or the account has no phone number.
        return user == null || user.getPhoneNumber() == null ? "" : user.getPhoneNumber();
    }

    /**
     * The signed-in user as stored locally, or a user holding just the uid and number.
     */
    public static User getCurrentUser() {
        User stored = MessageDatabase.getInstance().getUser(FireManager.getUid());
        if (stored != null) return stored;
        User user = new User();
        user.setUid(FireManager.getUid());
        user.setPhone(getMyPhone());
        return user;
    }

    /**
     * The region of the signed-in user's number, such as "US"; the device's region when it has
     * none.
     */
    public static String getCountryCode() {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.createInstance(MyApp.context());
            // With no region given, the number must start with "+". The empty number before
            // sign-in throws, which falls back to the device region, and that can itself be empty.
            return util.getRegionCodeForNumber(util.parse(getMyPhone(), null));
        } catch (NumberParseException e) {
            return Locale.getDefault().getCountry();
        }
    }

    public static void setContactsSynced(boolean synced) {
        prefs().edit().putBoolean("contacts_synced", synced).apply();
    }

    public static void setLastSyncTime(long time) {
        prefs().edit().putLong("last_sync_time", time).apply();
    }

    public static boolean isPrivacyPolicyAccepted() {
        return prefs().getBoolean("privacy_policy_accepted", false);
    }

    public static void setPrivacyPolicyAccepted(boolean accepted) {
        prefs().edit().putBoolean("privacy_policy_accepted", accepted).apply();
    }

    /**
     * Set once sign-in and the account set-up have succeeded.
     */
    public static boolean isLoggedIn() {
        return prefs().getBoolean("logged_in", false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        // apply updates the in-memory value at once and writes the file later, so reads made right
        // after see the new value.
        prefs().edit().putBoolean("logged_in", loggedIn).apply();
    }

    /**
     * Whether this device holds the user's end-to-end key, backed up on the server.
     */
    public static boolean isE2EReady() {
        return prefs().getBoolean("e2e_ready", false);
    }

    public static void setE2EReady(boolean ready) {
        prefs().edit().putBoolean("e2e_ready", ready).apply();
    }

    /**
     * Whether the profile has been saved on the server.
     */
    public static boolean isSetupDone() {
        return prefs().getBoolean("setup_done", false);
    }

    public static void setSetupDone(boolean done) {
        prefs().edit().putBoolean("setup_done", done).apply();
    }

    /**
     * Whether the profile entered at set-up waits to be saved.
     */
    public static boolean isUserInfoSaved() {
        return prefs().getBoolean("user_info_saved", false);
    }

    /**
     * Keeps the profile entered at set-up until it is saved on the server.
     */
    public static void saveSetupInfo(String account, String name, String status, String photo) {
        // One apply writes the profile and its flag together, so the flag is never set without the
        // values.
        prefs().edit()
                .putString("setup_account", account)
                .putString("setup_name", name)
                .putString("setup_status", status)
                .putString("setup_photo", photo)
                .putBoolean("user_info_saved", true)
                .apply();
    }

    public static String getSetupAccount() {
        // Empty when no profile was kept.
        return prefs().getString("setup_account", "");
    }

    public static String getSetupName() {
        return prefs().getString("setup_name", "");
    }

    public static String getSetupStatus() {
        return prefs().getString("setup_status", "");
    }

    public static String getSetupPhoto() {
        return prefs().getString("setup_photo", "");
    }

    // Settings screen: the lock's switch and minutes are kept where their preferences write them
    // (the default preferences, keys "lock_enabled" and "lock_timeout").
    public static boolean isLockEnabled() {
        return settings().getBoolean("lock_enabled", false);
    }

    /**
     * Minutes after the last unlock before the app locks again; 0 locks it every time.
     */
    public static int lockTimeout() {
        // 0 when unset.
        return settings().getInt("lock_timeout", 0);
    }

    /**
     * When the app was last unlocked.
     */
    public static long lockTime() {
        // This is 0 before the first unlock, far enough back that any timeout has elapsed.
        return prefs().getLong("last_unlock_time", 0);
    }

    public static void setLastUnlockTime(long time) {
        prefs().edit().putLong("last_unlock_time", time).apply();
    }

    /**
     * The oldest app version code the server still serves, as last heard; 0 before.
     */
    public static int getMinVersion() {
        return prefs().getInt("min_version", 0);
    }

    public static void setMinVersion(int version) {
        prefs().edit().putInt("min_version", version).apply();
    }

    /**
     * Whether this build's version was written to the server; getVersion is the one written.
     */
    public static boolean isVersionChecked() {
        return prefs().getBoolean("version_checked", false);
    }

    public static void setVersionChecked(boolean checked) {
        prefs().edit().putBoolean("version_checked", checked).apply();
    }

    public static int getVersion() {
        return prefs().getInt("version", 0);
    }

    public static void setVersion(int version) {
        prefs().edit().putInt("version", version).apply();
    }

    /**
     * Whether this device's id was written to the server.
     */
    public static void setDeviceIdSaved(boolean saved) {
        prefs().edit().putBoolean("device_id_saved", saved).apply();
    }

    /**
     * Whether the old message nodes of the signed-in user were deleted on the server.
     */
    public static boolean isMessageCleanupDone() {
        return prefs().getBoolean("message_cleanup_done", false);
    }

    public static void setMessageCleanupDone(boolean done) {
        prefs().edit().putBoolean("message_cleanup_done", done).apply();
    }

    // Settings screen: the message tone is kept where its preference reads it (the default
    // preferences, key "notifications_new_message_ringtone"); empty when none was chosen.
    public static String getRingtone() {
        return settings().getString("notifications_new_message_ringtone", "");
    }

    public static void setRingtone(String ringtone) {
        // Written to the default preferences, so the settings screen shows the chosen tone.
        settings().edit()
                .putString("notifications_new_message_ringtone", ringtone).apply();
    }

    /**
     * The kinds of received media that download on arrival, as ticked in the setting
     * "media_auto_download": "0" photos, "1" audio, "2" videos, "3" files; none by default.
     */
    public static java.util.Set<String> getMediaAutoDownload() {
        // The returned set belongs to SharedPreferences and must not be modified. Copy it before
        // changing it.
        return settings().getStringSet("media_auto_download", java.util.Collections.emptySet());
    }

    /**
     * Whether the user asked not to be reminded of battery optimisation again.
     */
    public static void setIgnoreBattery(boolean ignore) {
        prefs().edit().putBoolean("ignore_battery", ignore).apply();
    }

    // ----- backup

    /**
     * When the chats were last backed up.
     */
    public static void setLastBackupTime(long time) {
        prefs().edit().putLong("last_backup_time", time).apply();
    }

    /**
     * Where the place picker asks for the places near a point (a GET with "lat" and "lng"
     * answered by {"places": [{"id", "name", "address", "lat", "lng"}]}): the setting
     * "places_server_url", by default the server on this machine (R.string.places_server_url).
     */
    public static String getPlacesServerUrl() {
        // This is read from the app's own file, not the default preferences. The resource default
        // applies until a value is stored there.
        return prefs().getString("places_server_url", MyApp.context().getString(com.two3four.R.string.places_server_url));
    }

    // --- chat: sync on reconnect

    /**
     * Whether the phone's contacts were matched with the server's users since sign-in.
     */
    public static boolean isContactsSynced() {
        // False until setContactsSynced(true).
        return prefs().getBoolean("contacts_synced", false);
    }
}
