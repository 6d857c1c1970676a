/*
 * The settings screen: onCreate puts the headers list into the container on a fresh start only.
 * Choosing an entry that names a fragment makes onPreferenceStartFragment build that fragment by
 * class name and swap it in on the back stack, so Back and the Up arrow return to the list. The
 * static summaryBinder is shared by every preference passed to bindPreferenceSummaryToValue, which
 * also runs it once on the stored value.
 */
package com.devlomi.fireapp.activities.settings;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.transfer.BackupManager;

import com.two3four.R;

import app.base.BaseActivity;

/**
 * The settings screen: a list of notifications, media auto-download, app lock, privacy policy and
 * about; picking an entry with a fragment opens it in place.
 */
public class SettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Shows a preference's value as its summary: a tone's title for the message tone, the value
     * itself otherwise.
     */
    private static final Preference.OnPreferenceChangeListener summaryBinder = (preference, value) -> {
        // A null value becomes the empty string, so the checks below never call toString on null.
        String stringValue = value == null ? "" : value.toString();
        if ("notifications_new_message_ringtone".equals(preference.getKey())) {
            // An empty tone value is shown as silent rather than parsed as a URI.
            if (TextUtils.isEmpty(stringValue)) {
                preference.setSummary(R.string.pref_ringtone_silent);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                // getRingtone gives null for a URI it cannot resolve, and then the summary is
                // cleared.
                preference.setSummary(ringtone == null ? null : ringtone.getTitle(preference.getContext()));
            }
        } else {
            preference.setSummary(stringValue);
        }
        // Returning true lets the new value be stored, because this listener only updates the
        // summary.
        return true;
    };

    /**
     * Shows the stored value as the summary now and whenever it changes.
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryBinder);
        // Runs the listener once by hand, so the summary shows the stored value before any change.
        // A missing key reads as "", which shows silent for the tone.
        summaryBinder.onPreferenceChange(preference,
                preference.getSharedPreferences().getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start, because after recreation the fragment manager restores the shown
        // fragment and another replace would reset it to the list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new HeadersFragment()).commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // pref.getFragment() is the class name set on the entry, and the factory builds it with
        // the activity's class loader.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        // addToBackStack makes Back pop to the list instead of closing the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment).addToBackStack(null).commit();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as Back: it pops an open sub-screen first, then closes.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list of settings.
     */
    public static class HeadersFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_headers, rootKey);
            // Clicking the backup entry writes the backup file and shows the toast after
            // createBackupFile returns.
            findPreference("backup").setOnPreferenceClickListener(preference -> {
                new BackupManager().createBackupFile();
                Toast.makeText(requireContext(), R.string.backup_done, Toast.LENGTH_SHORT).show();
                return true;
            });
        }
    }
}
