package app.transfer;

import android.content.Context;
import android.content.SharedPreferences;

import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.utils.MyApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

import app.firebase.CallTimer;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

/**
 * The signed-in account and the app's settings.
 */
public class Prefs {

    private static SharedPreferences prefs() {
        return MyApp.context().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user's number in E.164 form; empty before sign-in.
     */
    public static String getMyPhone() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null || user.getPhoneNumber() == null ? "" : user.getPhoneNumber();
    }

    /**
     * The signed-in user as stored locally, or a user holding just the uid and number.
     */
    public static User getCurrentUser() {
        User stored = CallRepository.getInstance().getUser(CallTimer.getUid());
        if (stored != null) return stored;
        User user = new User();
        user.setUid(CallTimer.getUid());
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
}
